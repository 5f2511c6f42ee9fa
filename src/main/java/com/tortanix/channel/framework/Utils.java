/*
 * Converts between JSON text and flat string maps, with putAll shared by both parsers. Parse
 * errors are printed and then swallowed.
 */
package com.tortanix.channel.framework;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers of the channel framework. They never return null: bad input gives an empty map or
 * list.
 */
public class Utils
{
    /**
     * Every value becomes a string; nested objects, arrays and numbers become their JSON text.
     */
    public static Map<String, String> jsonStrToMap(String json)
    {
        Map<String, String> map = new HashMap<String, String>();
        try
        {
            putAll(map, new JSONObject(json));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return map;
    }

    public static List<Map<String, String>> jsonStrToListMap(String json)
    {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try
        {
            // If an element is not an object, the loop stops there and the entries already built
            // are kept: [{"a":1},5] gives a list with one map, a="1".
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
            {
                Map<String, String> map = new HashMap<String, String>();
                putAll(map, array.getJSONObject(i));
                list.add(map);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    public static String mapToJsonStr(Map<String, String> map)
    {
        // The values are written as JSON strings, so reading the text back with jsonStrToMap gives
        // the same strings.
        return new JSONObject(map).toString();
    }

    private static void putAll(Map<String, String> map, JSONObject obj)
    {
        Iterator<String> keys = obj.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // A JSON null becomes a Java null rather than the text "null": {"a":null,"b":2} gives
            // a=null and b="2".
            map.put(key, obj.isNull(key) ? null : obj.opt(key).toString());
        }
    }
}
