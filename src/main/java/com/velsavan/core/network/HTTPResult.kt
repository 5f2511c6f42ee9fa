package com.velsavan.core.network

/**
 * A response's status code and body. A failed call has respCode -1, no body and the error.
 */
data class HTTPResult(val respCode: Int, val body: String?, val error: Throwable? = null)
