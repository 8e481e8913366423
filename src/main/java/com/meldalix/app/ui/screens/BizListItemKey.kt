/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package com.meldalix.app.ui.screens

internal class BizListItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
