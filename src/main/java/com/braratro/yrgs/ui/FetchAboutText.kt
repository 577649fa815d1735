/*
 * Downloads the about text as UTF-8 and keeps at most 500 characters.
 */
package com.braratro.yrgs.ui

import java.net.URL

suspend fun fetchAboutText(): String {
    val url = URL("http://content-host.example/about/about.txt")
    return String(url.readBytes(), Charsets.UTF_8).take(500)
}
