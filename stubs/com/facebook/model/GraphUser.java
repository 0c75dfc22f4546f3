// Stand-in for the Facebook SDK (a sign-in service; see README).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
	String getId();

	String getName();

	JSONObject getInnerJSONObject();
}
