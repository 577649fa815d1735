/*
 * Maps a list index to the key computed for the CommLog there.
 */
package com.braratro.yrgs.ui

internal class LogItemsKey(
    private val key: (CommLog) -> Any,
    private val items: List<CommLog>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
