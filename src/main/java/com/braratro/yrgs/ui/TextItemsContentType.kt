/*
 * Maps a list index to the content type of the string at that index.
 */
package com.braratro.yrgs.ui

internal class TextItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
