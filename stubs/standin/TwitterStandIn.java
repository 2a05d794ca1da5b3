/*
 * A stand-in for the Twitter service, which can't be reached from here: a small HTTP server on loopback that
 * signs in (OAuth 1.0a tokens) and posts statuses as the service does. It serves the address that
 * twitter4j.properties gives twitter4j, for the tests and the example.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import twitter4j.JSONObject;
import twitter4j.conf.ConfigurationContext;

public class TwitterStandIn implements HttpHandler {

	/** The statuses posted with each access token. */
	public final Map<String, List<String>> statuses = new ConcurrentHashMap<>();
	/** Each request token's callback URL and, once the user approves, its verifier. */
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong();
	private final HttpServer server;

	public TwitterStandIn() throws IOException {

		URI uri = URI.create(ConfigurationContext.getInstance().getRestBaseURL());
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {

		// OAuth parameters come in the Authorization header, the others in the query or the form.
		Map<String, String> params = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher oauth = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
		while (oauth.find())
			params.put(oauth.group(1), URLDecoder.decode(oauth.group(2), UTF_8));
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				params.put(nameValue[0], URLDecoder.decode(nameValue[1], UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String token = params.get("oauth_token");
		String verifier = params.get("oauth_verifier");
		// Unlike the Twitter service, which rejects requests whose OAuth signature does not
		// verify, this never checks the signature, nonce, timestamp, consumer key or token
		// secrets, so any request carrying a known token is accepted.
		String[] request = token == null ? null : requestTokens.get(token);

		if (path.equals("/oauth/request_token")) {
			token = UUID.randomUUID().toString();
			requestTokens.put(token, new String[] { params.get("oauth_callback"), null });
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && request != null) {
			// The user approves: back to the callback with a fresh verifier.
			request[1] = UUID.randomUUID().toString();
			exchange.getResponseHeaders().set("Location",
					request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1]);
			reply(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			if (request == null || verifier == null || !verifier.equals(request[1])) {
				reply(exchange, 401, error(32, "Could not authenticate you."));
				return;
			}
			requestTokens.remove(token);
			String accessToken = UUID.randomUUID().toString();
			statuses.put(accessToken, new ArrayList<String>());
			reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=" + ids.incrementAndGet() + "&screen_name=user" + ids.get());
		} else if (path.equals("/1.1/statuses/update.json")) {
			List<String> posted = token == null ? null : statuses.get(token);
			String status = params.get("status");
			if (posted == null)
				reply(exchange, 401, error(89, "Invalid or expired token."));
			else if (status.length() > 140)
				reply(exchange, 403, error(186, "Status is over 140 characters."));
			else if (posted.contains(status))
				reply(exchange, 403, error(187, "Status is a duplicate."));
			else {
				posted.add(status);
				reply(exchange, 200, new JSONObject().put("id", ids.incrementAndGet()).put("text", status).toString());
			}
		} else
			reply(exchange, 404, error(34, "Sorry, that page does not exist."));
	}

	private static String error(int code, String message) {
		return "{\"errors\":[" + new JSONObject().put("code", code).put("message", message) + "]}";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {

		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
