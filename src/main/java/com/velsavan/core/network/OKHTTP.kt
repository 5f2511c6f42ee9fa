/*
 * Sends HTTP GET and JSON POST requests with OkHttp. Each request either returns a Result
 * synchronously or runs on ZenApp's executor and hands its outcome to an HTTPCallback. Every
 * response goes through readBody, which turns a non-2xx status into an IOException and gunzips
 * bodies marked as gzip. POST adds the platform and optional SDK headers, may encrypt the body and
 * then decrypt the reply, and gzips large bodies when the core setting enables it. Exceptions are
 * caught and returned as Result.failure, so the async methods report them through onHTTPFailure.
 */
package com.velsavan.core.network

import android.text.TextUtils
import com.google.gson.JsonParser
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.security.EncryptManager
import com.velsavan.core.util.DebuggingUtil
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTPCall on OkHttp, with the same headers, encryption fallback and gzip rules as PlainHTTP. A
 * response that is not 2xx is a failure, as HttpURLConnection makes it in PlainHTTP.
 */
class OKHTTP : HTTPCall {
    /**
     * A single client serves every call of this instance, so all calls share its connection pool.
     */
    private val client = OkHttpClient()

    private fun readBody(resp: Response): String {
        if (!resp.isSuccessful) {
            throw IOException("HTTP ${resp.code} for ${resp.request.url}")
        }
        // Decompresses only when the header value is exactly "gzip"; otherwise the body is read as
        // text, and a missing body gives an empty string.
        return if ("gzip" == resp.header("Content-Encoding")) {
            gzipDecompress(resp.body?.byteStream())
        } else {
            resp.body?.string() ?: ""
        }
    }

    override fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
        // The blocking call runs on the executor, and the callback is invoked on that executor
        // thread, not on the caller's thread.
        ZenApp.executorService.submit {
            getJsonFromUrlSync(urlWithParams).fold(
                onSuccess = { callback.onHTTPResponse(it) },
                onFailure = { callback.onHTTPFailure(it) }
            )
        }
    }

    override fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult> {
        try {
            // use closes the response even when readBody throws for a non-2xx status.
            client.newCall(Request.Builder().url(urlWithParams).build()).execute().use {
                return Result.success(HTTPResult(it.code, readBody(it)))
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String
    ): Result<HTTPResult> {
        return postJsonToUrlSync(headerProps, json, url, false)
    }

    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean
    ): Result<HTTPResult> {
        try {
            val builder = Request.Builder().url(url)
            headerProps?.forEach { (key, value) -> builder.header(key, value) }
            builder.header("platform", "android")
            if (ZenHTTP.isZSdkHeaderEnabled) {
                builder.header("z-sdk", ZenApp.sdkVersion)
            }

            var content = json
            // Tracks whether the request was really encrypted: when encryptContent returns an
            // empty string, the plain JSON is sent and the reply is not decrypted.
            var useEncrypt = withEncryption
            if (useEncrypt) {
                val encrypted = EncryptManager.getInstance().encryptContent(json)
                if (!TextUtils.isEmpty(encrypted)) {
                    builder.header("z-content-encrypted", "true")
                    content = encrypted
                } else {
                    useEncrypt = false
                }
            }

            // Comparing with true treats a null coreSetting as gzip disabled.
            val gzipEnabled = ZenApp.coreSetting?.isGZipEnabled == true
            if (gzipEnabled) {
                builder.header("z-accept-encoding", "gzip")
            }

            var bytes = content.toByteArray(Charsets.UTF_8)
            // Only bodies longer than 1024 chars are sent compressed
            if (gzipEnabled && content.length > 1024) {
                builder.header("Content-Encoding", "gzip")
                val compressed = gzip(bytes)
                if (DebuggingUtil.httpDebuggingEnabled) {
                    LogTool.d("ZEN:", "post json with gzip enabled: ${bytes.size} bytes => ${compressed.size} bytes.")
                }
                bytes = compressed
            }
            builder.post(bytes.toRequestBody(JSON))

            client.newCall(builder.build()).execute().use {
                var respContent = readBody(it)
                if (useEncrypt) {
                    // An encrypted reply must parse as a JSON object; if it does not, parsing
                    // throws and the call returns a failure.
                    respContent = EncryptManager.getInstance().decryptJsonObject(JsonParser.parseString(respContent).asJsonObject)
                }
                return Result.success(HTTPResult(it.code, respContent))
            }
        } catch (e: Exception) {
            LogTool.e("Http error: ", e.localizedMessage)
            return Result.failure(e)
        }
    }

    override fun postJsonToUrl(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        callback: HTTPCallback
    ) {
        ZenApp.executorService.submit {
            postJsonToUrlSync(headerProps, json, url).fold(
                onSuccess = { callback.onHTTPResponse(it) },
                onFailure = { callback.onHTTPFailure(it) }
            )
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
