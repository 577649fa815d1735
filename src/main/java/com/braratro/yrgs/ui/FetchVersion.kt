/*
 * Downloads the version text as UTF-8, trimming surrounding whitespace such as newlines.
 */
package com.braratro.yrgs.ui

import java.net.URL

suspend fun fetchVersion(): String {
    val url = URL("http://content-host.example/download/version.txt")
   return String(url.readBytes(), Charsets.UTF_8).trim()
}
