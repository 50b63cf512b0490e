// Stand-in for the upload service at https://uploads.example, which cannot be had here.
// It serves HTTPS on 127.0.0.1:443 with a self-signed certificate for uploads.example that it makes
// at start (FOLDER/uploads.example.p12, password changeit, also the clients' trust store) and keeps
// what it is sent in FOLDER/uploads. Start: java stubs/UploadService.java USER PASSWORD FOLDER
//   POST /api/establishSession  form fields user and password; the pair it was started with gets
//                               200 and a com.ibm.wait.stack-ingester.session cookie, others 401.
//   POST /api/add/NAME/auth     needs that cookie; stores the multipart "file" part as NAME and
//                               answers with its size, its zip entries and the user cookie's user.
// Hand-written HTTP, since com.sun.net.httpserver would send Set-Cookie as Set-cookie.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class UploadService {
	private static final String SESSION_COOKIE = "com.ibm.wait.stack-ingester.session";
	private static final String USER_COOKIE = "com.ibm.wait.user";
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private final String user;
	private final String password;
	private final File uploads;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

	private UploadService(String user, String password, File uploads) {
		this.user = user;
		this.password = password;
		this.uploads = uploads;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/UploadService.java USER PASSWORD FOLDER");
			System.exit(2);
		}
		File folder = new File(args[2]);
		File uploads = new File(folder, "uploads");
		uploads.mkdirs();
		File store = new File(folder, "uploads.example.p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool", "-genkeypair",
				"-alias", "uploads.example", "-keyalg", "RSA", "-dname", "CN=uploads.example",
				"-ext", "SAN=dns:uploads.example", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
				.createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		final UploadService service = new UploadService(args[0], args[1], uploads);
		System.out.println("Upload service on https://uploads.example (127.0.0.1:443), trust store "+store);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				public void run() {
					service.serve(socket);
				}
			}).start();
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String[] head = readHead(in).split("\r\n");
			String[] requestLine = head[0].split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 1; i < head.length; i++) {
				int colon = head[i].indexOf(':');
				String name = head[i].substring(0, colon).trim().toLowerCase();
				String value = head[i].substring(colon+1).trim();
				headers.put(name, headers.containsKey(name) ? headers.get(name)+"; "+value : value);
			}
			String length = headers.get("content-length");
			byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
			String path = requestLine[1];
			Map<String, String> cookies = parse(headers.get("cookie"), ";");
			String[] answer;
			if (!requestLine[0].equals("POST")) {
				answer = new String[] {"405 Method Not Allowed", "POST only"};
			} else if (path.equals("/api/establishSession")) {
				answer = establishSession(parse(new String(body, StandardCharsets.ISO_8859_1), "&"));
			} else if (path.startsWith("/api/add/") && path.endsWith("/auth")) {
				answer = add(path.substring("/api/add/".length(), path.length()-"/auth".length()),
						cookies, headers.get("content-type"), body);
			} else {
				answer = new String[] {"404 Not Found", "no such path "+path};
			}
			byte[] text = (answer[1]+"\n").getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 "+answer[0]+"\r\n"
					+(answer.length > 2 ? "Set-Cookie: "+answer[2]+"\r\n" : "")
					+"Content-Type: text/plain; charset=utf-8\r\nContent-Length: "+text.length
					+"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(text);
			out.flush();
			System.out.println(requestLine[0]+" "+path+" -> "+answer[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String[] establishSession(Map<String, String> form) {
		if (!user.equals(form.get("user")) || !password.equals(form.get("password"))) {
			return new String[] {"401 Unauthorized", "wrong user or password"};
		}
		String token = UUID.randomUUID().toString();
		sessions.add(token);
		return new String[] {"200 OK", "session established", SESSION_COOKIE+"="+token};
	}

	private String[] add(String name, Map<String, String> cookies, String contentType, byte[] body) throws Exception {
		if (!sessions.contains(cookies.get(SESSION_COOKIE))) {
			return new String[] {"401 Unauthorized", "no session"};
		}
		byte[] file = filePart(contentType, body);
		if (file == null) {
			return new String[] {"400 Bad Request", "no file part"};
		}
		File stored = new File(uploads, new File(name).getName());
		Files.write(stored.toPath(), file);
		int entries;
		try (ZipFile zip = new ZipFile(stored)) {
			entries = zip.size();
		} catch (Exception notAZip) {
			stored.delete();
			return new String[] {"400 Bad Request", name+" is not a zip: "+notAZip.getMessage()};
		}
		String userCookie = cookies.get(USER_COOKIE);
		String from = userCookie == null ? "nobody" : userCookie.substring(0, userCookie.lastIndexOf(':'));
		return new String[] {"200 OK", "Stored "+stored.getName()+": "+file.length+" bytes, "+entries+" entries, from user "+from};
	}

	/** The bytes of the multipart/form-data part named "file", or null. */
	private static byte[] filePart(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		// ISO-8859-1 maps each byte to one char and back, so the part's bytes come out unchanged.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote("--"+contentType.substring(at+9)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd >= 0 && part.substring(0, headEnd).contains("name=\"file\"") && part.endsWith("\r\n")) {
				return part.substring(headEnd+4, part.length()-2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	private static Map<String, String> parse(String pairs, String separator) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (pairs != null) {
			for (String pair : pairs.split(separator)) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq+1).trim(), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		int lastFour = 0;
		while ((b = in.read()) >= 0) {
			head.write(b);
			lastFour = (lastFour << 8) | b;
			if (lastFour == 0x0d0a0d0a) {
				String text = head.toString("ISO-8859-1");
				return text.substring(0, text.length()-4);
			}
		}
		throw new IllegalStateException("connection closed before the request's head ended");
	}
}
