/*
 * Converts org.json trees into plain collections by recursion. parseJsonArray passes each element
 * through parseJson, and parseJson passes each value through toValue, which recurses into nested
 * arrays and objects. The recursion is as deep as the json nesting.
 */
package com.landebex.person.kaoyandang.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把服务器返回的 json 转成 Map/List：数字等标量一律转成 String，null 为 null，
 * 嵌套的对象为 Map，嵌套的数组为 Map 的 List。
 */
public class JsonUtils {

	/** 对象数组转为 Map 的 List */
	public static List<Map<String, Object>> parseJsonArray(JSONArray array) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws JSONException when an element is not an object, so arrays of
			// scalars are rejected.
			list.add(parseJson(array.getJSONObject(i)));
		}
		return list;
	}

	/** 对象转为 Map */
	public static Map<String, Object> parseJson(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		// JSONObject.NULL is json's null sentinel. Mapping it to null makes map.get return null
		// for both absent and null keys.
		if (value == null || value == JSONObject.NULL) {
			return null;
		} else if (value instanceof JSONArray) {
			return parseJsonArray((JSONArray) value);
		} else if (value instanceof JSONObject) {
			return parseJson((JSONObject) value);
		}
		// Example: the number 12 becomes "12", and true becomes "true".
		return String.valueOf(value);
	}
}
