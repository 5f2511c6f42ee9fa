/*
 * Holds the channel configuration parsed from a JSON string: channel and protocol names, package
 * id and codes, an optional sub-channel name, and a flat string map of extra parameters. parseData
 * fills everything in one pass. The alpha and beta package values, the top-level params and the
 * sub-channel params all land in the same map, and later entries replace earlier ones with the
 * same key.
 */
package com.tortanix.channel.framework;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo {

    private String m_ChannelName;
    private String m_SubChannelName;
    private String m_ProtocolName;
    private String m_PackageId;
    private String m_PackageCodes;

    /**
     * getParams returns this map directly, so changes a caller makes through it are seen here too.
     */
    private Map<String, String> m_Params = new HashMap<>();

	public String getProtocolName() {
		return m_ProtocolName;
	}

	public String getPackageCodes() {
		return m_PackageCodes;
	}

    public String getPackageId() {
        return m_PackageId;
    }

    public Map<String, String> getParams() {
        return m_Params;
    }

    public String getSubChannelName() {
        return m_SubChannelName;
    }

    /**
     * Returns the top-level channelName and ignores any sub-channel name.
     */
    public String geChannelName() {
        return m_ChannelName;
    }

    /**
     * The net effect is the same as a plain put: the newest value for a key wins.
     */
    public void setParam(String key, String value) {
	    if (m_Params.containsKey(key)) {
	        m_Params.remove(key);
        }
        m_Params.put(key, value);
    }

    /**
     * 注意该方法不会检测空
     */
    public String getParam(String key) {
        if (m_Params.containsKey(key)) {
            return m_Params.get(key);
        }
        return null;
    }

    /**
     * The required keys channelName, protocol, packageCodes, packageId and params make getString
     * or getJSONObject throw JSONException when missing. Fields assigned before the throw keep
     * their new values. Sub-channel params are stored last, so with params {"k":"1"} and
     * subChannelInfo params {"k":"2"}, getParam("k") returns "2".
     */
    public void parseData(String contect) throws JSONException {
	    JSONObject jsonObject = new JSONObject(contect);
	    m_ChannelName = jsonObject.getString("channelName");
	    m_ProtocolName = jsonObject.getString("protocol");
        m_PackageCodes = jsonObject.getString("packageCodes");
        m_PackageId = jsonObject.getString("packageId");
        if (jsonObject.has("alphaPackageId")) {
            setParam("alphaPackageId", jsonObject.getString("alphaPackageId"));
        }
        if (jsonObject.has("alphaPackageCodes")) {
            setParam("alphaPackageCodes", jsonObject.getString("alphaPackageCodes"));
        }
        if (jsonObject.has("betaPackageId")) {
            setParam("betaPackageId", jsonObject.getString("betaPackageId"));
        }
        if (jsonObject.has("betaPackageCodes")) {
            setParam("betaPackageCodes", jsonObject.getString("betaPackageCodes"));
        }

        JSONObject params = jsonObject.getJSONObject("params");
	    // names() is null for an empty params object, hence the guard before the loop.
	    JSONArray names = params.names();
	    if (names != null) {
            for (int i = 0; i < params.names().length(); i++) {
                String key = params.names().getString(i);
                setParam(key, params.getString(key));
            }
        }

        if (jsonObject.has("subChannelInfo")) {
            JSONObject subChannelInfo = jsonObject.getJSONObject("subChannelInfo");
            m_SubChannelName = subChannelInfo.getString("name");
            JSONObject subParams = subChannelInfo.getJSONObject("params");
            if (subParams.names() != null) {
                for (int i = 0; i < subParams.names().length(); i++) {
                    String key = subParams.names().getString(i);
                    setParam(key, subParams.getString(key));
                }
            }
        }
    }
}
