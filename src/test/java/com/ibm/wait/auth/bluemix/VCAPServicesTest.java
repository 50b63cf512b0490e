/*
 * Checks VCAPServices.extractCredentials against a fixed services object that holds two instances
 * under one label. The lookup must pick the instance whose name matches, not simply the first one,
 * and a JSONException is expected when either the instance name or the label is absent.
 */
package com.ibm.wait.auth.bluemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

public class VCAPServicesTest {
	private static final JSONObject SERVICES;
	static {
		try {
			SERVICES = new JSONObject("{\"com.ibm.wait\": ["
					+"{\"name\": \"other\", \"credentials\": {\"username\": \"no\"}},"
					+"{\"name\": \"stack-collector\", \"credentials\": {\"username\": \"yes\"}}]}");
		} catch (JSONException e) {
			// A static initializer cannot throw a checked exception, so a parse failure is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void findsTheCredentialsOfTheNamedInstance() throws Exception {
		assertEquals("yes", VCAPServices.extractCredentials(SERVICES, "com.ibm.wait", "stack-collector").getString("username"));
	}

	@Test
	public void throwsWhereThereIsNoSuchInstanceOrLabel() throws Exception {
		for (String[] missing : new String[][] {{"com.ibm.wait", "absent"}, {"absent", "stack-collector"}}) {
			try {
				VCAPServices.extractCredentials(SERVICES, missing[0], missing[1]);
				fail(missing[0]+"/"+missing[1]);
			} catch (JSONException expected) {
			}
		}
	}
}
