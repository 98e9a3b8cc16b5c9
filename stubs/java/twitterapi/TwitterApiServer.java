// Stand-in for Twitter's API server (a sign-in service that can't be reached here), on the JDK's HTTP server
// at 127.0.0.1: it hands out request tokens, lets a player approve one on the authorization page, trades the
// approved token for an access token, and keeps and reports each status it is sent.
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiServer {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final Map<String, String> callbacks = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	private final Map<String, String> approvedNames = new HashMap<>();
	private final Map<String, String> accessNames = new HashMap<>();
	private final Map<String, String> lastStatus = new HashMap<>();
	public final List<String> statuses = new ArrayList<>();

	public TwitterApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/statuses/update.json", this::update);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private synchronized void requestToken(HttpExchange exchange) throws IOException {
		String token = UUID.randomUUID().toString();
		callbacks.put(token, params(exchange).get("oauth_callback"));
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&oauth_callback_confirmed=true");
	}

	// The authorization page: the player signs in with screen_name to approve, or leaves it out to deny.
	private synchronized void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String token = query.get("oauth_token");
		String callback = callbacks.remove(token);
		if (callback == null) {
			answer(exchange, 401, "unknown request token");
			return;
		}
		String name = query.get("screen_name");
		if (name == null) {
			callback += "?denied=" + token;
		} else {
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			approvedNames.put(token, name);
			callback += "?oauth_token=" + token + "&oauth_verifier=" + verifier;
		}
		exchange.getResponseHeaders().set("Location", callback);
		answer(exchange, 302, "");
	}

	private synchronized void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String token = params.get("oauth_token");
		String verifier = verifiers.remove(token);
		if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
			answer(exchange, 401, "invalid verifier");
			return;
		}
		String name = approvedNames.remove(token);
		String access = UUID.randomUUID().toString();
		accessNames.put(access, name);
		// Twitter assigns numeric user ids independently of the screen name, but this stub derives
		// user_id from the name's hash code, so one screen name always gets the same id.
		answer(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&user_id=" + Math.abs(name.hashCode()) + "&screen_name=" + name);
	}

	private synchronized void update(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String name = accessNames.get(params.get("oauth_token"));
		if (name == null) {
			answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		String text = params.get("status");
		if (text == null || text.equals(lastStatus.get(name))) {
			answer(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
			return;
		}
		lastStatus.put(name, text);
		statuses.add(text);
		System.out.println("Twitter status from " + name + ": " + text);
		String quoted = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		answer(exchange, 200, "{\"id\":" + statuses.size() + ",\"text\":" + quoted + ",\"user\":{\"id\":"
				+ Math.abs(name.hashCode()) + ",\"screen_name\":\"" + name + "\"}}");
	}

	// The request's OAuth parameters (from its Authorization header) and its form parameters (from its body).
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		// Twitter rejects a request whose OAuth signature or consumer key does not check out, but
		// no handler here reads oauth_signature or oauth_consumer_key, so a known token alone is
		// enough.
		Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher m = OAUTH_PARAM.matcher(header == null ? "" : header);
		while (m.find()) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static Map<String, String> form(String content) {
		Map<String, String> params = new HashMap<>();
		for (String pair : (content == null ? "" : content).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
