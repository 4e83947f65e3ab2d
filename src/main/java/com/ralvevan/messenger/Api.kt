/*
 * Wraps an OkHttp client for JSON calls to a REST backend and keeps auth tokens, the current user
 * and a pending registration in a SecureSession. init must run before any method that touches the
 * session, since the lateinit field throws until then. request adds the stored bearer token to
 * each call. On a 401 it calls refreshSession, which posts the refresh token, stores the new
 * tokens through saveAuth and lets the call repeat once. Failed calls surface as
 * IllegalStateException carrying the server's detail text.
 */
package com.ralvevan.messenger

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object Api {
    /**
     * Read on every access, so setting the system property redirects all later calls without a
     * restart.
     */
    val BASE: String get() = System.getProperty("ralvevan.api.base", "https://app.chatservice.example/messenger/api/v1")
    private lateinit var session: SecureSession
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) { session = SecureSession(context) }
    fun accessToken(): String? = session.get("access")
    fun user(): JSONObject? = session.get("user")?.let(::JSONObject)
    fun updateUser(user: JSONObject) { session.put("user", user.toString()) }
    @Throws(JSONException::class)
    fun saveAuth(json: JSONObject) {
        // Each getter throws JSONException if its field is missing, and values already put before
        // that point stay stored.
        session.put("access", json.getString("access_token"))
        session.put("refresh", json.getString("refresh_token"))
        session.put("user", json.getJSONObject("user").toString())
    }
    fun savePendingRegistration(json: JSONObject, password: String) {
        session.put("pending_registration", json.toString())
        session.put("pending_registration_password", password)
    }
    fun pendingRegistration(): JSONObject? = session.get("pending_registration")?.let { runCatching { JSONObject(it) }.getOrNull() }
    fun pendingRegistrationPassword(): String? = session.get("pending_registration_password")
    fun clearPendingRegistration() { session.remove("pending_registration", "pending_registration_password") }
    fun logout() { session.clear() }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    private fun refreshSession(): Boolean {
        // Returns false without any network call when no refresh token is stored, for example
        // after logout clears the session.
        val refresh = session.get("refresh") ?: return false
        val body = JSONObject().put("refresh_token", refresh).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$BASE/auth/refresh")
            .header("Accept", "application/json").post(body).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val text = response.body?.string().orEmpty()
            // True only when the reply parses and holds access_token, refresh_token and user; any
            // other body counts as a failed refresh.
            return runCatching { saveAuth(JSONObject(text)) }.isSuccess
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun request(path: String, method: String = "GET", json: JSONObject? = null): String = requestOnce(path, method, json, allowRefresh = true)

    @Throws(IOException::class, JSONException::class)
    private fun requestOnce(path: String, method: String, json: JSONObject?, allowRefresh: Boolean): String {
        val builder = Request.Builder().url(BASE + path).header("Accept", "application/json")
        accessToken()?.let { builder.header("Authorization", "Bearer $it") }
        val body = json?.toString()?.toRequestBody("application/json".toMediaType())
        // GET and DELETE never carry a body. Other methods send json, or an empty object when json
        // is null, so a POST with no json sends {}.
        builder.method(method, if (method == "GET" || method == "DELETE") null else body ?: "{}".toRequestBody("application/json".toMediaType()))
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // On 401, refresh the tokens and retry once
            if (response.code == 401 && allowRefresh && path != "/auth/login" && path != "/auth/refresh" && refreshSession()) {
                // allowRefresh=false stops a second 401 from refreshing again. Login and refresh
                // paths are excluded, so their own 401s fall through as errors.
                return requestOnce(path, method, json, allowRefresh = false)
            }
            if (!response.isSuccessful) {
                // Uses the detail field of a JSON error body, or a message with the status code
                // when the body lacks it or is not JSON.
                throw IllegalStateException(runCatching { JSONObject(text).getString("detail") }.getOrNull() ?: "Ошибка ${response.code}")
            }
            return text
        }
    }
}
