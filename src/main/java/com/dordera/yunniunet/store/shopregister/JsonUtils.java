/*
 * Converts JSON text into HashMaps keyed by field name, one level deep, so nested objects and
 * arrays stay as org.json values. parseObject returns null for malformed text. parseList returns
 * null if the text is not an array or if any element is not an object.
 */
package com.dordera.yunniunet.store.shopregister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	public static HashMap<String, Object> parseObject(String jsonStr){
		HashMap<String, Object> hashMap = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			hashMap = toMap(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}		 
		return hashMap;
	}
	
	public static HashMap<String, Object> toMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();   
			  while(keys.hasNext()) {   
				  String key = keys.next();
				  // JSON null values become empty strings, so callers never see JSONObject.NULL
				  // and cannot tell a null from "".
				  if (json.isNull(key)) {
					map.put(key, "");
				}else
					map.put(key, json.opt(key));
			  }   
		  
		return map;  
	}

	public static ArrayList<HashMap<String, Object>> parseList(String jsonarray) {

		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();

		try {
			JSONArray jsonArray = new JSONArray(jsonarray);

			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element is serialised again and parsed through parseObject, so its null
				// values are mapped the same way as a single object's.
				HashMap<String, Object> jsonObject = parseObject(jsonArray.getJSONObject(i).toString());
				arrayList.add(jsonObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			arrayList = null;
		}
		return arrayList;

	}
}
