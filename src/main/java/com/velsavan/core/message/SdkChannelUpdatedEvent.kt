package com.velsavan.core.message

/**
 * Posted when ZenApp gets a non-empty distribution channel.
 */
data class SdkChannelUpdatedEvent(val channel: String)
