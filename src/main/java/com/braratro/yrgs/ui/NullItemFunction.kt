/*
 * A single shared function that ignores its item and always returns null.
 */
package com.braratro.yrgs.ui

object NullItemFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
