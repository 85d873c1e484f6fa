// Local replacement of the vendor's API for this app (/api_wl/web/saabv2/...), of its messaging API
// (/messaging/api/web/...) and of Uber's two estimate calls (/v1/estimates/price|time).
// Not the real server: it answers on 127.0.0.1 from seed.json (see Seed) and keeps its state in memory.
// Every answer is HTTP 200 with a JSON body, errors included, because the app reads bodies only.
//
// Offer redeemability for a user (also the outlets' top_offer_redeemability, the highest of its offers):
//   "0" locked: not entitled (product offer without a purchase of one of its skus, member offer without an
//       active membership) or before valid_from
//   "1" used up: times_redeemed >= quantity_display in the period (calendar month for reusable offers,
//       the whole validity for the others)
//   "2" redeemable: a reusable offer, or an offer of a purchased product
//   "3" redeemable member offer: a one-time offer without product sku, open to active members
// Expired offers are left out of lists and detail and refused by /redemptions.
// /outlets redeemability filter: redeemable_reusable = an offer in state 2 or 3, or a reusable offer the user is
// entitled to; reusable = a reusable offer; not_redeemable = top state "0"; all (or none) = no filter.
// lat/lng "0","0" (the app's unknown position) count as no position: distance 0, sort by merchant name.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {

	public static final String API = "/api_wl/web/saabv2/";
	public static final String MSG = "/messaging/api/web/";
	public static final ZoneId ZONE = ZoneId.of("Asia/Dubai");
	static final DateTimeFormatter DATE_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	private static final Gson OUT = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static class User {
		public String id, email, password, passwordHash, firstname = "", lastname = "", mobilePhone = "",
				countryOfResidence = "", defaultCurrency, doNotEmail = "0", thirdDoNotEmail = "0",
				memberType = "member", membershipExpirationDate = "", deviceInstallToken;
		public int usingTrial;
	}

	public static class Redemption {
		public int id, offerId, outletId, merchantId;
		public String userId, transactionId, redemptionCode;
		// in the base currency
		public double savings;
		public Instant date;
		public Double lat, lng;
	}

	public static class Purchase {
		public int id;
		public String userId, sku;
		public Instant date;
	}

	public static class DeviceToken {
		public String customerId, email, token, type, country, location, language;
	}

	public static class AlToken {
		public String token, userId;
		public Instant created;
	}

	public final Seed seed;
	public final List<User> users = new CopyOnWriteArrayList<>();
	// session token -> user id
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	public final List<Redemption> redemptions = new CopyOnWriteArrayList<>();
	public final List<Purchase> purchases = new CopyOnWriteArrayList<>();
	public final List<DeviceToken> deviceTokens = new CopyOnWriteArrayList<>();
	// customer id -> ids of the in-app messages seen
	public final Map<String, Set<Integer>> seenMessages = new ConcurrentHashMap<>();
	public final List<AlToken> altokens = new CopyOnWriteArrayList<>();
	// for tests: while down, each request is counted in refused and its connection closed unanswered (a network failure)
	public volatile boolean down;
	public volatile int refused;
	private final HttpServer http;
	private int nextUserId = 1001;

	public static void main(String[] args) {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("API replacement serving on " + server.url());
	}

	public static ApiServer start(int port) {
		try {
			Seed seed = Seed.read(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json")));
			return new ApiServer(seed, port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ApiServer(Seed seed, int port) throws IOException {
		this.seed = seed;
		for (User u : seed.users) {
			u.passwordHash = hash(u.password);
			u.password = null;
			nextUserId = Math.max(nextUserId, Integer.parseInt(u.id) + 1);
			users.add(u);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		// the app sends several requests at once: each connection is read and answered on its own thread
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	// Stands for the web checkout, which this server does not serve: the user buys the product of this sku.
	public synchronized Purchase recordPurchase(String userId, String sku) {
		if (user(userId) == null || seed.product(sku) == null)
			throw new IllegalArgumentException("unknown user or sku: " + userId + ", " + sku);
		Purchase p = new Purchase();
		p.id = purchases.size() + 1;
		p.userId = userId;
		p.sku = sku;
		p.date = Instant.now();
		purchases.add(p);
		return p;
	}

	// ---- HTTP

	static class Req {
		final String method;
		final List<String> path = new ArrayList<>();
		final Map<String, List<String>> params = new LinkedHashMap<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			for (String s : ex.getRequestURI().getRawPath().split("/"))
				if (!s.isEmpty())
					path.add(decode(s));
			parse(ex.getRequestURI().getRawQuery());
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}

		private void parse(String text) {
			if (text == null)
				return;
			for (String pair : text.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
				params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		String get(String name) {
			List<String> v = params.get(name);
			return v == null ? null : v.get(0).trim();
		}

		String get(String name, String fallback) {
			String v = get(name);
			return v == null || v.isEmpty() ? fallback : v;
		}

		List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? new ArrayList<>() : v;
		}
	}

	// lenient percent-decoding: a '%' that starts no escape stays as it is
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); ) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
			} else if (c == '+') {
				out.write(' ');
				i++;
			} else {
				int cp = s.codePointAt(i);
				out.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (down) {
			refused++;
			ex.close();
			return;
		}
		JsonElement answer;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				answer = route(r);
			}
		} catch (Exception e) {
			answer = error(500, String.valueOf(e));
		}
		byte[] body = OUT.toJson(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private JsonElement route(Req r) {
		String path = "/" + String.join("/", r.path) + "/";
		if (path.startsWith(API))
			return api(r, r.path.subList(3, r.path.size()));
		if (path.startsWith(MSG) && r.path.size() == 4)
			return messaging(r, r.path.get(3));
		if (path.equals("/v1/estimates/price/"))
			return uberPrice(r);
		if (path.equals("/v1/estimates/time/"))
			return uberTime(r);
		return error(404, "not found");
	}

	private JsonElement api(Req r, List<String> s) {
		String id = s.size() > 1 ? s.get(1) : null;
		List<String> key = new ArrayList<>(s);
		if (id != null)
			key.set(1, "{id}");
		switch (r.method + " " + String.join("/", key)) {
		case "POST validates":
			return obj("result", "00"); // licence check: keys are always refused
		case "GET locations":
			return locations(r);
		case "GET currencies":
			return currencies(r);
		case "GET country":
			return countries(r);
		case "GET cuisines":
			return lookups(seed.cuisines, r);
		case "GET malls":
			return lookups(seed.malls.get(r.get("location_id", "")), r);
		case "GET hotels":
			return lookups(seed.hotels.get(r.get("location_id", "")), r);
		case "GET neighborhoods":
			return lookups(seed.neighborhoods.get(r.get("location_id", "")), r);
		case "GET merchantnames":
			return merchantNames(r);
		case "POST users":
			return signup(r);
		case "POST sessions":
			return login(r);
		case "POST passwords":
			return passwords(r);
		case "GET users/{id}":
			return profile(r, id);
		case "PUT users/{id}":
			return updateProfile(r, id);
		case "POST users/{id}/magento_autologin_token":
			return magentoToken(r, id);
		case "GET users/{id}/redemptions":
			return history(r, id);
		case "GET users/{id}/savings":
			return savings(r, id);
		case "GET users/{id}/purchases":
			return purchaseList(r, id);
		case "GET outlets":
			return outlets(r);
		case "GET merchants":
			return productMerchants(r);
		case "GET merchants/{id}":
			return merchant(r, id);
		case "POST redemptions":
			return redeem(r);
		case "GET products":
			return products(r);
		}
		return error(404, "not found");
	}

	// ---- JSON helpers

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], json(kv[i + 1]));
		return o;
	}

	static JsonElement json(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v)
				a.add(json(x));
			return a;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	static JsonObject error(int code, String message) {
		return obj("code", code, "message", message);
	}

	static JsonObject results(List<?> items) {
		return obj("results", items);
	}

	static JsonObject expired() {
		return obj("status", "error", "status_code", 403, "message", "Your session has expired, please log in again",
				"results", new JsonArray());
	}

	static String tr(String en, String ar, String language) {
		return "ar".equals(language) && ar != null ? ar : en;
	}

	static Integer toInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	static Double toDouble(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static <T> List<T> page(List<T> list, Req r) {
		int offset = Math.max(0, toIntOr(r.get("offset"), 0));
		int limit = toIntOr(r.get("limit"), Integer.MAX_VALUE);
		if (offset >= list.size() || limit <= 0)
			return new ArrayList<>();
		return new ArrayList<>(list.subList(offset, (int) Math.min(list.size(), (long) offset + limit)));
	}

	static int toIntOr(String s, int fallback) {
		Integer i = toInt(s);
		return i == null ? fallback : i;
	}

	static String hash(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(("saab:" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d)
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String token(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static Instant instant(String zDate) {
		return OffsetDateTime.parse(zDate, DATE_Z).toInstant();
	}

	static String zDate(Instant i) {
		return DATE_Z.format(i.atZone(ZONE));
	}

	// metres between two points (haversine)
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	// ---- reference data

	private JsonElement locations(Req r) {
		List<JsonObject> list = new ArrayList<>();
		for (Seed.Location l : seed.locations)
			list.add(obj("id", l.id, "name", tr(l.name, l.nameAr, r.get("language")), "active", l.active, "lat", l.lat,
					"lng", l.lng, "language", l.language, "currency", l.currency));
		return results(list);
	}

	private JsonElement currencies(Req r) {
		List<JsonObject> list = new ArrayList<>();
		for (Seed.Currency c : seed.currencies)
			list.add(obj("id", c.id, "name", c.name, "translated_currency", tr(c.translated, c.translatedAr,
					r.get("language"))));
		return results(list);
	}

	private JsonElement countries(Req r) {
		boolean travel = "true".equals(r.get("istravel"));
		List<JsonObject> list = new ArrayList<>();
		for (Seed.Country c : seed.countries)
			if (!travel || c.travel && c.region != null) {
				JsonObject o = obj("id", c.id, "name", tr(c.name, c.nameAr, r.get("language")), "shortname", c.shortname);
				if (travel)
					o.addProperty("region", c.region);
				list.add(o);
			}
		return results(list);
	}

	private JsonElement lookups(List<Seed.Lookup> lookups, Req r) {
		List<JsonObject> list = new ArrayList<>();
		if (lookups != null)
			for (Seed.Lookup l : lookups)
				list.add(obj("name", tr(l.name, l.nameAr, r.get("language")), "value", l.value));
		return results(list);
	}

	private JsonElement merchantNames(Req r) {
		if (sessionUser(r) == null)
			return expired();
		List<JsonObject> list = new ArrayList<>();
		for (String id : r.get("merchant_ids", "").split(",")) {
			Seed.Merchant m = seed.merchant(toInt(id));
			if (m != null)
				list.add(obj("id", m.id, "name", tr(m.name, m.nameAr, r.get("language")), "cuisine", cuisine(m, r.get("language"))));
		}
		return results(list);
	}

	private String cuisine(Seed.Merchant m, String language) {
		List<String> names = new ArrayList<>();
		for (String value : m.cuisines)
			for (Seed.Lookup l : seed.cuisines)
				if (l.value.equals(value))
					names.add(tr(l.name, l.nameAr, language));
		return String.join(", ", names);
	}

	// ---- account

	User user(String id) {
		for (User u : users)
			if (u.id.equals(id))
				return u;
		return null;
	}

	private User userByEmail(String email) {
		for (User u : users)
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private User sessionUser(Req r) {
		String t = r.get("session_token");
		return t == null ? null : user(sessions.get(t));
	}

	// the session's user when it owns the path's user id, else null
	private User owner(Req r, String id) {
		User u = sessionUser(r);
		return u != null && u.id.equals(id) ? u : null;
	}

	private boolean memberActive(User u, Instant now) {
		try {
			return LocalDateTime.parse(u.membershipExpirationDate, DATE_TIME).atZone(ZONE).toInstant().isAfter(now);
		} catch (Exception e) {
			return false;
		}
	}

	private JsonElement signup(Req r) {
		String email = r.get("email", ""), password = r.get("password", "");
		String country = r.get("country_of_residence", "");
		List<String> errors = new ArrayList<>();
		if (empty(r.get("firstname")) || empty(r.get("lastname")) || email.isEmpty() || password.isEmpty())
			errors.add("Please fill in all required fields");
		else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			errors.add("Please enter a valid email address");
		else if (userByEmail(email) != null)
			errors.add("An account with this email already exists");
		if (!password.isEmpty() && password.length() < 6)
			errors.add("The password must be at least 6 characters long");
		if (!password.equals(r.get("confirm_password", "")))
			errors.add("The passwords do not match");
		if (!"1".equals(r.get("terms_acceptance")))
			errors.add("Please accept the terms of use");
		if (!country.isEmpty() && seed.country(country) == null)
			errors.add("Unknown country of residence");
		if (!errors.isEmpty())
			return obj("errors", errors);
		User u = new User();
		u.id = String.valueOf(nextUserId++);
		u.email = email;
		u.passwordHash = hash(password);
		u.firstname = r.get("firstname");
		u.lastname = r.get("lastname");
		u.mobilePhone = r.get("mobile_phone", "");
		u.countryOfResidence = country.toUpperCase(Locale.ROOT);
		u.defaultCurrency = seed.defaultCurrency;
		u.doNotEmail = "1".equals(r.get("do_not_email")) ? "1" : "0";
		u.thirdDoNotEmail = "1".equals(r.get("third_do_not_email")) ? "1" : "0";
		u.membershipExpirationDate = DATE_TIME.format(LocalDateTime.now(ZONE).plusDays(seed.membershipDays)
				.truncatedTo(ChronoUnit.SECONDS));
		users.add(u);
		return loggedIn(u, r, true);
	}

	private JsonObject loggedIn(User u, Req r, boolean newUser) {
		String session = token(16);
		sessions.put(session, u.id);
		u.deviceInstallToken = r.get("device_install_token", token(8));
		return obj("user_id", u.id, "member_type", u.memberType, "currency", u.defaultCurrency, "session_token", session,
				"new_user", newUser, "device_install_token", u.deviceInstallToken);
	}

	private JsonElement login(Req r) {
		if (empty(r.get("email")) || empty(r.get("password")))
			return error(400, "Please enter your email and password");
		User u = userByEmail(r.get("email"));
		if (u == null || !u.passwordHash.equals(hash(r.get("password"))))
			return error(401, "The email or password is incorrect");
		return loggedIn(u, r, false);
	}

	private JsonElement passwords(Req r) {
		User u = userByEmail(r.get("email", ""));
		if (u == null)
			return error(404, "No account was found for this email address");
		return obj("success", true, "message", "A password reminder has been sent to " + u.email);
	}

	private JsonObject profileJson(User u) {
		return obj("user_id", u.id, "email", u.email, "do_not_email", u.doNotEmail, "third_do_not_email",
				u.thirdDoNotEmail, "mobile_phone", u.mobilePhone, "country_of_residence", u.countryOfResidence,
				"firstname", u.firstname, "lastname", u.lastname, "default_currency", u.defaultCurrency,
				"member_type", u.memberType, "membership_expiration_date", u.membershipExpirationDate,
				"using_trial", u.usingTrial);
	}

	private JsonElement profile(Req r, String id) {
		User u = owner(r, id);
		return u == null ? expired() : profileJson(u);
	}

	private JsonElement updateProfile(Req r, String id) {
		User u = owner(r, id);
		if (u == null)
			return expired();
		String currency = r.get("default_currency"), country = r.get("country_of_residence");
		if (currency != null && seed.currency(currency) == null)
			return error(400, "Unknown currency");
		if (!empty(country) && seed.country(country) == null)
			return error(400, "Unknown country of residence");
		if (currency != null)
			u.defaultCurrency = seed.currency(currency).id;
		if (country != null)
			u.countryOfResidence = country.toUpperCase(Locale.ROOT);
		if (r.get("mobile_phone") != null)
			u.mobilePhone = r.get("mobile_phone");
		if (r.get("do_not_email") != null)
			u.doNotEmail = "1".equals(r.get("do_not_email")) ? "1" : "0";
		return profileJson(u);
	}

	private JsonElement magentoToken(Req r, String id) {
		User u = owner(r, id);
		if (u == null)
			return expired();
		AlToken t = new AlToken();
		t.token = token(16);
		t.userId = u.id;
		t.created = Instant.now();
		altokens.add(t);
		return obj("altoken", t.token);
	}

	// ---- offers

	private double rate(String currency) {
		Seed.Currency c = seed.currency(currency);
		return c == null ? 1 : c.rate;
	}

	private boolean expired(Seed.Offer o, Instant now) {
		return now.isAfter(instant(o.expirationDate));
	}

	private boolean purchased(Seed.Offer o, User u) {
		for (Purchase p : purchases)
			if (p.userId.equals(u.id) && o.productSkus.contains(p.sku))
				return true;
		return false;
	}

	private boolean entitled(Seed.Offer o, User u, Instant now) {
		return o.productSkus.isEmpty() ? memberActive(u, now) : purchased(o, u);
	}

	private int timesRedeemed(Seed.Offer o, User u, Instant now) {
		Instant from = o.reusable ? now.atZone(ZONE).toLocalDate().withDayOfMonth(1).atStartOfDay(ZONE).toInstant()
				: Instant.EPOCH;
		int n = 0;
		for (Redemption d : redemptions)
			if (d.userId.equals(u.id) && d.offerId == o.id && !d.date.isBefore(from))
				n++;
		return n;
	}

	String redeemability(Seed.Offer o, User u, Instant now) {
		if (!entitled(o, u, now) || now.isBefore(instant(o.validFrom)))
			return "0";
		if (timesRedeemed(o, u, now) >= o.quantity)
			return "1";
		return o.reusable || !o.productSkus.isEmpty() ? "2" : "3";
	}

	// the offers that are valid at this outlet and not expired
	private List<Seed.Offer> offersAt(Seed.Outlet ol, Instant now) {
		List<Seed.Offer> list = new ArrayList<>();
		for (Seed.Offer o : seed.offers)
			if (o.merchantId == ol.merchantId && (o.outletIds.isEmpty() || o.outletIds.contains(ol.id)) && !expired(o, now))
				list.add(o);
		return list;
	}

	// the device position, or null when unknown (missing, unparsable or the app's "0")
	private static Double position(Req r, String name) {
		Double lat = toDouble(r.get("lat")), lng = toDouble(r.get("lng"));
		if (lat == null || lng == null || lat == 0 && lng == 0)
			return null;
		return name.equals("lat") ? lat : lng;
	}

	private static long distance(Req r, Seed.Outlet ol) {
		Double lat = position(r, "lat"), lng = position(r, "lng");
		return lat == null ? 0 : Math.round(metres(lat, lng, ol.lat, ol.lng));
	}

	private JsonObject merchantJson(Seed.Merchant m, String language) {
		return obj("id", m.id, "name", tr(m.name, m.nameAr, language), "description", m.description, "cuisine",
				cuisine(m, language), "category", m.category, "digital_section", m.digitalSection, "logo_url", m.logoUrl,
				"logo_small_url", m.logoSmallUrl, "photo_url", m.photoUrl);
	}

	private JsonObject outletJson(Seed.Outlet ol, Req r) {
		Seed.Merchant m = seed.merchant(ol.merchantId);
		String language = r.get("language");
		return obj("id", ol.id, "name", ol.name, "merchant_name", tr(m.name, m.nameAr, language), "human_location",
				ol.humanLocation, "neighborhood", seed.lookupName(seed.neighborhoods, ol.locationId, ol.neighborhood, language),
				"hotel", seed.lookupName(seed.hotels, ol.locationId, ol.hotel, language), "mall",
				seed.lookupName(seed.malls, ol.locationId, ol.mall, language), "lat", ol.lat, "lng", ol.lng, "distance",
				distance(r, ol), "telephone", ol.telephone, "email", ol.email, "location_id", ol.locationId,
				"billing_country", ol.billingCountry);
	}

	private static List<String> categories(Req r) {
		List<String> list = new ArrayList<>();
		for (String c : r.all("category[]")) {
			if (c.trim().equalsIgnoreCase("All"))
				return null;
			if (!c.trim().isEmpty())
				list.add(c.trim());
		}
		return list.isEmpty() ? null : list; // an empty category[] (nothing picked) does not filter
	}

	private static boolean hasCategory(Seed.Merchant m, List<String> wanted) {
		for (String c : m.category.split(","))
			for (String w : wanted)
				if (c.trim().equalsIgnoreCase(w))
					return true;
		return false;
	}

	private static boolean contains(String text, String query) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(query);
	}

	private static boolean filter(String wanted, String value) {
		return empty(wanted) || wanted.equalsIgnoreCase(value);
	}

	private JsonElement outlets(Req r) {
		User u = sessionUser(r);
		if (u == null)
			return expired();
		Instant now = Instant.now();
		Integer locationId = toInt(r.get("location_id")), outletId = toInt(r.get("outlet_id"));
		String country = r.get("billing_country"), query = r.get("query"), type = r.get("filter_by_type");
		String redeemability = r.get("redeemability", "all");
		List<String> categories = categories(r);
		Double radius = toDouble(r.get("radius")), lat = position(r, "lat");
		if (query != null)
			query = query.toLowerCase(Locale.ROOT);
		List<Seed.Outlet> found = new ArrayList<>();
		Map<Seed.Outlet, String> top = new LinkedHashMap<>();
		for (Seed.Outlet ol : seed.outlets) {
			Seed.Merchant m = seed.merchant(ol.merchantId);
			// travel outlets belong to no location: a request bounded by a radius (the map's) finds them there
			if (outletId != null && ol.id != outletId
					|| locationId != null && !locationId.equals(ol.locationId) && !(ol.locationId == null && radius != null)
					|| !empty(country) && !country.equalsIgnoreCase(ol.billingCountry)
					|| categories != null && !hasCategory(m, categories)
					|| "true".equals(r.get("iswlcompany")) && !m.iswlcompany
					|| !empty(query) && !(contains(m.name, query) || contains(m.nameAr, query) || contains(ol.name, query))
					|| !empty(r.get("cuisine")) && !m.cuisines.contains(r.get("cuisine"))
					|| !filter(r.get("mall"), ol.mall) || !filter(r.get("hotel"), ol.hotel)
					|| !filter(r.get("neighborhood"), ol.neighborhood)
					|| radius != null && lat != null && distance(r, ol) > radius)
				continue;
			String best = "0";
			boolean redeemableOrReusable = false, reusable = false, ofType = empty(type);
			for (Seed.Offer o : offersAt(ol, now)) {
				String state = redeemability(o, u, now);
				if (state.compareTo(best) > 0)
					best = state;
				redeemableOrReusable |= state.equals("2") || state.equals("3") || o.reusable && !state.equals("0");
				reusable |= o.reusable;
				ofType |= o.type.equals(type);
			}
			boolean keep;
			switch (redeemability) {
			case "redeemable_reusable":
				keep = redeemableOrReusable;
				break;
			case "reusable":
				keep = reusable;
				break;
			case "not_redeemable":
				keep = best.equals("0");
				break;
			default:
				keep = true;
			}
			if (keep && ofType) {
				found.add(ol);
				top.put(ol, best);
			}
		}
		Comparator<Seed.Outlet> alpha = Comparator.comparing((Seed.Outlet ol) ->
				seed.merchant(ol.merchantId).name.toLowerCase(Locale.ROOT)).thenComparing(ol -> ol.name).thenComparing(ol -> ol.id);
		if (!"alpha".equals(r.get("sort")) && lat != null)
			found.sort(Comparator.comparingLong((Seed.Outlet ol) -> distance(r, ol)).thenComparing(alpha));
		else
			found.sort(alpha);
		List<JsonObject> list = new ArrayList<>();
		for (Seed.Outlet ol : page(found, r)) {
			JsonObject o = outletJson(ol, r);
			String topType = "";
			boolean isPurchased = false;
			for (Seed.Offer offer : offersAt(ol, now)) {
				if (topType.isEmpty() && redeemability(offer, u, now).equals(top.get(ol)))
					topType = offer.type;
				isPurchased |= purchased(offer, u);
			}
			o.addProperty("top_offer_redeemability", top.get(ol));
			o.addProperty("top_offer_type", topType);
			o.addProperty("is_purchased", isPurchased);
			o.add("merchant", merchantJson(seed.merchant(ol.merchantId), r.get("language")));
			list.add(o);
		}
		return results(list);
	}

	private JsonObject offerJson(Seed.Offer o, User u, String currency, String language, Instant now) {
		Seed.Merchant m = seed.merchant(o.merchantId);
		List<String> productNames = new ArrayList<>();
		for (String sku : o.productSkus)
			if (seed.product(sku) != null)
				productNames.add(seed.product(sku).name);
		return obj("id", o.id, "name", o.name, "details", o.details, "savings_estimate",
				Math.round(o.savings * rate(currency)), "redeemability", redeemability(o, u, now), "type", o.type,
				"is_purchased", purchased(o, u), "reusable", o.reusable, "outlet_ids", o.outletIds, "quantity_display",
				o.quantity, "times_redeemed", timesRedeemed(o, u, now), "expiration_date",
				zDate(instant(o.expirationDate)), "valid_from_date", zDate(instant(o.validFrom)), "voucher_restrictions",
				o.voucherRestrictions, "merchant_name", tr(m.name, m.nameAr, language), "product_sku", o.productSkus,
				"product_name", productNames);
	}

	private JsonElement merchant(Req r, String id) {
		User u = sessionUser(r);
		if (u == null)
			return expired();
		Seed.Merchant m = seed.merchant(toInt(id));
		if (m == null)
			return error(404, "Merchant not found");
		Instant now = Instant.now();
		String language = r.get("language");
		List<Seed.Outlet> outlets = new ArrayList<>();
		for (Seed.Outlet ol : seed.outlets)
			if (ol.merchantId == m.id)
				outlets.add(ol);
		outlets.sort(Comparator.comparingLong((Seed.Outlet ol) -> distance(r, ol)).thenComparing(ol -> ol.id));
		List<JsonObject> outletList = new ArrayList<>(), offerList = new ArrayList<>();
		for (Seed.Outlet ol : outlets)
			outletList.add(outletJson(ol, r));
		for (Seed.Offer o : seed.offers)
			if (o.merchantId == m.id && !expired(o, now))
				offerList.add(offerJson(o, u, r.get("currency"), language, now));
		JsonObject answer = merchantJson(m, language);
		answer.addProperty("website", m.website);
		answer.addProperty("pdf_url", m.pdfUrl);
		answer.add("hero_urls", json(m.heroUrls));
		answer.add("outlets", json(outletList));
		answer.add("offers", json(offerList));
		answer.add("customer", obj("member_type", u.memberType, "membership_expiration_date",
				u.membershipExpirationDate, "using_trial", u.usingTrial));
		return answer;
	}

	private JsonElement productMerchants(Req r) {
		if (sessionUser(r) == null)
			return expired();
		String sku = r.get("product_sku");
		List<Seed.Merchant> found = new ArrayList<>();
		for (Seed.Merchant m : seed.merchants)
			for (Seed.Offer o : seed.offers)
				if (o.merchantId == m.id && (empty(sku) || o.productSkus.contains(sku)) && !found.contains(m))
					found.add(m);
		found.sort(Comparator.comparing(m -> tr(m.name, m.nameAr, r.get("language")).toLowerCase(Locale.ROOT)));
		List<JsonObject> list = new ArrayList<>();
		for (Seed.Merchant m : page(found, r))
			list.add(merchantJson(m, r.get("language")));
		return results(list);
	}

	private JsonElement redeem(Req r) {
		User u = sessionUser(r);
		if (u == null || !u.id.equals(r.get("user_id"))) {
			JsonObject e = expired();
			e.addProperty("code", 403);
			return e;
		}
		String tx = r.get("transaction_id");
		if (!empty(tx))
			for (Redemption d : redemptions)
				if (tx.equals(d.transactionId))
					return d.userId.equals(u.id) ? obj("redemption_code", d.redemptionCode)
							: error(409, "This transaction belongs to another customer");
		Seed.Offer o = seed.offer(toInt(r.get("offer_id[]")));
		Seed.Outlet ol = seed.outlet(toInt(r.get("outlet_id")));
		if (o == null || ol == null)
			return error(404, o == null ? "Offer not found" : "Outlet not found");
		if (o.merchantId != ol.merchantId || !o.outletIds.isEmpty() && !o.outletIds.contains(ol.id))
			return error(400, "This offer is not valid at this outlet");
		if (!"1".equals(r.get("quantity[]", "1")))
			return error(400, "Only one offer can be redeemed at a time");
		if (!seed.merchant(ol.merchantId).merchantPin.equals(r.get("merchant_pin")))
			return error(401, "The merchant PIN is incorrect");
		Instant now = Instant.now();
		if (expired(o, now))
			return error(410, "This offer has expired");
		if (now.isBefore(instant(o.validFrom)))
			return error(423, "This offer is not valid yet");
		if (!entitled(o, u, now))
			return error(402, o.productSkus.isEmpty() ? "Your membership has expired"
					: "This offer is not included in your products");
		if (timesRedeemed(o, u, now) >= o.quantity)
			return error(409, "You have already redeemed this offer");
		Redemption d = new Redemption();
		d.id = redemptions.size() + 1;
		d.userId = u.id;
		d.offerId = o.id;
		d.outletId = ol.id;
		d.merchantId = ol.merchantId;
		d.transactionId = tx;
		d.savings = o.savings;
		d.date = now;
		d.lat = toDouble(r.get("lat"));
		d.lng = toDouble(r.get("lng"));
		d.redemptionCode = redemptionCode();
		redemptions.add(d);
		return obj("redemption_code", d.redemptionCode);
	}

	private String redemptionCode() {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 8; i++)
				b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
			boolean used = false;
			for (Redemption d : redemptions)
				used |= d.redemptionCode.contentEquals(b);
			if (!used)
				return b.toString();
		}
	}

	private List<Redemption> redemptionsOf(User u) {
		List<Redemption> list = new ArrayList<>();
		for (Redemption d : redemptions)
			if (d.userId.equals(u.id))
				list.add(d);
		list.sort(Comparator.comparing((Redemption d) -> d.date).thenComparing(d -> d.id).reversed());
		return list;
	}

	private JsonElement history(Req r, String id) {
		User u = owner(r, id);
		if (u == null)
			return expired();
		Instant now = Instant.now();
		String currency = r.get("currency", u.defaultCurrency), language = r.get("language");
		List<JsonObject> list = new ArrayList<>();
		for (Redemption d : page(redemptionsOf(u), r)) {
			Seed.Offer o = seed.offer(d.offerId);
			Seed.Merchant m = seed.merchant(d.merchantId);
			JsonObject offer = offerJson(o, u, currency, language, now);
			offer.addProperty("savings_estimate", round2(d.savings * rate(currency)));
			offer.addProperty("redeemability", Integer.parseInt(redeemability(o, u, now)));
			JsonObject outlet = outletJson(seed.outlet(d.outletId), r);
			outlet.add("merchant", merchantJson(m, language));
			list.add(obj("id", d.id, "date", zDate(d.date), "merchant_ref_nr", d.redemptionCode, "offer", offer,
					"outlet", outlet, "merchant", merchantJson(m, language), "top_offer_type", o.type));
		}
		return results(list);
	}

	private JsonElement savings(Req r, String id) {
		User u = owner(r, id);
		if (u == null)
			return expired();
		String currency = r.get("currency", u.defaultCurrency);
		int year = ZonedDateTime.now(ZONE).getYear();
		double total = 0, yearly = 0;
		for (Redemption d : redemptionsOf(u)) {
			total += d.savings;
			if (d.date.atZone(ZONE).getYear() == year)
				yearly += d.savings;
		}
		return obj("savings", round2(total * rate(currency)), "yearly_savings", round2(yearly * rate(currency)),
				"current_year", String.valueOf(year), "currency", currency);
	}

	private String price(Seed.Product p, String currency) {
		Seed.Currency c = seed.currency(currency);
		String v = c == null ? null : p.prices.get(c.id);
		return v != null ? v : p.prices.get(seed.defaultCurrency);
	}

	private JsonElement purchaseList(Req r, String id) {
		User u = owner(r, id);
		if (u == null)
			return expired();
		String currency = r.get("currency", u.defaultCurrency);
		List<Purchase> mine = new ArrayList<>();
		for (Purchase p : purchases)
			if (p.userId.equals(u.id))
				mine.add(p);
		mine.sort(Comparator.comparing((Purchase p) -> p.date).thenComparing(p -> p.id).reversed());
		List<JsonObject> list = new ArrayList<>();
		for (Purchase p : page(mine, r)) {
			Seed.Product product = seed.product(p.sku);
			list.add(obj("id", p.id, "sku", p.sku, "name", product.name, "price", price(product, currency), "currency",
					seed.currency(currency) != null ? seed.currency(currency).id : seed.defaultCurrency, "date", zDate(p.date)));
		}
		return results(list);
	}

	private JsonElement products(Req r) {
		if (sessionUser(r) == null)
			return expired();
		String location = r.get("location_id", "All"), type = r.get("type");
		List<JsonObject> list = new ArrayList<>();
		for (Seed.Product p : seed.products)
			if ((empty(type) || type.equalsIgnoreCase(p.type))
					&& (location.equalsIgnoreCase("All") || location.equals(p.location)))
				list.add(obj("magento_product_id", p.magentoProductId, "giftId", p.giftId, "sku", p.sku, "name", p.name,
						"details", p.details, "description", p.description, "image", p.image, "categories", p.categories,
						"prices", OUT.toJsonTree(p.prices),
						"price", price(p, r.get("currency")), "url", p.url, "type", p.type, "location", p.location));
		return results(list);
	}

	// ---- messaging

	private JsonElement messaging(Req r, String endpoint) {
		switch (endpoint) {
		case "save_device_token": {
			String token = r.get("device_token");
			if (empty(token) || empty(r.get("magento_customer_id")))
				return error(400, "device_token and magento_customer_id are required");
			DeviceToken d = null;
			for (DeviceToken t : deviceTokens)
				if (t.token.equals(token))
					d = t;
			if (d == null) {
				d = new DeviceToken();
				d.token = token;
				deviceTokens.add(d);
			}
			d.customerId = r.get("magento_customer_id");
			d.email = r.get("email");
			d.type = r.get("device_token_type");
			d.country = r.get("country");
			d.location = r.get("location");
			d.language = r.get("language");
			return obj("status", "success", "message", "Device token saved");
		}
		case "get_CustomerMessages": {
			Integer location = toInt(r.get("location_id"));
			Set<Integer> seen = seenMessages.getOrDefault(r.get("customer_id", ""), Set.of());
			LocalDate today = LocalDate.now(ZONE);
			List<JsonObject> list = new ArrayList<>();
			for (Seed.Message m : seed.messages)
				if ((m.locationIds.isEmpty() || m.locationIds.contains(location)) && !seen.contains(m.msgId)
						&& !LocalDate.parse(m.eDate).isBefore(today))
					list.add(obj("msg_id", m.msgId, "trg_pnt", m.trgPnt, "s_date", m.sDate, "e_date", m.eDate));
			return obj("messages", list);
		}
		case "get_inApp_MessageById": {
			Seed.Message m = seed.message(toInt(r.get("message_id")));
			if (m == null)
				return error(404, "Message not found");
			return obj("messages", obj("msg_id", m.msgId, "m_en", m.mEn, "m_ar", m.mAr, "position", m.position,
					"trg_pnt", m.trgPnt));
		}
		case "inapp_Message_Seen": {
			Seed.Message m = seed.message(toInt(r.get("message_id")));
			if (m == null || empty(r.get("customer_id")))
				return error(404, "Message not found");
			seenMessages.computeIfAbsent(r.get("customer_id"), k -> ConcurrentHashMap.newKeySet()).add(m.msgId);
			return obj("status", "success");
		}
		}
		return error(404, "not found");
	}

	// ---- Uber (an error answer has code and message but no list, as Uber's 422 answers)

	private JsonElement uberPrice(Req r) {
		// Uber's own price endpoint needs an Authorization token and prices rides live. Here no
		// header is read. Each fare is computed from the seed's per-product base, per-km and
		// per-minute rates over the straight-line haversine distance.
		Double lat1 = toDouble(r.get("start_latitude")), lng1 = toDouble(r.get("start_longitude"));
		Double lat2 = toDouble(r.get("end_latitude")), lng2 = toDouble(r.get("end_longitude"));
		// Uber answers missing coordinates and an over-long trip with HTTP status 422. Here these
		// error objects still go out with status 200 from handle, so only the body's code and
		// missing "prices" list mark them as errors.
		if (lat1 == null || lng1 == null || lat2 == null || lng2 == null)
			return obj("code", "invalid_parameters", "message", "start and end coordinates are required");
		double km = metres(lat1, lng1, lat2, lng2) / 1000;
		if (km > seed.uber.maxKm)
			return obj("code", "distance_exceeded", "message", "Distance between two points exceeds 100 miles");
		int duration = (int) Math.round(km / seed.uber.speedKmh * 3600);
		List<JsonObject> list = new ArrayList<>();
		for (Seed.UberProduct p : seed.uber.products) {
			double fare = p.base + p.perKm * km + p.perMinute * duration / 60.0;
			long low = Math.max(Math.round(p.minimum), (long) Math.floor(fare));
			long high = Math.max(low + 1, (long) Math.ceil(fare * 1.25));
			// surge_multiplier is always 1.0 here, while Uber raises it with demand.
			list.add(obj("product_id", p.productId, "display_name", p.displayName, "currency_code", seed.uber.currency,
					"estimate", seed.uber.currency + " " + low + "-" + high, "low_estimate", low, "high_estimate", high,
					"surge_multiplier", 1.0, "distance", round2(km / 1.609344), "duration", duration));
		}
		return obj("prices", list);
	}

	private JsonElement uberTime(Req r) {
		// Uber bases pickup times on drivers near the start point and rejects a request without
		// start coordinates. Here missing coordinates give an empty times list. Otherwise each
		// estimate is the seed eta plus 15 per km from the nearest active seed location, and no
		// products are listed beyond seed.uber.serviceKm.
		Double lat = toDouble(r.get("start_latitude")), lng = toDouble(r.get("start_longitude"));
		List<JsonObject> list = new ArrayList<>();
		if (lat == null || lng == null)
			return obj("times", list);
		double km = Double.MAX_VALUE;
		for (Seed.Location l : seed.locations)
			if (l.active)
				km = Math.min(km, metres(lat, lng, l.lat, l.lng) / 1000);
		if (km <= seed.uber.serviceKm) // cars wait in the cities, fewer of them farther out
			for (Seed.UberProduct p : seed.uber.products)
				list.add(obj("product_id", p.productId, "display_name", p.displayName, "localized_display_name",
						p.displayName, "estimate", p.eta + (int) Math.round(km * 15)));
		return obj("times", list);
	}
}
