/*
 * Maps a list index to the content type of the CommLog at that index.
 */
package com.braratro.yrgs.ui

internal class LogItemsContentType(
    private val contentType: (CommLog) -> Any?,
    private val items: List<CommLog>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
