/*
 * Keeps the session token, username, admin flag, chat history and one debug snapshot in a private
 * SharedPreferences file. init must run before any other member, or the lateinit prefs throws.
 * Every write uses apply, so it reaches disk asynchronously. A user counts as logged in when the
 * token is non-blank, and logout removes all five keys in a single edit.
 */
package com.braratro.yrgs.data

import android.content.Context
import android.content.SharedPreferences

object TokenManager {
  private lateinit var prefs: SharedPreferences

  fun init(context: Context) { prefs = context.getSharedPreferences("mimo_prefs", Context.MODE_PRIVATE) }
  fun getToken(): String? = prefs.getString("jwt_token", null)
  /**
   * A null token removes the entry, which makes isLoggedIn false.
   */
  fun setToken(token: String?) { prefs.edit().putString("jwt_token", token).apply() }
  /**
   * Reads false when the key was never written.
   */
  var isAdmin: Boolean
  get() = prefs.getBoolean("is_admin", false)
  set(value) { prefs.edit().putBoolean("is_admin", value).apply() }
  fun getUsername(): String? = prefs.getString("username", null)
  fun setUsername(name: String?) { prefs.edit().putString("username", name).apply() }
  val isLoggedIn: Boolean
  get() = !getToken().isNullOrBlank()
  var chatHistory: String?
  get() = prefs.getString("chat_history", null)
  set(value) { prefs.edit().putString("chat_history", value).apply() }
  /**
   * Each call overwrites the previous snapshot, so only the latest is kept.
   */
  fun storeDebug(json: String) { prefs.edit().putString("last_debug", json).apply() }
  fun logout() { prefs.edit().remove("jwt_token").remove("chat_history").remove("last_debug").remove("username").remove("is_admin").apply() }
}
