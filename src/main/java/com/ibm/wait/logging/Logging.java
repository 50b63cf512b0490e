/*
 * Reports errors on standard error: exceptions with their stack traces and any direct cause, and
 * HTTP connections whose response code signals failure. Failures while reading a connection's
 * response are swallowed or logged instead of thrown.
 */
package com.ibm.wait.logging;

import java.net.HttpURLConnection;
import java.net.URI;

import javax.ws.rs.core.Response;

public class Logging {

	/**
	 * Builds a response with body OOPS; seeOther sets a 303 redirect with a Location of the parent
	 * path, and the status call then replaces 303 with 500 while the Location header stays.
	 */
	public static Response oops2(Exception e) {
		oops(e);
		URI errorPage = null;
		try {
			errorPage = new URI("..");
		} catch (Exception ee) {}
		return Response
				.seeOther(errorPage)
				.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity("OOPS")
				.build();
	}

	public static void oops(Exception e) {
		System.err.println("OOPS "+e.getLocalizedMessage());
		e.printStackTrace();
		if (e.getCause()!=null) {
			System.err.println("CAUSED BY "+e.getCause().getLocalizedMessage());
			e.getCause().printStackTrace();
		}
	}

	public static void oopsResponseCode(HttpURLConnection connection) {
		oopsResponseCode("OOPS wth connection", connection);
	}
	
	/**
	 * Any exception raised while reading the response code, message or URL is dropped, so nothing
	 * is printed in that case.
	 */
	public static void oopsResponseCode(String message, HttpURLConnection connection) {
		try {
			System.err.println(message+". responseCode:"+connection.getResponseCode()+" responseMessage:"+connection.getResponseMessage()+" url:"+connection.getURL());
		} catch (Exception e) {}
	}
	
	/**
	 * Returns true, after logging, when the code is 400 or above or cannot be read, and false for
	 * any lower code such as 200 or 302.
	 */
	public static boolean checkForOops(String message, HttpURLConnection connection) {
		try {
			if (connection.getResponseCode()<400) return false;
			oopsResponseCode(message, connection);
			return true;
		} catch (Exception e) {
			oops(e);
			return true;
		}
	}

}
