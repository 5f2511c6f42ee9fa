/*
 * Routes JSON POST and GET requests through one replaceable HTTPCall backend, which is chosen by
 * the device's API level when the object is first used. The synchronous wrappers reduce the
 * backend's result to a body or a response code, and yield null on failure. The suspend wrappers
 * bridge the callback variants into coroutines. Any call made after setHttp goes to the new
 * backend.
 */
package com.velsavan.core.network

import android.os.Build
import com.velsavan.core.LogTool
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ZenHTTP {
    private var http: HTTPCall

    private const val TAG = "zencore"

    /**
     * Runs once, on first access to the object. A device on API 21 or higher gets OKHTTP, and one
     * on API 19 gets PlainHTTP.
     */
    init {
        http = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            OKHTTP()
        } else {
            PlainHTTP()
        }
        LogTool.i(TAG, "ZenHTTP use ${http.javaClass} for sdk ${Build.VERSION.SDK_INT}")
    }

    /**
     * Replaces the backend for every later request, including those made through the suspend
     * wrappers.
     */
    fun setHttp(httpCall: HTTPCall) {
        http = httpCall
    }

    var isZSdkHeaderEnabled: Boolean = true

    /**
     * A failed result and a missing body both become null, so callers cannot tell them apart.
     */
    fun postJsonToUrlWithResultSync(headerProps: Map<String, String>?, json: String, url: String): String? {
        return http.postJsonToUrlSync(headerProps, json, url).getOrNull()?.body
    }

    fun postJsonToUrlWithResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean
    ): String? {
        return http.postJsonToUrlSync(headerProps, json, url, withEncryption).getOrNull()?.body
    }

    /**
     * Returns only the status code; null means the backend reported a failure.
     */
    fun postJsonToUrlWithRespCodeSync(headerProps: Map<String, String>?, json: String, url: String): Int? {
        return http.postJsonToUrlSync(headerProps, json, url).getOrNull()?.respCode
    }

    fun postJsonToUrl(headerProps: Map<String, String>, json: String, url: String, callback: HTTPCallback) {
        http.postJsonToUrl(headerProps, json, url, callback)
    }

    fun postJsonToUrl(json: String, url: String, callback: HTTPCallback) {
        http.postJsonToUrl(null, json, url, callback)
    }

    suspend fun postJsonToUrl(json: String, url: String): HTTPResult {
        // The callback must fire exactly once: a second onResult makes resume throw, and no call
        // at all leaves the caller suspended forever.
        return suspendCoroutine { continuation ->
            // Resumes the suspended caller with the callback's result
            val cb = object : HTTPCallback {
                override fun onResult(result: HTTPResult) {
                    continuation.resume(result)
                }
            }
            postJsonToUrl(json, url, cb)
        }
    }

    suspend fun postJsonToUrl(headerProps: Map<String, String>, json: String, url: String): HTTPResult {
        return suspendCoroutine { continuation ->
            val cb = object : HTTPCallback {
                override fun onResult(result: HTTPResult) {
                    continuation.resume(result)
                }
            }
            postJsonToUrl(headerProps, json, url, cb)
        }
    }

    fun getJsonFromUrlSync(urlWithParams: String): String? {
        return http.getJsonFromUrlSync(urlWithParams).getOrNull()?.body
    }

    /**
     * Kept private, so outside callers reach GET with a callback only through the suspend form
     * below.
     */
    private fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
        http.getJsonFromUrl(urlWithParams, callback)
    }

    suspend fun getJsonFromUrl(urlWithParams: String): HTTPResult {
        return suspendCoroutine { continuation ->
            val cb = object : HTTPCallback {
                override fun onResult(result: HTTPResult) {
                    continuation.resume(result)
                }
            }
            getJsonFromUrl(urlWithParams, cb)
        }
    }

}
