package com.ibm.wait.auth;

public abstract class AbstractCredentialsManager {

	private static final String USER_COOKIE = "com.ibm.wait.user";

	/**
	 * The user cookie as it goes in a Cookie header, name=value; the value is user:n.
	 */
	public static String buildUserCookieAsString(String user, long n) {
		return USER_COOKIE+"="+user+":"+n;
	}

}
