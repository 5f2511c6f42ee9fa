package com.velsavan.core.util

/**
 * Switches for extra debug logging of HTTP gzip sizes and encrypted posts.
 */
object DebuggingUtil {
    @JvmStatic
    var encryptionDebuggingEnabled = false

    @JvmStatic
    var httpDebuggingEnabled = false
}
