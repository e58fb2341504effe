/*
 * Adapts a per-app key function to take an index into items.
 */
package dev.zenvotia

/**
 * LazyGridScope.items key lambda.
 */
internal class HomeScreenItemKey(
    private val key: (ApkInfo) -> Any?,
    private val items: List<ApkInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
