/*
 * Supplies a key function that maps any item to null.
 */
package dev.zenvotia

/**
 * LazyGridScope.items default lambda: returns null for every item.
 */
internal object AppsScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
