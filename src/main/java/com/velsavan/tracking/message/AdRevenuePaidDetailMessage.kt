/*
 * Holds an ad revenue amount with its source platform, network, format and ad unit.
 */
package com.velsavan.tracking.message

data class AdRevenuePaidDetailMessage(
    override val revenue: Double,
    val adPlatform: String,
    val networkName: String?,
    val format: String?,
    val adUnitIdentifier: String?
) : AdRevenuePaidBase(revenue)
