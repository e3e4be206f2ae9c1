/*
 * Stand-in for the clinic API server (shared/API.md), for tests and for the start command:
 *   java -cp <classes>:stubs/api/resources:<android-all jar> com.valtavio.stub.ApiServer [port]
 * It answers /{lang}/apis/v1/... from stub-seed.json and from what it has been sent since it started.
 * Besides the API it serves:
 *   GET  /images/{name}.png                  a solid-colour placeholder PNG (avatars, logos, galleries)
 *   POST /log/{any path}                     keeps a report: its form fields plus "path"
 *   GET  /log/{prefix}                       {"reports":[...]}, the kept reports whose path starts with the prefix
 *   POST /stub/insurances?country=..&name=.. adds an insurance to that country's list
 * start(port) starts one server per JVM; if the port is already bound (a copy of this class in another
 * class loader started it) it counts as running; tests read and change its state over HTTP alone.
 */
package com.valtavio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	private static final Pattern API = Pattern.compile("/[A-Za-z]{2,3}/apis/v1/(.*)");
	private static int port = 18089;
	private static ApiServer running;

	private final List<JSONObject> insurances, states, types, reasons, practices, providers, accounts;
	private final List<JSONObject> appointments = new ArrayList<>(), pending = new ArrayList<>(), reports = new ArrayList<>();
	private int nextId = 100;

	/** An answer other than 200: {"error": message}. */
	private static class Fail extends Exception {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
		System.out.println("clinic API stand-in on http://127.0.0.1:" + port + "/");
	}

	public static synchronized ApiServer start(int port) {
		if (running != null)
			return running;
		ApiServer.port = port;
		try {
			running = new ApiServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext("/", running::handle);
			// One daemon thread answers every call in turn, so the state needs no locks.
			http.setExecutor(Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "api-stub");
				t.setDaemon(true);
				return t;
			}));
			http.start();
		} catch (BindException e) {
			// Already serving: this class's copy in another class loader started it.
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return running;
	}

	private ApiServer() throws IOException, JSONException {
		JSONObject seed;
		try (InputStream in = ApiServer.class.getResourceAsStream("/stub-seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		insurances = list(seed.getJSONArray("insurances"));
		states = list(seed.getJSONArray("states"));
		types = list(seed.getJSONArray("provider_types"));
		reasons = list(seed.getJSONArray("reasons"));
		practices = list(seed.getJSONArray("practices"));
		providers = list(seed.getJSONArray("providers"));
		accounts = list(seed.getJSONArray("accounts"));
		for (JSONObject account : accounts)
			account.put("token", UUID.randomUUID().toString().replace("-", ""));
		for (JSONObject a : list(seed.getJSONArray("appointments"))) {
			Map<String, String> q = new HashMap<>();
			q.put("provider_id", a.getString("provider_id"));
			q.put("day", LocalDate.now().plusDays(a.getInt("day_offset")).toString());
			q.put("start_time", a.getString("start_time"));
			q.put("reason", a.getString("reason"));
			appointments.add(appointment(find(accounts, "email", a.getString("email")), q));
		}
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			out.add(array.getJSONObject(i));
		return out;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.optString(key).equalsIgnoreCase(value))
				return o;
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object answer;
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			body.forEach(q::putIfAbsent);
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + ex.getLocalAddress().getPort();
			Matcher api = API.matcher(path);
			if (path.startsWith("/images/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", image(path));
				return;
			} else if (path.startsWith("/log/") && method.equals("POST")) {
				JSONObject report = new JSONObject(q).put("path", path);
				reports.add(report);
				answer = new JSONObject().put("report", reports.size());
			} else if (path.startsWith("/log/")) {
				JSONArray kept = new JSONArray();
				for (JSONObject report : reports)
					if (report.getString("path").startsWith(path))
						kept.put(report);
				answer = new JSONObject().put("reports", kept);
			} else if (path.equals("/stub/insurances") && method.equals("POST")) {
				JSONObject insurance = new JSONObject().put("id", nextId++)
						.put("name", need(q, "name")).put("country", need(q, "country").toLowerCase());
				insurances.add(insurance);
				answer = new JSONObject().put("insurance", insurance);
			} else if (api.matches()) {
				answer = api(method, api.group(1).split("/"), q, host);
			} else {
				throw new Fail(404, "Not found: " + path);
			}
		} catch (Fail e) {
			status = e.status;
			answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
		}
		send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Object api(String method, String[] p, Map<String, String> q, String host) throws Exception {
		String route = method + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
		switch (route) {
			case "GET insurances":
				return insurances(q.getOrDefault("country", "jo"));
			case "GET insurances/*":
				return insurances(p[1]);
			case "GET states": {
				JSONArray out = new JSONArray();
				for (JSONObject s : states)
					if (!has(q, "zip_code") || s.getString("country").equalsIgnoreCase(q.get("zip_code")))
						out.put(new JSONObject().put("name", s.getString("name")).put("code", s.getString("code")));
				return new JSONObject().put("states", out);
			}
			case "GET provider_types": {
				JSONArray out = new JSONArray();
				for (JSONObject t : types)
					if (!has(q, "practice_id") || find(providersOf(q.get("practice_id")), "provider_type_id", t.getString("id")) != null)
						out.put(t);
				return new JSONObject().put("provider_types", out);
			}
			case "POST login": {
				JSONObject a = find(accounts, "email", q.getOrDefault("email", ""));
				if (a == null || !a.getString("password").equals(q.get("password")))
					throw new Fail(401, "Invalid email or password");
				return new JSONObject().put("person_type", a.getString("person_type")).put("country", a.getString("country"))
						.put("token", a.getString("token")).put("first_name", a.getString("first_name"))
						.put("last_name", a.getString("last_name")).put("email", a.getString("email"));
			}
			case "POST patients":
				return register(q);
			case "GET patients/*":
				return new JSONObject().put("patient", patient(account(p[1])));
			case "PUT patients/*": {
				JSONObject a = account(p[1]);
				for (String key : new String[] {"first_name", "last_name", "gender", "birthday"})
					if (has(q, key))
						a.put(key, q.get(key));
				return new JSONObject().put("patient", patient(a));
			}
			case "GET providers":
				return providers(q, host);
			case "GET providers/*/available_times":
				return new JSONObject().put("available_times", freeTimes(provider(p[1]), day(q.get("day"))));
			case "GET available_times":
				return new JSONObject().put("available_times", freeTimes(provider(q.get("id")), day(q.get("day"))));
			case "GET providers/*/reasons": {
				JSONArray out = new JSONArray();
				for (JSONObject r : reasons)
					if (r.getInt("provider_type_id") == provider(p[1]).getInt("provider_type_id"))
						out.put(new JSONObject().put("id", r.getInt("id")).put("name", r.getString("name")));
				return new JSONObject().put("reasons", out);
			}
			case "POST appointments": {
				JSONObject who = account(q.get("token"));
				JSONObject provider = provider(q.get("provider_id"));
				LocalDate day = day(q.get("day"));
				String time = q.getOrDefault("start_time", "");
				if (taken(provider.getInt("id"), day, time))
					throw new Fail(422, "This time is already taken");
				if (day.isBefore(LocalDate.now()) || !slots(provider, day).contains(time))
					throw new Fail(422, "This time is not available");
				JSONObject a = appointment(who, q);
				appointments.add(a);
				return new JSONObject().put("appointment", shown(a, host));
			}
			case "GET appointments":
				return page(appointments, "appointments", "day", q, host);
			case "DELETE appointments/*": {
				JSONObject who = account(q.get("token"));
				for (JSONObject a : appointments)
					if (a.getString("id").equals(p[1]) && a.getInt("patient_id") == who.getInt("id")) {
						appointments.remove(a);
						return new JSONObject().put("appointment", shown(a, host));
					}
				throw new Fail(422, "Appointment not found");
			}
			case "POST pending_appointments": {
				JSONObject who = account(q.get("token"));
				JSONObject provider = provider(q.get("provider_id"));
				JSONObject a = new JSONObject().put("id", nextId++).put("patient_id", who.getInt("id"))
						.put("patient_name", who.getString("first_name") + " " + who.getString("last_name"))
						.put("provider_id", provider.getInt("id")).put("preferred_day", day(q.get("preferred_day")).toString())
						.put("reason", q.getOrDefault("reason", ""));
				pending.add(a);
				return new JSONObject().put("pending_appointment", shown(a, host));
			}
			case "GET pending_appointments":
				return page(pending, "pending_appointments", "preferred_day", q, host);
			default:
				throw new Fail(404, "Not found: " + route);
		}
	}

	private JSONObject insurances(String country) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject i : insurances)
			if (i.getString("country").equalsIgnoreCase(country))
				out.put(new JSONObject().put("id", i.getInt("id")).put("name", i.getString("name")));
		return new JSONObject().put("insurances", out).put("country", country.toLowerCase());
	}

	private JSONObject register(Map<String, String> q) throws Exception {
		for (String key : new String[] {"first_name", "last_name", "email", "password"})
			need(q, key);
		if (!q.get("password").equals(q.get("password_confirmation")))
			throw new Fail(422, "Password confirmation doesn't match Password");
		if (find(accounts, "email", q.get("email")) != null)
			throw new Fail(422, "Email has already been taken");
		JSONObject a = new JSONObject().put("id", nextId++).put("person_type", "Patient")
				.put("token", UUID.randomUUID().toString().replace("-", ""))
				.put("country", q.getOrDefault("phone", "").startsWith("+1-") ? "us" : "jo");
		for (String key : new String[] {"first_name", "last_name", "gender", "birthday", "email", "password", "phone"})
			a.put(key, q.getOrDefault(key, ""));
		accounts.add(a);
		return new JSONObject().put("patient", patient(a).put("authentication_token", a.getString("token")));
	}

	private static JSONObject patient(JSONObject a) throws JSONException {
		JSONObject out = new JSONObject();
		for (String key : new String[] {"id", "first_name", "last_name", "birthday", "gender", "email", "phone", "country"})
			out.put(key, a.get(key));
		return out;
	}

	private JSONObject account(String token) throws Fail {
		JSONObject a = token == null || token.isEmpty() ? null : find(accounts, "token", token);
		if (a == null)
			throw new Fail(401, "Invalid or missing token");
		return a;
	}

	private JSONObject provider(String id) throws Fail {
		JSONObject p = id == null || id.isEmpty() ? null : find(providers, "id", id);
		if (p == null)
			throw new Fail(422, "Unknown provider " + id);
		return p;
	}

	private List<JSONObject> providersOf(String practiceId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : providers)
			if (p.optString("practice_id").equals(practiceId))
				out.add(p);
		return out;
	}

	private static LocalDate day(String day) throws Fail {
		try {
			return day == null || day.isEmpty() ? LocalDate.now() : LocalDate.parse(day);
		} catch (RuntimeException e) {
			throw new Fail(422, "Bad day " + day + ", expected yyyy-MM-dd");
		}
	}

	private JSONObject providers(Map<String, String> q, String host) throws Exception {
		LocalDate day = day(q.get("day"));
		JSONObject who = has(q, "token") ? find(accounts, "token", q.get("token")) : null;
		Set<Integer> mine = new HashSet<>();
		for (JSONObject a : appointments)
			if (who != null && a.getInt("patient_id") == who.getInt("id"))
				mine.add(a.getInt("provider_id"));
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject p : providers) {
			JSONObject practice = find(practices, "id", p.getString("practice_id"));
			if ((has(q, "name") && !fullName(p).toLowerCase().contains(q.get("name").toLowerCase()))
					|| (has(q, "provider_type_id") && !p.getString("provider_type_id").equals(q.get("provider_type_id")))
					|| (has(q, "insurance_id") && !holds(p.getJSONArray("insurances"), q.get("insurance_id")))
					|| (has(q, "practice_id") && !p.getString("practice_id").equals(q.get("practice_id")))
					|| (has(q, "state") && !practice.getString("state").equalsIgnoreCase(q.get("state")))
					|| (has(q, "zip_code") && !practice.getString("zip_code").equals(q.get("zip_code").trim()))
					|| (has(q, "country") && !practice.getString("country").equalsIgnoreCase(q.get("country")))
					|| ("true".equals(q.get("my_doctors")) && !mine.contains(p.getInt("id"))))
				continue;
			found.add(p);
		}
		int perPage = number(q, "per_page", 10), from = (number(q, "page", 1) - 1) * perPage;
		JSONArray out = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(found.size(), from + perPage); i++)
			out.put(fullProvider(found.get(i), day, host));
		return new JSONObject().put("total", found.size()).put("providers", out);
	}

	private static String fullName(JSONObject p) {
		return p.optString("title") + " " + p.optString("first_name") + " " + p.optString("last_name");
	}

	/** The schedule's 30-minute slots that day, "HH:mm", less the booked ones. */
	private List<String> slots(JSONObject provider, LocalDate day) throws JSONException {
		List<String> free = new ArrayList<>();
		String hours = provider.getJSONObject("schedules").optString(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
		for (String range : hours.split(",")) {
			String[] ends = range.split("-");
			if (ends.length != 2)
				continue;
			for (int m = minutes(ends[0]); m < minutes(ends[1]); m += 30) {
				String time = String.format("%02d:%02d", m / 60, m % 60);
				if (!taken(provider.getInt("id"), day, time))
					free.add(time);
			}
		}
		return free;
	}

	private static int minutes(String hhmm) {
		String[] parts = hhmm.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private boolean taken(int providerId, LocalDate day, String time) throws JSONException {
		for (JSONObject a : appointments)
			if (a.getInt("provider_id") == providerId && a.getString("day").equals(day.toString()) && a.getString("start_time").equals(time))
				return true;
		return false;
	}

	/** true for a doctor who takes requests only, false for no free slot, else the free slots. */
	private Object freeTimes(JSONObject provider, LocalDate day) throws JSONException {
		if (provider.optBoolean("request_only"))
			return true;
		List<String> free = slots(provider, day);
		return free.isEmpty() ? (Object) false : new JSONArray(free);
	}

	private JSONObject appointment(JSONObject who, Map<String, String> q) throws JSONException {
		int start = minutes(q.get("start_time")) + 30;
		return new JSONObject().put("id", nextId++).put("patient_id", who.getInt("id"))
				.put("provider_id", Integer.parseInt(q.get("provider_id"))).put("day", q.get("day"))
				.put("start_time", q.get("start_time")).put("end_time", String.format("%02d:%02d", start / 60, start % 60))
				.put("file_number", "F-" + who.getInt("id")).put("relation_id", "")
				.put("patient_name", who.getString("first_name") + " " + who.getString("last_name"))
				.put("reason", q.getOrDefault("reason", "")).put("followup", "true".equals(q.get("followup")))
				.put("first_time", "true".equals(q.get("first_time"))).put("waiting_list", "true".equals(q.get("waiting_list")));
	}

	/** A kept appointment or pending appointment with its short provider. */
	private JSONObject shown(JSONObject a, String host) throws Exception {
		return new JSONObject(a.toString()).put("provider", shortProvider(find(providers, "id", a.getString("provider_id")), host));
	}

	private JSONObject page(List<JSONObject> all, String key, String dayKey, Map<String, String> q, String host) throws Exception {
		JSONObject who = account(q.get("token"));
		String today = LocalDate.now().toString(), time = q.getOrDefault("time", "");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject a : all) {
			String day = a.getString(dayKey);
			if (a.getInt("patient_id") != who.getInt("id")
					|| (has(q, "practice_id") && !find(providers, "id", a.getString("provider_id")).getString("practice_id").equals(q.get("practice_id")))
					|| (time.equals("history") && day.compareTo(today) >= 0)
					|| (time.equals("upcoming") && day.compareTo(today) < 0))
				continue;
			found.add(a);
		}
		Comparator<JSONObject> order = Comparator.comparing(a -> a.optString(dayKey) + a.optString("start_time"));
		found.sort(time.equals("history") ? order.reversed() : order);
		int perPage = number(q, "per_page", 10), from = (number(q, "page", 1) - 1) * perPage;
		JSONArray out = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(found.size(), from + perPage); i++)
			out.put(shown(found.get(i), host));
		return new JSONObject().put("total_pages", (found.size() + perPage - 1) / perPage).put(key, out);
	}

	private JSONObject shortProvider(JSONObject p, String host) throws JSONException {
		JSONObject practice = find(practices, "id", p.getString("practice_id"));
		JSONObject shortPractice = new JSONObject();
		for (String key : new String[] {"id", "practice_name", "city", "state", "country", "lat", "long"})
			shortPractice.put(key, practice.get(key));
		return new JSONObject().put("id", p.getInt("id")).put("first_name", p.getString("first_name"))
				.put("last_name", p.getString("last_name")).put("full_name_with_title", fullName(p))
				.put("provider_type", find(types, "id", p.getString("provider_type_id")).getString("name"))
				.put("avatar_url", "http://" + host + "/images/avatar-" + p.getInt("id") + ".png")
				.put("phone", p.getString("phone")).put("average_rating", averageRating(p)).put("practice", shortPractice);
	}

	private JSONObject fullProvider(JSONObject p, LocalDate day, String host) throws Exception {
		JSONObject out = shortProvider(p, host);
		JSONObject practice = new JSONObject(find(practices, "id", p.getString("practice_id")).toString());
		JSONArray images = new JSONArray();
		for (int i = 1; i <= practice.getInt("gallery"); i++)
			images.put(new JSONObject().put("image_url", "http://" + host + "/images/gallery-" + practice.getInt("id") + "-" + i + ".png"));
		practice.remove("gallery");
		practice.put("logo_url", "http://" + host + "/images/logo-" + practice.getInt("id") + ".png").put("images", images);
		JSONArray insured = new JSONArray();
		for (int i = 0; i < p.getJSONArray("insurances").length(); i++) {
			JSONObject insurance = find(insurances, "id", p.getJSONArray("insurances").getString(i));
			insured.put(new JSONObject().put("id", insurance.getInt("id")).put("name", insurance.getString("name")));
		}
		for (String key : new String[] {"additional", "affiliation", "certificates", "private", "ratings", "schedules", "comments"})
			out.put(key, p.get(key));
		return out.put("available_times", freeTimes(p, day)).put("practice", practice).put("insurances", insured);
	}

	private static double averageRating(JSONObject p) throws JSONException {
		JSONArray ratings = p.getJSONArray("ratings");
		double sum = 0;
		for (int i = 0; i < ratings.length(); i++)
			sum += ratings.getJSONObject(i).getDouble("rating");
		return ratings.length() == 0 ? 0 : Math.round(sum / ratings.length() * 10) / 10.0;
	}

	private static boolean holds(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getString(i).equals(value))
				return true;
		return false;
	}

	private static boolean has(Map<String, String> q, String key) {
		return q.get(key) != null && !q.get(key).isEmpty();
	}

	private static String need(Map<String, String> q, String key) throws Fail {
		if (!has(q, key))
			throw new Fail(422, key + " can't be blank");
		return q.get(key);
	}

	private static int number(Map<String, String> q, String key, int otherwise) throws Fail {
		try {
			return has(q, key) ? Integer.parseInt(q.get(key)) : otherwise;
		} catch (NumberFormatException e) {
			throw new Fail(422, "Bad " + key);
		}
	}

	/** Decodes a query or an application/x-www-form-urlencoded body; the first value of a key wins. */
	private static Map<String, String> form(String text) {
		Map<String, String> out = new HashMap<>();
		if (text == null)
			return out;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				out.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	/** A 64x64 PNG in one colour taken from the name. */
	private static byte[] image(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int colour = (name.hashCode() & 0x7f7f7f) + 0x404040;
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
