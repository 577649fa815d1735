/*
 * Maps a list index to the key computed for the string there.
 */
package com.braratro.yrgs.ui

internal class TextItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
