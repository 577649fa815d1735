/*
 * Returns backend balance data through the shared Retrofit client; any failure propagates to the
 * caller.
 */
package com.braratro.yrgs.ui

import com.braratro.yrgs.network.BalanceData
import com.braratro.yrgs.network.RetrofitClient

/**
 * Загрузка баланса с backend.
 */
internal suspend fun fetchBalance(): BalanceData {
    return RetrofitClient.instance.getBalance()
}
