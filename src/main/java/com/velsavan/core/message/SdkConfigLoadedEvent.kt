package com.velsavan.core.message

import com.google.gson.JsonObject

/**
 * Posted (sticky) after each server config request; config is null when the request failed.
 */
class SdkConfigLoadedEvent(val config: JsonObject?)
