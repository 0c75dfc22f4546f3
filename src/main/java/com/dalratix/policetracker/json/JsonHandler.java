/*
 * Sends a GET request with URL-encoded query parameters and reads the response line by line,
 * parsing each line as a JSON array and adding one map per JSON object to a list. Any failure
 * while connecting, reading or parsing returns null instead of a list, so callers can tell a
 * failure apart from an empty result.
 */
package com.dalratix.policetracker.json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
	
	public static final String JSON_POLICIA = "http://ws.example/notificatorws/policia.json";
	public static final String JSON_RATING = "http://ws.example/notificatorws/puntuapoli.json";
	public static final String JSON_USUARIO = "http://ws.example/notificatorws/usuariopoli.json";

	/**
	 * params and values are paired by index, and values must be at least as long as params. For
	 * example, {"user","pass"} with {"a b","x"} gives "user=a+b&pass=x".
	 */
	public List load(String str_url, String[] params, String[] values, boolean debug) throws UnsupportedEncodingException {
		List list = new ArrayList();
		String parameters = "";
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				parameters+="&";
			}
			parameters+=URLEncoder.encode(params[i], "ISO-8859-1");
			parameters+="="+URLEncoder.encode(values[i], "ISO-8859-1");
		}
		
		try {
			URL url = new URL(str_url+"?"+parameters);
			URLConnection urlc = url.openConnection();
			BufferedReader bfr = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
			try {
				String line = null;
				// Each line is a JSON array of objects
				while((line = bfr.readLine()) != null) {
					JSONArray jsa = new JSONArray(line);
					for (int i = 0; i < jsa.length(); i++) {
						// Every array element is cast to JSONObject; an element that is not an
						// object throws, and the whole load returns null.
						JSONObject jo = (JSONObject) jsa.get(i);
						list.add(getHashMapFromJSONObject(jo));
					}
				}
			} finally {
				bfr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}

	/**
	 * Copies every top-level key and value unchanged, so nested values stay JSONObject or
	 * JSONArray; returns null if reading a key fails.
	 */
	private HashMap<Object, Object> getHashMapFromJSONObject(JSONObject jo) {
		HashMap<Object, Object> map = null;
		try {
			map = new HashMap<Object, Object>();
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				Object objValue = jo.get(key);
				map.put(key, objValue);
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
