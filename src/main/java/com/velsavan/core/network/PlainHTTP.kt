/*
 * Implements HTTPCall on HttpURLConnection, with blocking GET and POST calls that return a Result
 * and async variants that run on ZenApp.executorService and report to an HTTPCallback. A POST sets
 * headers, optionally encrypts the body through EncryptManager, and gzips it when core settings
 * allow. It then writes the body and reads the reply, decompressing a gzip reply and decrypting it
 * only when the request body was really encrypted. The async POST delegates to the blocking POST
 * without encryption.
 */
package com.velsavan.core.network

import android.text.TextUtils
import com.google.gson.JsonParser
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.security.EncryptManager
import com.velsavan.core.util.DebuggingUtil
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class PlainHTTP : HTTPCall {
    override fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
        // The callback runs on the executor's worker thread; since HttpURLConnection.inputStream
        // throws for status 400 and above, such replies reach onHTTPFailure rather than
        // onHTTPResponse.
        ZenApp.executorService.submit {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(urlWithParams)
                urlConnection = url.openConnection() as HttpURLConnection
                val reader = InputStreamReader(urlConnection.inputStream)
                val result = StringBuilder()
                // Reads one char at a time through the platform default charset until read returns
                // -1.
                var data: Int = reader.read()
                while (data != -1) {
                    result.append(data.toChar())
                    data = reader.read()
                }
                val resp = HTTPResult(urlConnection.responseCode, result.toString())
                callback.onHTTPResponse(resp)
            } catch (e: Exception) {
                callback.onHTTPFailure(e)
            } finally {
                urlConnection?.disconnect()
            }
        }
    }

    /**
     * Any write error is printed and swallowed, so the caller still goes on to connect and read
     * the response.
     */
    private fun writeContentToConnection(conn: HttpURLConnection, content: ByteArray) {
        try {
            val os = conn.outputStream
            os.write(content)
            os.flush()
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String
    ): Result<HTTPResult> {
        // Defaults to sending the body unencrypted.
        return postJsonToUrlSync(headerProps, json, url, false)
    }

    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean
    ): Result<HTTPResult> {
        var connection: HttpURLConnection? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            connection = conn
            // Caller headers are set first, so setRequestProperty below overwrites any
            // caller-supplied Content-Type or platform value.
            headerProps?.let {
                if (it.isNotEmpty()) {
                    for ((key, value) in it)
                        conn.setRequestProperty(key, value)
                }
            }
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("platform", "android")

            if (ZenHTTP.isZSdkHeaderEnabled) {
                conn.setRequestProperty("z-sdk", ZenApp.sdkVersion)
            }

            var content = json

            // Tracks whether the body really went out encrypted; an empty or null result from
            // encryptContent falls back to plain JSON without the header, and the reply is then
            // not decrypted.
            var useEncrypt = withEncryption

            if (useEncrypt) {
                val encrypted = EncryptManager.getInstance().encryptContent(json)
                if (!TextUtils.isEmpty(encrypted)) {
                    conn.setRequestProperty("z-content-encrypted", "true")
                    content = encrypted
                } else {
                    useEncrypt = false
                }
            }

            // A null coreSetting counts as disabled; when enabled, z-accept-encoding is sent even
            // for short bodies.
            val gzipEnabled = ZenApp.coreSetting?.isGZipEnabled
            if (gzipEnabled == true) {
                conn.setRequestProperty("z-accept-encoding", "gzip")
            }

            // Only bodies longer than 1024 chars are sent compressed
            if (gzipEnabled == true && content.length > 1024) {
                conn.setRequestProperty("Content-Encoding", "gzip")

                // The threshold counts UTF-16 chars while compression works on UTF-8 bytes, so
                // 1000 three-byte characters (3000 bytes) go out uncompressed.
                val byteArr = content.toByteArray(Charset.forName("UTF-8"))
                val compressed = gzip(byteArr)
                writeContentToConnection(conn, compressed)

                if (DebuggingUtil.httpDebuggingEnabled) {
                    LogTool.d(
                        "ZEN:",
                        "post json with gzip enabled: ${byteArr.size} bytes => ${compressed.size} bytes."
                    )
                }
            } else {
                val byteArr = content.toByteArray(Charset.forName("UTF-8"))
                writeContentToConnection(conn, byteArr)
            }

            // Getting the output stream has already opened the connection, so this call has no
            // further effect.
            conn.connect()

            // Decompression depends only on the server's Content-Encoding, not on whether the
            // request body was compressed.
            var respContent = if ("gzip" == conn.contentEncoding) {
                gzipDecompress(conn.inputStream)
            } else {
                val result = StringBuilder()
                val reader = InputStreamReader(conn.inputStream)
                var data = reader.read()
                while (data != -1) {
                    result.append(data.toChar())
                    data = reader.read()
                }
                reader.close()
                result.toString()
            }

            // The reply must parse as a JSON object; any parse failure throws and is returned as a
            // failure below.
            if (useEncrypt) {
                respContent =
                    EncryptManager.getInstance().decryptJsonObject(JsonParser.parseString(respContent).asJsonObject)
            }
            return Result.success(HTTPResult(conn.responseCode, respContent))
        } catch (e: Exception) {
            e.printStackTrace()
            LogTool.e("Http error: ", e.localizedMessage)
            return Result.failure(e)
        } finally {
            connection?.disconnect()
        }
    }

    override fun postJsonToUrl(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        callback: HTTPCallback
    ) {
        ZenApp.executorService.submit {
            // Re-wraps the code and body in a new HTTPResult before passing it to the callback.
            postJsonToUrlSync(headerProps, json, url).fold(
                onSuccess = {
                    callback.onHTTPResponse(HTTPResult(it.respCode, it.body))
                },
                onFailure = {
                    callback.onHTTPFailure(it)
                }
            )
        }
    }

    /**
     * Blocking form of getJsonFromUrl with the same read loop; it sets no headers, so the default
     * GET method is used.
     */
    override fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult> {
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(urlWithParams)
            urlConnection = url.openConnection() as HttpURLConnection
            val reader = InputStreamReader(urlConnection.inputStream)
            val result = StringBuilder()
            var data: Int = reader.read()
            while (data != -1) {
                result.append(data.toChar())
                data = reader.read()
            }
            return Result.success(HTTPResult(urlConnection.responseCode, result.toString()))
        } catch (e: Exception) {
            return Result.failure(e)
        } finally {
            urlConnection?.disconnect()
        }
    }
}
