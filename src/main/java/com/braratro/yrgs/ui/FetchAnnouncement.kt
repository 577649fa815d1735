/*
 * Reads the announcement as UTF-8 and returns only its first 1000 characters.
 */
package com.braratro.yrgs.ui

import java.net.URL

suspend fun fetchAnnouncement(): String {
        val url = URL("http://content-host.example/about/announcement.txt")
        return String(url.readBytes(), Charsets.UTF_8).take(1000)
}
