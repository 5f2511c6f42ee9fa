package com.velsavan.core.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

interface HTTPCall {

    /**
     * Common GZIP compress implementation
     */
    @Throws(IOException::class)
    fun gzip(input: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        val gzip = GZIPOutputStream(bos)
        try {
            gzip.write(input)
            gzip.flush()
            gzip.close()
            return bos.toByteArray()
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        } finally {
            try {
                gzip.close()
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Common GZIP decompress implementation
     */
    @Throws(IOException::class)
    fun gzipDecompress(input: InputStream?): String {
        if (input == null) {
            throw RuntimeException("Gzip InputStream is null.")
        }
        val text = try {
            try {
                GZIPInputStream(input).bufferedReader().use {
                    it.readText()
                }
            } catch (ex: Exception) {
                throw RuntimeException(ex)
            }
        } catch (t: Throwable) {
            // Close quietly on failure, keeping the original error
            try {
                input.close()
            } catch (ignore: Exception) {
            }
            throw t
        }
        input.close()
        return text
    }

    /**
     * Start an asynchronous HTTP POST request, using plain JSON string as request data
     *
     * @param headerProps: Extra request headers
     * @param json: An JSON string as the request data
     * @param url: Target URL
     * @param callback: Callback method to receive server responses
     */
    fun postJsonToUrl(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        callback: HTTPCallback
    )

    /**
     * Start a blocking HTTP POST request, using plain JSON string as request data
     */
    fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String
    ): Result<HTTPResult>


    fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean
    ): Result<HTTPResult>

    /**
     * Start an asynchronous HTTP GET request using a full url with params
     */
    fun getJsonFromUrl(
        urlWithParams: String,
        callback: HTTPCallback
    )

    /**
     * Start a blocking HTTP GET request using a full url with params
     */
    fun getJsonFromUrlSync(
        urlWithParams: String
    ): Result<HTTPResult>
}
