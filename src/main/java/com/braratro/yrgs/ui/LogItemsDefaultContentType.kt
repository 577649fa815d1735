/*
 * Content-type function that returns null for every item it gets.
 */
package com.braratro.yrgs.ui

internal object LogItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
