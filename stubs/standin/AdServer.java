/*
 * Stand-in for the ad servers that the bundled SDKs talk to (belsanor's network list, feedback, ad items,
 * their images and beacons; Obderen's install tracking), which can't be reached here; not part of the app. A small HTTP server on
 * loopback: each path answers what the data file says for it (No Content when that is empty), an image beside the data file is served as
 * it is, and every request is recorded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	private final HttpServer http;
	private final File dir;
	private final String apiKey;
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	/**
	 * Starts serving on loopback.
	 * @param dataFile the answers, a path and its answer a line
	 * @param apiKey the only api key that the network list answers to
	 * @param port the port, 0 for any free one
	 */
	public AdServer(String dataFile, String apiKey, int port) throws IOException {
		this.apiKey = apiKey;
		dir = new File(dataFile).getParentFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String line : Files.readAllLines(new File(dataFile).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] pathAndAnswer = line.split("\t", 2);
				setAnswer(pathAndAnswer[0], pathAndAnswer[1]);
			}
		}
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		http.start();
	}

	/** The server's address, http://localhost:PORT */
	public String getRoot() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	/** Sets what a path answers. */
	public void setAnswer(String path, String answer) {
		answers.put(path, answer.replace("${root}", getRoot()));
	}

	/** Each request so far, as its path and query. */
	public List<String> getRequests() {
		return requests;
	}

	public void close() {
		http.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		InputStream body = exchange.getRequestBody();
		String posted = new String(body.readAllBytes(), StandardCharsets.UTF_8);
		requests.add(path + (query == null ? "" : "?" + query) + (posted.isEmpty() ? "" : " " + posted));

		byte[] content;
		File file = new File(dir, path);
		if (path.equals("/p") && !hasParameter(query, "api=" + URLEncoder.encode(apiKey, "UTF-8"))) {
			content = "bad_api_key".getBytes(StandardCharsets.UTF_8);
		} else if (answers.containsKey(path)) {
			content = answers.get(path).getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile() && file.getName().endsWith(".png")) {
			content = Files.readAllBytes(file.toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if (content.length == 0) {
			// an empty answer: 204 No Content
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, content.length);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}

	private static boolean hasParameter(String query, String parameter) {
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.equals(parameter)) {
				return true;
			}
		}
		return false;
	}
}
