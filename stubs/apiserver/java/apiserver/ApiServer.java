/*
 * Replacement for the app's web API, which can't be had here (see README, stubs/). A small HTTP
 * server on the JDK's com.sun.net.httpserver, written from the app's callers
 * (HttpRequestServiceHelper, the models, the activities' status-code handling). It answers from
 * stubs/apiserver/data.json and the files beside it, and from what the requests change; it keeps
 * that state in memory. Not part of the app: the build compiles it with the tests.
 * Start: mvn -q test-compile exec:java   (serves http://localhost:8089/api, the app's api_baseurl)
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	public static final int PORT = 8089;
	public static final String PREFIX = "/api";
	private static final int VAKTOOLS_PAGE = 20;
	private static final int NEWS_PAGE = 20;

	private final File mDataDir;
	private final HttpServer mServer;
	private final JSONObject mData;
	private final Map<String, JSONObject> mAccounts = new HashMap<String, JSONObject>();
	private final Map<String, TreeSet<Integer>> mPortals = new HashMap<String, TreeSet<Integer>>();
	private final Map<String, TreeSet<Integer>> mFollows = new HashMap<String, TreeSet<Integer>>();
	private final Map<String, String> mSortTools = new HashMap<String, String>();
	/** The mails this server would have sent, one line each. */
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		ApiServer server = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/apiserver"), PORT);
		server.start();
		System.out.println("API server on http://localhost:" + PORT + PREFIX);
	}

	public ApiServer(File dataDir, int port) throws IOException, JSONException {
		mDataDir = dataDir;
		mData = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8));
		JSONArray accounts = mData.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			String email = account.getString("email");
			mAccounts.put(email, account);
			mPortals.put(email, ids(account.getJSONArray("portals")));
			mFollows.put(email, ids(account.getJSONArray("follows")));
		}
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext(PREFIX + "/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, error(e.toString()));
			}
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public List<String> getLog() {
		return mLog;
	}

	private void log(String line) {
		mLog.add(line);
		System.out.println("LOG " + line);
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		boolean post = exchange.getRequestMethod().equals("POST");
		Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
		if (post) {
			params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " " + params);

		// The only call made without an account: the user has lost the password.
		if (post && path.equals("/account/password/reset")) {
			String email = first(params, "email", "");
			if (!mAccounts.containsKey(email)) {
				send(exchange, 404, error("Onbekend e-mailadres"));
				return;
			}
			log("password reset mail to " + email);
			send(exchange, 200, new JSONObject().put("email", email));
			return;
		}

		String email = authenticate(exchange);
		if (email == null) {
			return;
		}
		String[] parts = path.split("/");
		if (path.equals("/account/settings")) {
			if (post) {
				mPortals.put(email, ids(params.get("portals[]")));
				mSortTools.put(email, first(params, "sort[tools]", "created"));
			}
			JSONObject settings = new JSONObject().put("portals", new JSONArray(mPortals.get(email)));
			send(exchange, 200, settings.put("sort", new JSONObject().put("tools", mSortTools.containsKey(email) ? mSortTools.get(email) : "created")));
		} else if (path.equals("/tools/practice_areas")) {
			send(exchange, 200, new JSONObject().put("entities", practiceAreas()));
		} else if (path.equals("/tools") || path.equals("/tools/search")) {
			send(exchange, 200, new JSONObject().put("entities", vaktools(exchange, email, params)));
		} else if (post && parts.length == 4 && (parts[2].equals("follow") || parts[2].equals("mail"))) {
			JSONObject vaktool = findVaktool(parts[3]);
			if (vaktool == null) {
				send(exchange, 404, error("Onbekende vaktool"));
			} else if (parts[2].equals("follow")) {
				boolean follow = first(params, "follow", "").equals("on");
				if (follow) {
					mFollows.get(email).add(vaktool.getInt("id"));
				} else {
					mFollows.get(email).remove(vaktool.getInt("id"));
				}
				send(exchange, 200, new JSONObject().put("id", vaktool.getInt("id")).put("follow", follow ? "on" : "off"));
			} else {
				String to = first(params, "email", "");
				log("mail vaktool " + vaktool.getInt("id") + " to " + to);
				send(exchange, 200, new JSONObject().put("id", vaktool.getInt("id")).put("email", to));
			}
		} else if (parts.length == 3 && parts[1].equals("files")) {
			File file = new File(new File(mDataDir, "files"), parts[2]);
			if (!file.isFile()) {
				send(exchange, 404, error("Onbekend bestand"));
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			byte[] bytes = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		} else if (path.equals("/news")) {
			send(exchange, 200, new JSONObject().put("entities", news(exchange, params)));
		} else {
			send(exchange, 404, error("Onbekende url"));
		}
	}

	/** The account's email for good basic auth of an account with premium; else answers 401 or 403 and returns null. */
	private String authenticate(HttpExchange exchange) throws IOException, JSONException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String email = null;
		String password = null;
		if (header != null && header.startsWith("Basic ")) {
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			if (colon >= 0) {
				email = credentials.substring(0, colon);
				password = credentials.substring(colon + 1);
			}
		}
		JSONObject account = email == null ? null : mAccounts.get(email);
		if (account == null || !account.getString("password").equals(password)) {
			send(exchange, 401, error("Onjuist e-mailadres of wachtwoord"));
			return null;
		}
		if (!account.getBoolean("premium")) {
			send(exchange, 403, error("Geen premium abonnement"));
			return null;
		}
		return email;
	}

	private JSONArray practiceAreas() throws JSONException {
		JSONArray areas = mData.getJSONArray("practice_areas");
		JSONArray vaktools = mData.getJSONArray("vaktools");
		JSONArray result = new JSONArray();
		for (int i = 0; i < areas.length(); i++) {
			JSONObject area = areas.getJSONObject(i);
			int count = 0;
			for (int j = 0; j < vaktools.length(); j++) {
				if (vaktools.getJSONObject(j).getInt("practice_area") == area.getInt("id")) {
					count++;
				}
			}
			result.put(new JSONObject().put("id", area.getInt("id")).put("title", area.getString("title"))
					.put("tools", new JSONObject().put("numFound", count)));
		}
		return result;
	}

	/** One one-based page of the vaktools that match q and practice_area, most popular first for sort=popular. */
	private JSONArray vaktools(HttpExchange exchange, String email, Map<String, List<String>> params) throws JSONException {
		String q = first(params, "q", "").toLowerCase(Locale.ROOT);
		String area = first(params, "practice_area", "");
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray vaktools = mData.getJSONArray("vaktools");
		for (int i = 0; i < vaktools.length(); i++) {
			JSONObject v = vaktools.getJSONObject(i);
			boolean inArea = area.isEmpty() || String.valueOf(v.getInt("practice_area")).equals(area);
			boolean matches = q.isEmpty() || (v.getString("title") + "\n" + v.getString("listtext") + "\n" + v.getString("intro")).toLowerCase(Locale.ROOT).contains(q);
			if (inArea && matches) {
				found.add(v);
			}
		}
		if (first(params, "sort", "").equals("popular")) {
			Collections.sort(found, (a, b) -> b.optInt("popularity") - a.optInt("popularity"));
		}
		JSONArray page = new JSONArray();
		int from = (Math.max(1, number(first(params, "offset", "1"))) - 1) * VAKTOOLS_PAGE;
		for (int i = from; i < found.size() && i < from + VAKTOOLS_PAGE; i++) {
			JSONObject v = found.get(i);
			JSONObject file = null;
			if (!v.isNull("file")) {
				File f = new File(new File(mDataDir, "files"), v.getString("file"));
				file = new JSONObject().put("title", f.getName()).put("href", baseUrl(exchange) + "/files/" + f.getName())
						.put("filesizeMb", String.format(Locale.US, "%.2f", f.length() / 1048576.0));
			}
			page.put(new JSONObject().put("id", v.getInt("id")).put("title", v.getString("title"))
					.put("website", "http://app.example/vaktools/" + v.getInt("id")).put("listtext", v.getString("listtext"))
					.put("intro", v.getString("intro")).put("follow", mFollows.get(email).contains(v.getInt("id")) ? "on" : "off")
					.put("version", v.getString("version")).put("type", v.getString("type")).put("file", file == null ? JSONObject.NULL : file));
		}
		return page;
	}

	/** One zero-based page of the news of the given portals, newest first. */
	private JSONArray news(HttpExchange exchange, Map<String, List<String>> params) throws JSONException {
		TreeSet<Integer> portals = ids(params.get("portals[]"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray news = mData.getJSONArray("news");
		for (int i = 0; i < news.length(); i++) {
			if (portals.contains(news.getJSONObject(i).getInt("portal"))) {
				found.add(news.getJSONObject(i));
			}
		}
		Collections.sort(found, (a, b) -> b.optString("created").compareTo(a.optString("created")));
		JSONArray page = new JSONArray();
		int from = Math.max(0, number(first(params, "offset", "0"))) * NEWS_PAGE;
		for (int i = from; i < found.size() && i < from + NEWS_PAGE; i++) {
			JSONObject n = found.get(i);
			JSONArray itemPortals = new JSONArray().put(new JSONObject().put("href", baseUrl(exchange) + "/portals/" + n.getInt("portal")));
			page.put(new JSONObject().put("id", n.getInt("id")).put("website", "http://app.example/nieuws/" + n.getInt("id"))
					.put("title", n.getString("title")).put("intro", n.getString("intro")).put("text", n.getString("text"))
					.put("created", n.getString("created")).put("portals", itemPortals));
		}
		return page;
	}

	private JSONObject findVaktool(String id) throws JSONException {
		JSONArray vaktools = mData.getJSONArray("vaktools");
		for (int i = 0; i < vaktools.length(); i++) {
			if (String.valueOf(vaktools.getJSONObject(i).getInt("id")).equals(id)) {
				return vaktools.getJSONObject(i);
			}
		}
		return null;
	}

	private static String baseUrl(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + PREFIX;
	}

	private static TreeSet<Integer> ids(JSONArray array) throws JSONException {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (int i = 0; i < array.length(); i++) {
			ids.add(array.getInt(i));
		}
		return ids;
	}

	private static TreeSet<Integer> ids(List<String> values) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		if (values != null) {
			for (String value : values) {
				if (!value.isEmpty()) {
					ids.add(number(value));
				}
			}
		}
		return ids;
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, List<String>> parse(String form) throws IOException {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if (!params.containsKey(key)) {
					params.put(key, new ArrayList<String>());
				}
				params.get(key).add(value);
			}
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key, String otherwise) {
		List<String> values = params.get(key);
		return values == null || values.isEmpty() ? otherwise : values.get(0);
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		exchange.close();
	}
}
