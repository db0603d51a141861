// The replacement of the app's backend, for tests and the start command: a small in-memory server
// that answers the calls NorvorixAPI makes under http[s]://localhost/api/v4/, on 127.0.0.1 port 80
// (http) and 443 (https, with a self-signed certificate for localhost made at start).
package com.norvorix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	static final String API = "/api/v4/";
	static final String HOST = "http://localhost";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String FLAG = "norvorix.stubserver.started";
	private static final char[] PASS = "changeit".toCharArray();

	private StubServer() {
	}

	/** Starts the server once per JVM (test class loaders included) and returns when it listens. */
	public static void ensureStarted() {
		synchronized (System.getProperties()) {
			if (System.getProperty(FLAG) != null) return;
			try {
				SSLContext tls = makeCertificate(new File("target/stubserver"));
				Router router = new Router(Data.load(new File("stubs/server/seed.json")));
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls));
				for (HttpServer s : new HttpServer[] { http, https }) {
					s.createContext("/", router::serve);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "stubserver");
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
			} catch (Exception e) {
				throw new IllegalStateException("backend replacement did not start", e);
			}
			System.setProperty(FLAG, "true");
		}
	}

	/** The start command: serves until the process is stopped. */
	public static void main(String[] args) {
		ensureStarted();
		System.out.println("backend replacement listening on http://localhost/ and https://localhost/");
	}

	/** Makes the key pair with keytool, a trust store holding its certificate, and points the JVM at it. */
	private static SSLContext makeCertificate(File dir) throws Exception {
		dir.mkdirs();
		File keys = new File(dir, "server.p12");
		File trust = new File(dir, "trust.p12");
		keys.delete();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, PASS);
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("localhost", ks.getCertificate("localhost"));
		try (OutputStream o = new FileOutputStream(trust)) {
			ts.store(o, PASS);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		// The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own
		// TLS classes fail to initialise.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	interface Handler {
		Res handle(Req r) throws Exception;
	}

	/** One request: its verb, the path under /api/v4/ without ".json", query, form, and the signed-in user. */
	static final class Req {
		String method;
		String path;
		String[] args;
		Map<String, String> q = new HashMap<>();
		Map<String, String> f = new HashMap<>();
		String sid;
		Data.User user;
		Data d;

		String q(String k) {
			String v = q.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		String f(String k) {
			String v = f.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		long id(int i) {
			return Long.parseLong(args[i]);
		}

		int count(int dflt) {
			return q("count") == null ? dflt : Integer.parseInt(q("count"));
		}

		int offset() {
			return q("offset") == null ? 0 : Integer.parseInt(q("offset"));
		}

		boolean flag(String k) {
			return "true".equals(q.get(k)) || "true".equals(f.get(k));
		}
	}

	/** One answer: status, body, type and extra headers. */
	static final class Res {
		int status;
		byte[] body;
		String type = "text/plain; charset=utf-8";
		Map<String, String> headers = new LinkedHashMap<>();

		static Res text(int status, String body) {
			Res r = new Res();
			r.status = status;
			r.body = body.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Res json(int status, Object o) {
			Res r = text(status, GSON.toJson(o));
			r.type = "application/json; charset=utf-8";
			return r;
		}

		static Res json(Object o) {
			return json(200, o);
		}

		static Res forbidden() {
			return text(403, "Forbidden");
		}

		static Res notFound() {
			return text(404, "Not Found");
		}

		static Res bad() {
			return text(400, "BAD REQUEST");
		}

		static Res conflict() {
			return text(409, "Conflict");
		}

		static Res created(long id) {
			return text(201, "Created " + id);
		}

		static Res image(Data d, String name) throws Exception {
			Res r = new Res();
			r.status = 200;
			r.body = d.image(name);
			r.type = "image/png";
			return r;
		}
	}

	/** Maps verb and path to a handler; every call runs under the data's lock. */
	static final class Router {
		private final List<Object[]> routes = new ArrayList<>();
		private final Data data;

		Router(Data data) {
			this.data = data;
			Accounts.register(this);
			Prices.register(this);
			Social.register(this);
		}

		void on(String method, String regex, Handler h) {
			routes.add(new Object[] { method, Pattern.compile(regex), h });
		}

		void serve(HttpExchange ex) {
			Res res;
			try {
				res = dispatch(ex);
			} catch (Exception e) {
				res = Res.bad();
			}
			try (ex) {
				res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
				ex.getResponseHeaders().set("Content-Type", res.type);
				boolean empty = res.body.length == 0;
				ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
				if (!empty) ex.getResponseBody().write(res.body);
			} catch (Exception ignored) {
				// the client went away
			}
		}

		private Res dispatch(HttpExchange ex) throws Exception {
			String raw = ex.getRequestURI().getRawPath();
			if (raw.startsWith("/img/")) {
				synchronized (data) {
					return Res.image(data, raw.substring(5));
				}
			}
			if (!raw.startsWith(API) || !raw.endsWith(".json")) return Res.notFound();
			Req r = new Req();
			r.d = data;
			r.method = ex.getRequestMethod();
			r.path = URLDecoder.decode(raw.substring(API.length(), raw.length() - 5), StandardCharsets.UTF_8);
			parse(ex.getRequestURI().getRawQuery(), r.q);
			if ("POST".equals(r.method) || "PUT".equals(r.method)) {
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.f);
			}
			String cookie = null;
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && "sessionid".equals(kv[0])) cookie = kv[1];
				}
			}
			for (Object[] route : routes) {
				Matcher m = ((Pattern) route[1]).matcher(r.path);
				if (!route[0].equals(r.method) || !m.matches()) continue;
				r.args = new String[m.groupCount() + 1];
				for (int i = 0; i <= m.groupCount(); i++) r.args[i] = m.group(i);
				synchronized (data) {
					r.sid = data.sessions.containsKey(r.q("session")) ? r.q("session") : cookie;
					r.user = data.users.get(data.sessions.get(r.sid));
					return ((Handler) route[2]).handle(r);
				}
			}
			return Res.notFound();
		}

		private static void parse(String s, Map<String, String> into) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
	}
}
