/*
 * Delegates to getProfile on RetrofitClient.instance and returns the resulting ProfileData
 * unchanged.
 */
package com.braratro.yrgs.ui

import com.braratro.yrgs.network.ProfileData
import com.braratro.yrgs.network.RetrofitClient

suspend fun fetchProfile(): ProfileData = RetrofitClient.instance.getProfile()
