/*
 * Turns a per-app key function into one taking a list index.
 */
package dev.zenvotia

/**
 * LazyGridScope.items key lambda.
 */
internal class AppsScreenItemKey(
    private val key: (ApkInfo) -> Any?,
    private val items: List<ApkInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
