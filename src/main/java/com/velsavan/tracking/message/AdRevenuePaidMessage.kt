package com.velsavan.tracking.message

//基础版
data class AdRevenuePaidMessage(
    override val revenue: Double
) : AdRevenuePaidBase(revenue)
