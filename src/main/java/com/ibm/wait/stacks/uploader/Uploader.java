/*
 * Packs a directory of collected stack data into a zip file and posts it to an ingestion service
 * over HTTP. The upload first logs in with a form post to obtain a session cookie, then sends a
 * multipart form holding a description and the zip file to a URL built from the service address
 * and the zip's name, and copies the server's reply to a caller-supplied stream. Credentials come
 * either from a JSON environment variable, when the automatic entry point finds its trigger
 * variable set, or from console prompts in main.
 */
package com.ibm.wait.stacks.uploader;

import com.ibm.wait.auth.AbstractCredentialsManager;
import com.ibm.wait.auth.bluemix.VCAPServices;
import com.ibm.wait.io.Copier;
import com.ibm.wait.logging.Logging;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class Uploader {
	
	/**
	 * Entries are named by each file's path as given, so zipping the relative directory stacks
	 * yields entries such as stacks/t1.txt, while an absolute root yields absolute entry names.
	 */
	private static final class Zipper {
		public static File zip(File root) throws Exception {
			// The temp file name starts with the root's name followed by a generated unique part,
			// so the upload URL built from it differs on every run.
			File zip = File.createTempFile(root.getName(), ".zip");
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
			try {
				traverseFromRoot(root, zos);
			} finally {
				zos.close();
			}
			return zip;
		}
		private static void traverseFromRoot(File root, ZipOutputStream zos) {
			// A root that is a single file is zipped alone; directories are walked recursively.
			for (File f : root.isFile() ? new File[] { root } : root.listFiles()) {
				try {
					if (f.isDirectory()) {
						traverseFromRoot(f, zos);
					} else {
						ZipEntry fileEntry = new ZipEntry(f.getPath());
						zos.putNextEntry(fileEntry);
						try {
							Copier.copyToOutputStream(f, zos);
						} finally {
							zos.closeEntry();
						}
					}
				} catch (Exception thrown) {
					Logging.oops(thrown);
				}
			}
		}
	}

	public static HttpURLConnection makeConnection(String urlString) throws Exception {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		return connection;
	}
	
	/**
	 * Returns the whole Set-Cookie value of the first cookie containing the session name,
	 * attributes included, or null when none matches or the headers cannot be read; the header
	 * name is compared case-sensitively.
	 */
	public static String extractCookie(HttpURLConnection connection) {
		try {
			for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equals(e.getKey())) {
					for (String s : e.getValue()) {
						if (s.contains("com.ibm.wait.stack-ingester.session")) {
							return s;
						}
					}
				}
			}
			return null;
		} catch (Exception thrown) {
			Logging.oops(thrown);
			return null;
		}
	}
	
	/**
	 * Adding instead of setting keeps earlier cookies, so both cookies added in upload are sent.
	 */
	public static void addCookie(String cookie, HttpURLConnection connection) {
		connection.addRequestProperty("Cookie", cookie);
	}
	
	public static String establishSession(String ingester_url, String user, String password) throws Exception {
		// Resolving against the service URL replaces its last path segment, so a service path
		// /api/add becomes /api/establishSession.
		HttpURLConnection connection = makeConnection(new URL(new URL(ingester_url), "establishSession").toString());
		connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Redirects are not followed, so the cookie is read from the login response itself and not
		// from a page it points to.
		connection.setInstanceFollowRedirects(false);
		connection.connect();
		try {
			// Both values are URL-encoded so characters such as & or = in a password cannot split
			// the form fields.
			String msg = "user="+URLEncoder.encode(user, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8");
			DataOutputStream stream = new DataOutputStream( connection.getOutputStream() );
			try {
				stream.writeBytes(msg);
			} finally {
				stream.flush();
				stream.close();
			}
			// The check only logs a failed status; the cookie is still extracted, and a null
			// result makes upload skip the file post.
			Logging.checkForOops("Error establishing session", connection);
			return extractCookie(connection);
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Writes multipart/form-data parts by hand with one fixed boundary: each part opens with two
	 * hyphens and the boundary on its own line, and the body must be ended with addFinalBoundary,
	 * which adds two more hyphens.
	 */
	private static final class MultipartPoster {
		private static final String charset = "UTF-8";
		private static final String crlf = "\r\n";
		private static final String hyphens = "--";
		private static final String boundary = "xxxxxxxxxxxxxxxxxxxxxxxxx";
		
		private static void addFinalBoundary(PrintWriter writer) throws Exception{
			writer.append(hyphens+boundary+hyphens);
			writer.append(crlf);
		}
		private static void addBoundary(PrintWriter writer) throws Exception {
			writer.append(hyphens+boundary);
			writer.append(crlf);
		}
		public static void addStringFieldToForm(String key, String value, PrintWriter writer) throws Exception {
			addBoundary(writer);
			writer.append("Content-Disposition: form-data; name=\""+key+"\"");
			writer.append(crlf);
			writer.append("Content-Type: text/plain");
			writer.append(crlf);
			writer.append(crlf);
			writer.append(value);
			writer.append(crlf);
		}
		public static void addFileFieldToForm(String key, File value, PrintWriter writer, OutputStream stream) throws Exception {
			addBoundary(writer);
			writer.append("Content-Disposition: form-data; name=\""+key+"\"");
			writer.append(crlf);
			writer.append("Content-Type: application/octet-stream");
			writer.append(crlf);
			writer.append("Content-Transfer-Encoding: binary");
			writer.append(crlf);
			writer.append("Content-Length: "+value.length());
			writer.append(crlf); 
	        writer.append(crlf);  
	        // The text headers are flushed through the writer before the raw file bytes go
	        // straight to the underlying stream, keeping both in order; the closing CRLF then goes
	        // back through the writer.
	        writer.flush();
	        Copier.copyToOutputStream(value,stream);
	        writer.append(crlf);
		}
	}
	
	public static void upload(File directory, OutputStream writeResultsHere) throws Exception {
		String vcap_services_raw = System.getenv("VCAP_SERVICES");
		// The automatic path runs only when this variable is set; any failure, including missing
		// or malformed credentials, is logged and not thrown.
		if (vcap_services_raw != null) {
			try {
				upload(directory, new StackIngesterServiceInfo(), writeResultsHere);
			} catch (Exception thrown) {
				Logging.oops(thrown);
			}
		}		
	}
	
	public static void upload(File directory, final StackIngesterServiceInfo serviceInfo, OutputStream writeResultsHere) throws Exception {
		final File zipFile;
		// A path that is already a .zip file is sent as it is; anything else is zipped into a temp
		// file first.
		if (directory.isFile() && directory.getName().endsWith(".zip")) {
			zipFile = directory;
		} else {
			zipFile = Zipper.zip(directory);
		}
		System.err.println("Zip file is "+zipFile);
		// upload zip file to service
		String sessionCookie = establishSession(serviceInfo.ingester_url, serviceInfo.username, serviceInfo.password);
		if (sessionCookie != null) {
			// Appends the zip's name and auth to the service URL, so /api/add becomes for instance
			// /api/add/stacks123.zip/auth.
			String urlString = serviceInfo.ingester_url+"/"+zipFile.getName()+"/auth";
			HttpURLConnection connection = makeConnection(urlString);
			addCookie(sessionCookie, connection);
			// A second cookie built from fixed arguments is sent along with the session cookie.
			addCookie(AbstractCredentialsManager.buildUserCookieAsString("autouploader", 999999L), connection);
			// The boundary named in this header has to match the one MultipartPoster writes, or
			// the server cannot split the parts.
			connection.addRequestProperty("Content-Type","multipart/form-data;boundary="+ MultipartPoster.boundary);
			connection.connect();
			try {
				OutputStream stream = connection.getOutputStream();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream));
				try {
					MultipartPoster.addStringFieldToForm("description", "Auto upload", writer);
					MultipartPoster.addFileFieldToForm("file", zipFile, writer, stream);
					MultipartPoster.addFinalBoundary(writer);
				} finally {
					writer.flush();
					// Closing the writer ends the request body, which has to happen before the
					// response code and reply are read.
					writer.close();
				}
				Logging.checkForOops("Error uploading", connection);
				// For a code of 400 or above getInputStream throws, so after the check has logged
				// the status the error propagates to the caller.
				Copier.copyToOutputStream(connection.getInputStream(), writeResultsHere, Integer.MAX_VALUE);
			} finally {
				connection.disconnect();
			}
		}
	}

	private static final class StackIngesterServiceInfo {
		private final String ingester_url;
		private final String username;
		private final String password;
		public StackIngesterServiceInfo() throws Exception {
			// Reads credentials from the AUTOMATION_KEYS environment variable, which must hold
			// JSON; the object extracted for the two fixed names must supply url, username and
			// password.
			this(VCAPServices.extractCredentials(new JSONObject(System.getenv("AUTOMATION_KEYS")), "com.ibm.wait", "stack-collector"));
		}
		// arg is the json of one service
		public StackIngesterServiceInfo(JSONObject VCAP_data) throws JSONException {
			// getString throws JSONException when any of the three keys is absent.
			this(VCAP_data.getString("url"), VCAP_data.getString("username"), VCAP_data.getString("password"));
		}
		public StackIngesterServiceInfo(String ingester_url, String username, String password) {
			this.ingester_url = ingester_url;
			this.username = username;
			this.password = password;
		}
	}

	public static void main(String[] args) throws Exception {
		String ingester_url = "https://uploads.example/api/add";
		System.out.print("User: ");
		// Needs an interactive console, since System.console() is null otherwise, plus a path in
		// args[0]; the password is read without echo.
		String user = System.console().readLine();
		System.out.print("Password: ");
		String password = new String(System.console().readPassword());
		upload(new File(args[0]), new StackIngesterServiceInfo(ingester_url, user, password), System.out);
		System.out.println();
	}
	
}
