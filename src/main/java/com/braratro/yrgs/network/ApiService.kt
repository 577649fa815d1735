/*
 * Retrofit interface for the backend API: each suspend function maps to one relative path and
 * request body, resolved against the Retrofit base URL. Most calls return a parsed model and throw
 * on failure.
 */
package com.braratro.yrgs.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Streaming

interface ApiService {
    @POST("chat")
    suspend fun chat(@Body request: ChatRequest): ChatResponse

    @Streaming
    @POST("chat")
    suspend fun chatStream(@Body request: ChatRequest): Response<ResponseBody>

    @POST("vision")
    suspend fun vision(@Body request: ChatRequest): ChatResponse

    @POST("search")
    suspend fun search(@Body request: SearchRequest): ChatResponse

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    // 验证码配置
    @GET("auth/captcha-config")
    suspend fun getCaptchaConfig(): CaptchaConfig

    @POST("auth/send-reg-sms")
    suspend fun sendRegSms(@Body request: SendSmsRequest): AuthResponse

    @POST("auth/send-login-sms")
    suspend fun sendLoginSms(@Body request: SendSmsRequest): AuthResponse

    /**
     * This shares the auth/login path with login; only the request body type differs.
     */
    @POST("auth/login")
    suspend fun loginSms(@Body request: LoginSmsRequest): AuthResponse

    @POST("auth/qq-login")
    suspend fun qqLogin(@Body request: QqLoginRequest): AuthResponse

    @GET("user/profile")
    suspend fun getProfile(): ProfileData

    @PUT("user/profile")
    suspend fun updateProfile(@Body req: ProfileUpdate): AuthResponse

    @POST("user/avatar")
    suspend fun uploadAvatar(@Body req: AvatarUpload): AvatarResponse

    @GET("user/balance")
    suspend fun getBalance(): BalanceData

}
