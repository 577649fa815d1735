package com.braratro.yrgs.ui

// Default key selector for grid items: no explicit key.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * A null key leaves the grid to use its default key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
