/*
 * Stand-in for the app's backend (the real one is not available here). It was written from the
 * app's own requests (MyRequestParams and the callers' form params) and from its response readers
 * (VersionJSON, LoginJSON, InfoJSON, OrderJSON, ...), not from any server code.
 *
 * HTTPS on 127.0.0.1:443 serves every host the app uses (d.primary-host.example,
 * d.backup-host.example, alpha-service.example, beta-service.example; mapped through
 * -Djdk.net.hosts.file=stubs/hosts). State lives in memory, seeded from stubs/server/backend.json.
 * Key: target/standin.p12 (password "changeit"), made by the build.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

	/** A driver account. Transient fields are server-side only and never sent to the app. */
	public static class Driver {
		public long id;
		public String phoneNumber = "", idCode = "", plateNumber = "", taxiType = "", shift = "", referer = "";
		public int remainingCredit;
		public boolean isActivated, moreRedDot;
		public List<String> moreRedDotExtraTab = new ArrayList<>();
		public transient String password = "", token, deviceToken, photo, photo2;
		public transient Map<String, String> location;
	}

	/** A device before sign-in, known by the userID/userToken pair minted by the version call. */
	public static class Guest {
		public long userID;
		public String userToken, deviceToken;
		public Map<String, String> location;
	}

	/** The app's MyLocation: every field a string, never null. */
	public static class Place {
		public String displayName = "", area = "", district = "", locality = "", street = "", streetNo = "", lat = "", lng = "", source = "";
	}

	/** The app's Order, with every String it dereferences set to "". Transient fields stay on the server. */
	public static class Order {
		public Long id, createdTime, pickedTime, endedTime;
		public boolean isDemo, isEpayment;
		public String status = STATUS_OUTSTANDING;
		public int credit, extraTips;
		public Place fromLocation = new Place(), toLocation = new Place();
		public String contactNumber = "", distanceText = "", reservationText = "", specialRequest = "", specialRequestText = "",
				additionalPriceText = "", tunnel = "", specialMessage = "", doneUrl = "", orderUrl = "", doneButtonText = "",
				leftBottomCornerText = "", leftBottomCornerTextColor = "", leftBottomCornerBgColor = "",
				rightBottomCornerText = "", rightBottomCornerTextColor = "", rightBottomCornerBgColor = "";
		public double memberLocationLat, memberLocationLng;
		public transient String filter = "", cancelReason;
		public transient Long pickedBy;
		public transient int calls;
	}

	public static final String STATUS_OUTSTANDING = "outstanding", STATUS_PICKED = "picked",
			STATUS_CANCELLED = "cancelled", STATUS_DONE = "done";

	/** Wire format: skips transient (server-only) fields and nulls. */
	private static final Gson WIRE = new GsonBuilder().disableHtmlEscaping().create();
	/** Seed reading and snapshots for tests: keeps transient fields. */
	private static final Gson FULL = new GsonBuilder().disableHtmlEscaping().excludeFieldsWithModifiers(Modifier.STATIC).create();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static Backend instance;

	private JsonObject seed;
	private final Map<Long, Driver> drivers = new TreeMap<>();
	private final Map<Long, Order> orders = new TreeMap<>();
	private final Map<Long, Guest> guests = new HashMap<>();
	private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
	private final Map<String, List<String>> hosts = new HashMap<>();
	private final Map<String, Integer> failNext = new HashMap<>();
	private final Map<String, String[]> errorNext = new HashMap<>();
	private final List<Map<String, String>> feedback = new ArrayList<>();
	private JsonObject extraData;
	private long nextOrderId, nextGuestId;

	// ---- lifecycle -------------------------------------------------------------------------

	/** Starts the server once per JVM (binds 127.0.0.1:443) and returns it; later calls return the same one. */
	public static synchronized Backend start() {
		if (instance == null) {
			Backend b = new Backend();
			b.reset();
			b.listen();
			instance = b;
		}
		return instance;
	}

	/** Reloads the seed file and forgets everything else (orders, tokens, guests, recorded requests, injected failures). */
	public synchronized void reset() {
		File file = new File(System.getProperty("user.dir"), "stubs/server/backend.json");
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
		drivers.clear();
		orders.clear();
		guests.clear();
		requests.clear();
		hosts.clear();
		failNext.clear();
		errorNext.clear();
		feedback.clear();
		for (Driver d : FULL.<List<Driver>>fromJson(seed.get("drivers"), new TypeToken<List<Driver>>() {}.getType())) {
			drivers.put(d.id, d);
		}
		nextOrderId = 1;
		for (Order o : FULL.<List<Order>>fromJson(seed.get("orders"), new TypeToken<List<Order>>() {}.getType())) {
			addOrder(o);
		}
		extraData = seed.getAsJsonObject("extraData").deepCopy();
		nextGuestId = 1000;
	}

	private void listen() {
		try {
			File path = new File(System.getProperty("user.dir"), "target/standin.p12");
			char[] password = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(path)) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "standin-backend");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", this::exchange);
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in backend cannot start", e);
		}
	}

	// ---- Java API for tests ------------------------------------------------------------------

	/** Adds an order (id assigned when null; status outstanding unless set) and returns its id. */
	public synchronized long addOrder(Order o) {
		if (o.id == null) o.id = nextOrderId;
		nextOrderId = Math.max(nextOrderId, o.id + 1);
		if (o.status == null) o.status = STATUS_OUTSTANDING;
		if (o.fromLocation == null) o.fromLocation = new Place();
		if (o.toLocation == null) o.toLocation = new Place();
		if (o.filter == null) o.filter = "";
		if (o.createdTime == null) o.createdTime = now();
		orders.put(o.id, o);
		return o.id;
	}

	/** Adds an outstanding order from place names (used as displayName and locality) with a filter value ("" for none). */
	public long addOrder(String from, String to, String filter) {
		Order o = new Order();
		o.fromLocation.displayName = o.fromLocation.locality = from;
		o.toLocation.displayName = o.toLocation.locality = to;
		o.filter = filter;
		return addOrder(o);
	}

	/** Decoded form params of every request received on this path so far (oldest first). */
	public synchronized List<Map<String, String>> requests(String path) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> m : requests.getOrDefault(norm(path), List.of())) list.add(new LinkedHashMap<>(m));
		return list;
	}

	/** The Host header of every request received on this path so far (oldest first). */
	public synchronized List<String> hosts(String path) {
		return new ArrayList<>(hosts.getOrDefault(norm(path), List.of()));
	}

	/** Sets a field of the version settings (e.g. upgradeMessage, forceUpgrade, extraTabs) until the next reset. */
	public synchronized void setVersion(String field, Object value) {
		seed.getAsJsonObject("version").add(field, WIRE.toJsonTree(value));
	}

	/** Sets a message text sent by /drivership/message/get/ (e.g. LoginMessage, Whatsapp) until the next reset. */
	public synchronized void setMessage(String field, String value) {
		seed.getAsJsonObject("messages").addProperty(field, value);
	}

	/** Sets a field of the agreement sent by /agreement/driver/get/ (e.g. message) until the next reset. */
	public synchronized void setAgreement(String field, String value) {
		seed.getAsJsonObject("agreement").addProperty(field, value);
	}

	/** Snapshot of a driver (server-only fields included), or null. */
	public synchronized Driver driver(String phoneNumber) {
		Driver d = byPhone(phoneNumber);
		return d == null ? null : FULL.fromJson(FULL.toJson(d), Driver.class);
	}

	/** Snapshot of an order (status, pickedBy, cancelReason, calls...), or null. */
	public synchronized Order order(long id) {
		Order o = orders.get(id);
		return o == null ? null : FULL.fromJson(FULL.toJson(o), Order.class);
	}

	/** Snapshot of a guest device minted by the version call, or null. */
	public synchronized Guest guest(long userID) {
		Guest g = guests.get(userID);
		return g == null ? null : FULL.fromJson(FULL.toJson(g), Guest.class);
	}

	/** Feedback forms received (/feedback/driver/create/), with the sender's driver_id when signed in. */
	public synchronized List<Map<String, String>> feedback() {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> m : feedback) list.add(new LinkedHashMap<>(m));
		return list;
	}

	/** The next request on this path gets this HTTP status (e.g. 500) with an empty body. */
	public synchronized void failNext(String path, int httpStatus) {
		failNext.put(norm(path), httpStatus);
	}

	/** The next request on this path gets {result:false, error:{type, message, followUrl:""}}. */
	public synchronized void errorNext(String path, String type, String message) {
		errorNext.put(norm(path), new String[] {type, message});
	}

	/** Ends the driver's session on the server side; the app's next driver-only call gets InvalidToken. */
	public synchronized void invalidateToken(String phoneNumber) {
		Driver d = byPhone(phoneNumber);
		if (d != null) d.token = null;
	}

	/** The passenger cancels: the order ends, so getNow returns no order to the driver holding it. */
	public synchronized void passengerCancel(long orderId) {
		Order o = orders.get(orderId);
		if (o != null) end(o, STATUS_CANCELLED, "passenger");
	}

	/** Sets the extraData sent with getOutstandingOrders (top message bar). */
	public synchronized void setExtraData(String text, String textColor, String background, String url, int numOfOutstandingEpaymentOrder) {
		extraData.addProperty("topMsgBarText", text);
		extraData.addProperty("topMsgBarTextColor", textColor);
		extraData.addProperty("topMsgBarBackground", background);
		extraData.addProperty("topMsgBarUrl", url);
		extraData.addProperty("numOfOutstandingEpaymentOrder", numOfOutstandingEpaymentOrder);
	}

	/** Sets the red dots getInfo reports for the driver: the drawer button's, and those of the drawer items named. */
	public synchronized void setRedDots(String phoneNumber, boolean moreRedDot, List<String> moreRedDotExtraTab) {
		Driver d = byPhone(phoneNumber);
		d.moreRedDot = moreRedDot;
		d.moreRedDotExtraTab = new ArrayList<>(moreRedDotExtraTab);
	}

	// ---- HTTP --------------------------------------------------------------------------------

	private void exchange(HttpExchange ex) {
		try {
			Map<String, String> p = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			Object[] reply = answer(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Host"), p);
			byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", (int) reply[0] == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
			ex.sendResponseHeaders((int) reply[0], body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Records the request, then returns {httpStatus, body}. */
	private synchronized Object[] answer(String rawPath, String host, Map<String, String> p) {
		String path = norm(rawPath);
		requests.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
		hosts.computeIfAbsent(path, k -> new ArrayList<>()).add(host);
		Integer status = failNext.remove(path);
		if (status != null) return new Object[] {status, ""};
		String[] err = errorNext.remove(path);
		if (err != null) return new Object[] {200, WIRE.toJson(error(err[0], err[1]))};
		Object reply = route(path, p);
		return reply == null ? new Object[] {404, "not found"} : new Object[] {200, WIRE.toJson(reply)};
	}

	/** One endpoint per case; returns the reply envelope, or null for an unknown path. */
	private Object route(String path, Map<String, String> p) {
		switch (path) {
		case "/version/driver/get/": return version(p);
		case "/agreement/driver/get/": return ok(seed.get("agreement"));
		case "/drivership/login/": return login(p);
		case "/drivership/requestPassword/": {
			Driver d = byPhone(p.get("phone_number"));
			if (d == null) return error("UnknownPhone", "此電話號碼未登記");
			return message("你的密碼是 " + d.password);
		}
		case "/feedback/driver/create/": {
			Map<String, String> f = new LinkedHashMap<>();
			for (String k : new String[] {"phone_number", "name", "contactMethod", "message"}) f.put(k, p.getOrDefault(k, ""));
			Driver d = auth(p);
			if (d != null) f.put("driver_id", Long.toString(d.id));
			feedback.add(f);
			return ok(null);
		}
		case "/speech/get/":
			return ok(Base64.getEncoder().encodeToString(p.getOrDefault("text", "").getBytes(StandardCharsets.UTF_8)));
		case "/drivership/updateDeviceToken/":
		case "/drivership/updateLocation/":
		case "/log/driver/logLocation/":
			return driverOrGuest(path, p);
		case "/drivership/signOut/": case "/drivership/getInfo/": case "/drivership/updatePlateNumber/":
		case "/drivership/submitActivateForm/": case "/drivership/getReferral/": case "/drivership/message/get/":
		case "/feedback/cancelOrder/getChoices/": case "/order/driver/getOutstandingOrders/": case "/order/driver/getNow/":
		case "/order/driver/pick/": case "/order/driver/release/": case "/order/driver/cancel/": case "/order/driver/done/":
		case "/order/driver/call/": {
			Driver d = auth(p);
			return d == null ? error("InvalidToken", "請重新登入") : driverOnly(path, d, p);
		}
		default: return null;
		}
	}

	private Object version(Map<String, String> p) {
		long id = parseLong(p.get("driver_user_id"), -1);
		String token = p.getOrDefault("driver_user_token", "");
		Guest g = guests.get(id);
		if (g == null) {
			g = new Guest();
			if (id > 0 && !token.isEmpty()) {
				g.userID = id; // a device we forgot (reset): keep its pair
				g.userToken = token;
			} else {
				g.userID = nextGuestId++;
				g.userToken = newToken();
			}
			guests.put(g.userID, g);
		}
		JsonObject data = seed.getAsJsonObject("version").deepCopy();
		data.addProperty("userID", g.userID);
		data.addProperty("userToken", g.userToken);
		return ok(data);
	}

	private Object login(Map<String, String> p) {
		Driver d = byPhone(p.get("phone_number"));
		if (d == null || !d.password.equals(p.get("password"))) return error("LoginFailed", "電話號碼或密碼錯誤");
		d.token = newToken();
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", d.id);
		data.put("token", d.token);
		data.put("username", d.phoneNumber);
		return ok(data);
	}

	/** Device token and location: stored for the signed-in driver, else for the guest device. */
	private Object driverOrGuest(String path, Map<String, String> p) {
		Driver d = auth(p);
		if (d == null && p.containsKey("driver_id")) return error("InvalidToken", "請重新登入");
		Guest g = guests.get(parseLong(p.get("driver_user_id"), -1));
		if (d == null && (g == null || !g.userToken.equals(p.get("driver_user_token")))) return error("UnknownUser", "未能識別此裝置");
		if (path.equals("/drivership/updateDeviceToken/")) {
			String token = p.getOrDefault("device_token", "");
			if (d != null) d.deviceToken = token; else g.deviceToken = token;
		} else {
			Map<String, String> loc = new LinkedHashMap<>();
			for (String k : new String[] {"lat", "lng", "provider"}) loc.put(k, p.getOrDefault(k, ""));
			if (d != null) d.location = loc; else g.location = loc;
		}
		return ok(null);
	}

	private Object driverOnly(String path, Driver d, Map<String, String> p) {
		switch (path) {
		case "/drivership/signOut/":
			d.token = null;
			return ok(null);
		case "/drivership/getInfo/": return ok(d);
		case "/drivership/updatePlateNumber/": {
			String plate = p.containsKey("plate_number") ? p.get("plate_number") : p.getOrDefault("plateNumber", "");
			if (plate.trim().isEmpty()) return error("InvalidPlateNumber", "請輸入車牌號碼");
			d.plateNumber = plate.trim();
			return message("車牌已更新為 " + d.plateNumber);
		}
		case "/drivership/submitActivateForm/":
			if (p.containsKey("shift")) d.shift = p.get("shift");
			if (p.containsKey("taxi_type")) d.taxiType = p.get("taxi_type");
			if (p.containsKey("photo")) d.photo = p.get("photo");
			if (p.containsKey("photo2")) d.photo2 = p.get("photo2");
			return message("已收到你的資料，我們會盡快審核");
		case "/drivership/getReferral/": {
			JsonObject data = seed.getAsJsonObject("referral").deepCopy();
			List<String> referral = new ArrayList<>(), notActivated = new ArrayList<>();
			for (Driver r : drivers.values()) {
				if (r.referer.equals(d.phoneNumber)) (r.isActivated ? referral : notActivated).add(r.phoneNumber);
			}
			data.add("referral", WIRE.toJsonTree(referral));
			data.add("notActivated", WIRE.toJsonTree(notActivated));
			return ok(data);
		}
		case "/drivership/message/get/": return ok(seed.get("messages"));
		case "/feedback/cancelOrder/getChoices/": return ok(seed.get("cancelChoices"));
		case "/order/driver/getOutstandingOrders/": {
			Map<String, Object> r = ok(outstanding(p.getOrDefault("filter", "")));
			r.put("extraData", extraData);
			return r;
		}
		case "/order/driver/getNow/": return ok(held(d));
		}
		Order o = orders.get(parseLong(p.get("order_id"), -1));
		switch (path) {
		case "/order/driver/pick/":
			if (o == null || !STATUS_OUTSTANDING.equals(o.status)) return error("OrderTaken", "此訂單已被接走");
			if (held(d) != null) return error("OrderHeld", "你已有進行中的訂單");
			o.status = STATUS_PICKED;
			o.pickedBy = d.id;
			o.pickedTime = now();
			return ok(o);
		case "/order/driver/call/":
			if (o == null) return error("OrderNotFound", "找不到此訂單");
			o.calls++;
			return ok(null);
		}
		if (o == null || o != held(d)) return error("OrderNotHeld", "此訂單不在你手上");
		switch (path) {
		case "/order/driver/release/":
			o.status = STATUS_OUTSTANDING;
			o.pickedBy = null;
			o.pickedTime = null;
			break;
		case "/order/driver/cancel/": end(o, STATUS_CANCELLED, p.getOrDefault("reason", "")); break;
		default: end(o, STATUS_DONE, null); break;
		}
		return ok(outstanding(""));
	}

	// ---- helpers ---------------------------------------------------------------------------

	private Driver auth(Map<String, String> p) {
		Driver d = drivers.get(parseLong(p.get("driver_id"), -1));
		return d != null && d.token != null && d.token.equals(p.get("token")) ? d : null;
	}

	private Driver byPhone(String phone) {
		for (Driver d : drivers.values()) if (d.phoneNumber.equals(phone)) return d;
		return null;
	}

	private Order held(Driver d) {
		for (Order o : orders.values()) if (STATUS_PICKED.equals(o.status) && Long.valueOf(d.id).equals(o.pickedBy)) return o;
		return null;
	}

	private List<Order> outstanding(String filter) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values()) {
			if (STATUS_OUTSTANDING.equals(o.status) && (filter.isEmpty() || filter.equals(o.filter))) list.add(o);
		}
		return list;
	}

	private static void end(Order o, String status, String reason) {
		o.status = status;
		o.cancelReason = reason;
		o.endedTime = now();
	}

	private static Map<String, Object> ok(Object data) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", true);
		if (data != null) r.put("data", data instanceof JsonElement ? ((JsonElement) data).deepCopy() : data);
		return r;
	}

	private static Map<String, Object> message(String text) {
		Map<String, Object> r = ok(null);
		r.put("message", text);
		return r;
	}

	private static Map<String, Object> error(String type, String message) {
		Map<String, String> e = new LinkedHashMap<>();
		e.put("type", type);
		e.put("message", message);
		e.put("followUrl", "");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", false);
		r.put("error", e);
		return r;
	}

	private static String norm(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	private static long parseLong(String s, long fallback) {
		try {
			return s == null ? fallback : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String newToken() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}
}
