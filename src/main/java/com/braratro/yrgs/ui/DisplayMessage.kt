package com.braratro.yrgs.ui

import java.util.concurrent.atomic.AtomicLong

data class DisplayMessage(
    val role: String,
    val content: String,
    val imageB64: String? = null,
    val id: Long = nextId()
) { companion object {
    private val counter = AtomicLong(0L)

    /**
     * Atomic increment, so concurrent callers get distinct ids; the first id is 1.
     */
    fun nextId(): Long = counter.incrementAndGet()

    // Raises the counter to at least min so later ids don't collide with restored ones
    fun ensureCounterAfter(min: Long) {
        counter.updateAndGet { maxOf(it, min) }
    }
}
}
