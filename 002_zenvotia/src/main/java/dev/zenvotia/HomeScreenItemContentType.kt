/*
 * Turns a per-app content-type function into one taking a list index.
 */
package dev.zenvotia

/**
 * LazyGridScope.items contentType lambda.
 */
internal class HomeScreenItemContentType(
    private val contentType: (ApkInfo) -> Any?,
    private val items: List<ApkInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
