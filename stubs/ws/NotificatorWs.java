// Stand-in for the app's web service notificatorws (a server that can't be had here; see README), JDK only.
// It holds users, reports and votes in memory. The app's URLs reach it through the JVM's proxy settings:
// http:// ones on http.proxyPort, https:// ones through a CONNECT tunnel on https.proxyPort to its TLS side,
// which uses the JVM's javax.net.ssl key store. It routes on the path:
//   GET  usuariopoli.json  the users matching every non-empty parameter, without their password
//   GET  policia.json      the reports near latitude/longitude
//   GET  puntuapoli.json   [{"good":G,"bad":B}] over the votes matching every parameter but porUsuario
//   POST usuariopoli, policia, puntuapoli  an XML bean, stored; a taken email or usuario answers 500
package ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class NotificatorWs {
	/** How far from the asked point a report is near, in km. */
	static final double NEAR_KM = 10;

	private static HttpServer server;
	private static HttpsServer secureServer;
	private static ServerSocket tunnel;

	private final List<Map<String, Object>> users = new ArrayList<>();
	private final List<Map<String, Object>> reports = new ArrayList<>();
	private final List<Map<String, Object>> votes = new ArrayList<>();

	/** Starts the service on this machine's ports (plain HTTP, and the tunnel to its TLS side), once; empty. */
	public static synchronized void start(int port, int securePort) throws Exception {
		if (server == null) {
			NotificatorWs ws = new NotificatorWs();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/notificatorws/", ws::handle);
			server.start();
			secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secureServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			secureServer.createContext("/notificatorws/", ws::handle);
			secureServer.start();
			tunnel = new ServerSocket(securePort, 50, InetAddress.getLoopbackAddress());
			final ServerSocket listener = tunnel;
			final int target = secureServer.getAddress().getPort();
			new Thread(() -> tunnel(listener, target)).start();
		}
	}

	public static synchronized void stop() throws IOException {
		if (server != null) {
			server.stop(0);
			secureServer.stop(0);
			tunnel.close();
			server = null;
		}
	}

	/** Answers each CONNECT with 200, then pipes the connection both ways to the TLS side. */
	private static void tunnel(ServerSocket listener, int target) {
		while (!listener.isClosed()) {
			try {
				Socket client = listener.accept();
				InputStream in = client.getInputStream();
				for (int c, newlines = 0; newlines < 2 && (c = in.read()) != -1; ) {
					newlines = c == '\n' ? newlines + 1 : c == '\r' ? newlines : 0;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				Socket secure = new Socket(InetAddress.getLoopbackAddress(), target);
				pipe(client, secure);
				pipe(secure, client);
			} catch (IOException e) {
				// closed by stop(), or a client that went away
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// the other side closed
			} finally {
				try {
					from.close();
					to.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}).start();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String resource = path.substring(path.lastIndexOf('/') + 1);
		int code = 200;
		String body = "";
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				code = insert(resource, readBean(exchange));
			} else {
				body = query(resource, readQuery(exchange.getRequestURI().getRawQuery()));
			}
		} catch (Exception e) {
			code = 400;
		}
		if (body == null) code = 404;
		byte[] bytes = (body == null ? "" : body + "\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private int insert(String resource, Map<String, Object> bean) {
		switch (resource) {
			case "usuariopoli":
				for (Map<String, Object> user : users) {
					if (user.get("email").equals(bean.get("email")) || user.get("usuario").equals(bean.get("usuario"))) return 500;
				}
				users.add(bean);
				return 200;
			case "policia":
				bean.put("id", reports.size() + 1);
				bean.put("latitude", Double.parseDouble((String) bean.get("latitude")));
				bean.put("longitude", Double.parseDouble((String) bean.get("longitude")));
				bean.put("tipo", Integer.parseInt((String) bean.get("tipo")));
				bean.put("fechahora", Map.of("time", System.currentTimeMillis()));
				reports.add(bean);
				return 200;
			case "puntuapoli":
				votes.add(bean);
				return 200;
			default:
				return 404;
		}
	}

	private String query(String resource, Map<String, String> params) {
		switch (resource) {
			case "usuariopoli.json":
				List<Map<String, Object>> found = new ArrayList<>();
				for (Map<String, Object> user : matching(users, params)) {
					Map<String, Object> shown = new LinkedHashMap<>(user);
					shown.remove("password");
					found.add(shown);
				}
				return json(found);
			case "policia.json":
				double latitude = Double.parseDouble(params.get("latitude"));
				double longitude = Double.parseDouble(params.get("longitude"));
				List<Map<String, Object>> near = new ArrayList<>();
				for (Map<String, Object> report : reports) {
					double dy = ((Double) report.get("latitude") - latitude) * 111.2;
					double dx = ((Double) report.get("longitude") - longitude) * 111.2 * Math.cos(Math.toRadians(latitude));
					if (Math.hypot(dx, dy) <= NEAR_KM) near.add(report);
				}
				return json(near);
			case "puntuapoli.json":
				params.remove("porUsuario");
				int good = 0, bad = 0;
				for (Map<String, Object> vote : matching(votes, params)) {
					if ("P".equals(vote.get("tipo"))) good++;
					else if ("N".equals(vote.get("tipo"))) bad++;
				}
				return json(List.of(Map.of("good", good, "bad", bad)));
			default:
				return null;
		}
	}

	/** The records whose fields equal every non-empty parameter. */
	private static List<Map<String, Object>> matching(List<Map<String, Object>> records, Map<String, String> params) {
		List<Map<String, Object>> found = new ArrayList<>();
		next:
		for (Map<String, Object> record : records) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!param.getValue().isEmpty() && !param.getValue().equals(record.get(param.getKey()))) continue next;
			}
			found.add(record);
		}
		return found;
	}

	private static Map<String, String> readQuery(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		return params;
	}

	private static Map<String, Object> readBean(HttpExchange exchange) throws Exception {
		Map<String, Object> bean = new LinkedHashMap<>();
		Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
		for (Node field = root.getFirstChild(); field != null; field = field.getNextSibling()) {
			if (field.getNodeType() == Node.ELEMENT_NODE) bean.put(field.getNodeName(), field.getTextContent());
		}
		return bean;
	}

	private static String json(Object value) {
		StringBuilder out = new StringBuilder();
		if (value instanceof Number) {
			out.append(value);
		} else if (value instanceof List) {
			out.append('[');
			for (Object item : (List<?>) value) {
				if (out.length() > 1) out.append(',');
				out.append(json(item));
			}
			out.append(']');
		} else if (value instanceof Map) {
			out.append('{');
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (out.length() > 1) out.append(',');
				out.append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			out.append('}');
		} else {
			out.append('"');
			for (char c : String.valueOf(value).toCharArray()) {
				if (c == '"' || c == '\\') out.append('\\').append(c);
				else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
				else out.append(c);
			}
			out.append('"');
		}
		return out.toString();
	}
}
