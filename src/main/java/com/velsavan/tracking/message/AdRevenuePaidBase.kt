package com.velsavan.tracking.message

/**
 * Base of the ad revenue messages; tracking subscribes to this type, so it gets every kind.
 */
abstract class AdRevenuePaidBase(open val revenue: Double)
