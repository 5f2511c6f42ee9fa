/*
 * Reads ad revenue details from the mediationInfo object in a TKEvent's parameters. An absent
 * field gives null, or 0.0 for revenue.
 */
package com.velsavan.tracking.provider.adjust

import com.google.gson.JsonObject
import com.velsavan.tracking.model.po.TKEvent

/**
 * 广告收益相关字段，从mediationInfo里解析
 */
fun TKEvent.getMediationInfo(): JsonObject? {
    return this.parameters?.getAsJsonObject("mediationInfo")
}

fun TKEvent.getMediationProvider(): String? {
    return this.getMediationInfo()?.get("provider")?.asString
}

fun TKEvent.getAdNetwork(): String? {
    return this.getMediationInfo()?.get("networkName")?.asString
}

fun TKEvent.getRevenue(): Double {
    return this.getMediationInfo()?.get("revenue")?.asDouble ?: .0
}

fun TKEvent.getCreativeId(): String? {
    return this.getMediationInfo()?.get("creativeId")?.asString
}

fun TKEvent.getPlacement(): String? {
    return this.getMediationInfo()?.get("adUnitId")?.asString
}

/**
 * Unlike the other accessors, this one reads adunit from the top level of parameters rather than
 * from mediationInfo.
 */
fun TKEvent.getUnit(): String? {
    return this.parameters.get("adunit")?.asString
}

fun TKEvent.getSource(): String? {
    val mediationProvider = getMediationProvider()
    // Only the provider max maps to a source; any other provider, or none, gives null.
    return if (mediationProvider == "max") "applovin_max_sdk" else null
}
