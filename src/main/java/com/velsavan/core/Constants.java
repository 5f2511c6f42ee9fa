/*
 * Holds string constants shared across the SDK.
 */
package com.velsavan.core;

/**
 * Global const value.
 *
 */
public final class Constants {

	public static final String AD_MEDIATION_PROVIDER_MAX = "max";
	public static final String AD_MEDIATION_PROVIDER_ZENJOY = "zenjoy";

	/**
	 * SDK Specific
	 */
	public static final String TAG = "zencore";
	/**
	 * Name of the private preferences file opened by CoreSetting.
	 */
	public static final String CORE_PREF = "zencore_pref";

}
