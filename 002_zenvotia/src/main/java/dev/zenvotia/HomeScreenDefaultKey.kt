/*
 * A key function returning null whatever item it receives.
 */
package dev.zenvotia

/**
 * LazyGridScope.items default lambda: returns null for every item.
 */
internal object HomeScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
