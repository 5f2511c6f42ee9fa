package com.velsavan.core.network

/**
 * Receives the outcome of an asynchronous call. Both defaults forward to onResult exactly once.
 */
interface HTTPCallback {
    fun onResult(result: HTTPResult)

    fun onHTTPResponse(result: HTTPResult) {
        onResult(result)
    }

    fun onHTTPFailure(t: Throwable) {
        onResult(HTTPResult(-1, null, t))
    }
}
