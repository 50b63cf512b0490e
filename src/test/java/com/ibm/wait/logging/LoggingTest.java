/*
 * Checks that Logging.oops2 answers 500 with the bare body OOPS, and that checkForOops flags
 * status codes of 400 and up, and a failed request. answering builds a connection that never
 * connects, whose getResponseCode returns the given code or, if it is negative, throws
 * IOException.
 */
package com.ibm.wait.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class LoggingTest {

	private static HttpURLConnection answering(final int code) throws Exception {
		return new HttpURLConnection(new URL("http://uploads.example/")) {
			public int getResponseCode() throws IOException {
				if (code<0) throw new IOException("no answer");
				return code;
			}
			public void connect() {}
			public void disconnect() {}
			public boolean usingProxy() { return false; }
		};
	}

	@Test
	public void oops2AnswersAServerErrorWithoutTheTrace() {
		Response response = Logging.oops2(new IllegalStateException("broken"));
		assertEquals(500, response.getStatus());
		assertEquals("OOPS", response.getEntity());
	}

	@Test
	public void checkForOopsFlagsCodesOf400AndUpAndFailures() throws Exception {
		// 399 is the highest code not flagged and 400 the lowest that is.
		assertFalse(Logging.checkForOops("fine", answering(399)));
		assertTrue(Logging.checkForOops("bad", answering(400)));
		assertTrue(Logging.checkForOops("gone", answering(-1)));
	}
}
