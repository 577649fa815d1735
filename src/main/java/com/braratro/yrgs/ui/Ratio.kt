/*
 * Immutable value pairing a label and shape with integer width and height; equality compares all
 * four fields.
 */
package com.braratro.yrgs.ui

data class Ratio(val label: String, val w: Int, val h: Int, val shape: String)
