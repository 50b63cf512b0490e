package com.ibm.wait.auth.bluemix;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class VCAPServices {

	/**
	 * services is laid out as VCAP_SERVICES: {"label": [{"name": "name", "credentials": {...}}, ...]}.
	 * Returns the credentials of the instance called name under label.
	 */
	public static JSONObject extractCredentials(JSONObject services, String label, String name) throws JSONException {
		JSONArray instances = services.getJSONArray(label);
		for (int i=0; i<instances.length(); i++) {
			JSONObject instance = instances.getJSONObject(i);
			if (name.equals(instance.optString("name"))) {
				return instance.getJSONObject("credentials");
			}
		}
		throw new JSONException("no service "+name+" under "+label);
	}

}
