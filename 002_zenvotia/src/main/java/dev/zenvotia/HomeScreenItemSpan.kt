/*
 * Turns a per-app span function into one taking a span scope and list index.
 */
package dev.zenvotia

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * LazyGridScope.items span lambda.
 */
internal class HomeScreenItemSpan(
    private val span: (LazyGridItemSpanScope, ApkInfo) -> GridItemSpan,
    private val items: List<ApkInfo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Scope passes through unchanged; an out-of-range index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
