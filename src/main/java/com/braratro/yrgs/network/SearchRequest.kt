/*
 * Request body for a search call that carries only the query text.
 */
package com.braratro.yrgs.network

data class SearchRequest(
    val query: String
)
