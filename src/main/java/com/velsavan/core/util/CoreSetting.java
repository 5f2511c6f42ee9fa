package com.velsavan.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.velsavan.core.Constants;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenConfigManager;
import com.velsavan.core.modules.SDKModule;

public class CoreSetting {

	private SharedPreferences pref;

	public CoreSetting(Context context){
		pref = context.getSharedPreferences(Constants.CORE_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Event saving to gzip switch.
	 * Returns the stored setting if present, otherwise the config value, otherwise false.
	 */
	public boolean isGZipEnabled() {
		// A stored value always wins, so once setGZipEnabled runs, the config value is never
		// consulted again.
		if (pref.contains("isGZipEnabled")) return pref.getBoolean("isGZipEnabled", false);
		else{
			// if not exist, load from config first
			JsonObject cfg = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENCore);
			if (cfg != null && cfg.has("isGZipEnabled")) {
				return cfg.get("isGZipEnabled").getAsBoolean();
			}
		}
		return false;
	}

	public void setGZipEnabled(boolean value) {
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("isGZipEnabled", value);
		// commit writes synchronously, so the value is on disk before the log line.
		e.commit();
		LogTool.i("ZEN:", "CoreSetting, setGZipEnabled: " + value);
	}
}
