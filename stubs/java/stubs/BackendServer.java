/*
 * A small working stand-in for the app's HTTPS backend (https://<host>.example/gateway20/*.php), for
 * the tests and the start example. startOnce() runs one in-process HttpsServer on port 443 of the address that
 * stubs/hosts gives the hosts (127.0.0.1), that
 * answers every *.example host alike, routing on the script (register, alldata, messaging, report)
 * and "op". Its state is loaded from stubs/data/backend.json (system property stubs.data) and kept
 * in memory only; reset() reloads it. The static accessors at the end let tests check that state.
 */
package stubs;

import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is handled under the class lock: handle() checks the host and path, route()
 * dispatches on the script name plus the "op" query value, and each handler reads or changes the
 * shared static maps and lists that reset() fills. Handler refusals come back as HTTP 200 with
 * result NO, except in homework and report.php, which use 403, 404 or 400. send() stamps each
 * message at least one millisecond after the previous one, so getmessages can return only newer
 * messages by comparing stamp strings with last_update. The homework package nests chunks made of
 * a tag, a four-byte big-endian length and a body; cut and piece then trim and split any reply
 * body as it is written.
 */
public final class BackendServer {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8",
			TEXT = "text/plain; charset=utf-8";
	private static final String[] MSG_KEYS = { "messageId", "senderId", "senderName", "receiverId", "mailSubject",
			"mailBody", "mailDate", "mailRead", "mailType", "actionId" };

	private static HttpsServer server;
	private static long lastStamp;
	private static JSONObject items;
	private static List<JSONObject> classes = new ArrayList<>();
	private static final Map<String, JSONObject> accounts = new LinkedHashMap<>(), homeworks = new HashMap<>(),
			classOf = new HashMap<>(), submissions = new HashMap<>();
	private static final List<JSONObject> messages = new ArrayList<>(), resets = new ArrayList<>(),
			invitations = new ArrayList<>();
	private static final Map<String, byte[]> avatars = new HashMap<>();
	private static String refused;
	private static volatile int piece = Integer.MAX_VALUE;
	private static volatile String cut;

	private record Reply(int code, String type, byte[] body) {
	}

	private BackendServer() {
	}

	/** Starts the server once per JVM (a copy of this class in another class loader hands it over). */
	public static synchronized void startOnce() {
		if (server != null)
			return;
		reset();
		try {
			Object old = System.getProperties().get(BackendServer.class.getName());
			if (old instanceof HttpServer)
				((HttpServer) old).stop(0);
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("registration.example"), 443), 32);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", BackendServer::handle);
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
			System.getProperties().put(BackendServer.class.getName(), s);
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start: " + e, e);
		}
	}

	/** Reloads the whole state from the data file; homework deadlines count from today. */
	public static synchronized void reset() {
		try {
			JSONObject d = new JSONObject(new String(Files.readAllBytes(
					Paths.get(System.getProperty("stubs.data", "stubs/data/backend.json"))), UTF_8));
			accounts.clear(); homeworks.clear(); classOf.clear(); submissions.clear();
			piece = Integer.MAX_VALUE;
			cut = null;
			messages.clear(); resets.clear(); invitations.clear(); avatars.clear();
			refused = null;
			items = d.getJSONObject("registration_items");
			for (JSONObject a : list(d.getJSONArray("accounts")))
				accounts.put(id(a.getString("account_UID")), a);
			classes = list(d.getJSONArray("classes"));
			for (JSONObject c : classes) {
				for (JSONObject hw : list(c.getJSONArray("homeworks"))) {
					String uid = id(hw.getString("homework_UID"));
					for (JSONObject t : list(hw.getJSONArray("tasks")))
						id(t.getString("task_UID"));
					hw.put("deadline", LocalDate.now().plusDays(hw.getInt("deadline_days")).atTime(23, 59, 59).format(DATE));
					homeworks.put(uid, hw);
					classOf.put(uid, c);
					for (String s : strings(c.getJSONArray("students")))
						send(accounts.get(c.getString("teacher")), s, "New homework: " + hw.getString("title"),
								hw.getString("instructions") + "\nDeadline: " + hw.getString("deadline"), "ACTIVITY_START", uid);
				}
			}
			for (JSONObject s : list(d.optJSONArray("submissions")))
				submit(accounts.get(s.getString("account_UID")), homeworks.get(s.getString("homework_UID")),
						s.getJSONArray("answers"), LocalDateTime.now().plusDays(s.optInt("days")));
		} catch (Exception e) {
			throw new IllegalStateException("backend data: " + e, e);
		}
	}

	/** Makes one operation (e.g. "register.php/getregistrationitems") answer result NO until reset, as the real backend may. */
	public static synchronized void refuse(String operation) {
		refused = operation;
	}

	private static void handle(HttpExchange ex) {
		Reply r;
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] in = ex.getRequestBody().readAllBytes();
			if (!host.endsWith(".example") || !path.startsWith("/gateway20/"))
				r = new Reply(404, TEXT, "Not found".getBytes(UTF_8));
			else
				synchronized (BackendServer.class) {
					r = route(path.substring(11), query(ex.getRequestURI().getRawQuery()), in,
							String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
				}
		} catch (Exception e) {
			r = new Reply(500, TEXT, String.valueOf(e).getBytes(UTF_8));
		}
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", r.type());
			int end = r.body().length, at = cut == null ? -1 : new String(r.body(), ISO_8859_1).indexOf(cut);
			if (at >= 0) // the file's name, its 4-byte length, then 100 bytes of it
				end = at + cut.length() + 104;
			ex.sendResponseHeaders(r.code(), end == 0 ? -1 : end);
			for (int i = 0; i < end; i += piece) { // one TLS record for each piece
				out.write(r.body(), i, Math.min(piece, end - i));
				out.flush();
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	private static Reply route(String script, Map<String, String> q, byte[] in, String type) throws Exception {
		if (script.equals("report.php"))
			return report(q);
		if ((script + "/" + q.getOrDefault("op", "")).equals(refused))
			return no("The service is not available");
		switch (script + "/" + q.getOrDefault("op", "")) {
		case "register.php/getregistrationitems": return registrationItems(q);
		case "register.php/register": return register(q);
		case "register.php/uploadavatar": return uploadAvatar(q, in, type);
		case "register.php/passwordreset": return passwordReset(q);
		case "register.php/login": return login(q);
		case "alldata.php/getclasses": return classes(q);
		case "alldata.php/gethomework": return homework(q);
		case "alldata.php/getmessages": return messages(q);
		case "alldata.php/uploadanswers": return uploadAnswers(q);
		case "alldata.php/getcontactslist": return contacts(q);
		case "messaging.php/send": return sendMessage(q);
		case "messaging.php/invite": return invite(q);
		default: return new Reply(404, TEXT, "Unknown operation".getBytes(UTF_8));
		}
	}

	// -- register.php --

	private static Reply registrationItems(Map<String, String> q) throws JSONException {
		JSONObject a = null;
		if (q.containsKey("account_UID") && (a = accounts.get(q.get("account_UID"))) == null)
			return no("Unknown account");
		JSONObject r = new JSONObject();
		String[][] kinds = { { "countries", "country_UID", "country" }, { "age_groups", "age_group_UID", "age_group" },
				{ "timezones", "timezone_UID", "time_zone" }, { "languages", "language_UID", "language" } };
		for (String[] k : kinds) {
			JSONArray out = new JSONArray();
			for (JSONObject i : list(items.getJSONArray(k[0]))) {
				boolean sel = a == null ? i.optBoolean("default") : i.getString(k[1]).equals(a.optString(k[2]));
				JSONObject o = new JSONObject(i, names(i));
				o.remove("default");
				out.put(o.put("selected", sel ? "YES" : "NO"));
			}
			r.put(k[0], out);
		}
		r.put("interests", String.join("|", strings(items.getJSONArray("interests"))));
		if (a != null) {
			JSONObject d = new JSONObject();
			String[][] fields = { { "avatar_UID", "avatar", "avatar_locked" }, { "screen_name", "screen_name", "screen_name_locked" },
					{ "age_group", "age_group", "age_group_locked" }, { "time_zone", "time_zone", "time_zone_locked" },
					{ "language", "language", "laguage_locked" }, { "country", "country", "country_locked" } };
			for (String[] f : fields)
				d.put(f[0], a.optString(f[0])).put(f[2], locked(a, f[1]) ? "YES" : "NO");
			d.put("country", item("countries", "country_UID", a.optString("country")).optString("country_name"));
			String interests = a.optString("interests");
			r.put("user_details", d).put("user_mail_address", new JSONObject().put("mail_address", a.optString("mail_address")))
					.put("user_interests", new JSONObject().put("interests_selected",
							(interests.isEmpty() ? "" : interests + "|") + a.optString("interest_other")));
		}
		return ok(new JSONObject().put("result", "YES").put("registration_items", r));
	}

	private static Reply register(Map<String, String> q) throws JSONException {
		boolean update = "UPDATE".equals(q.get("mode"));
		JSONObject a = update ? auth(q) : null;
		if (update && a == null)
			return no("Wrong account or password");
		if (a != null && a.optBoolean("readonly"))
			return no("The demo account can't be changed");
		String mail = q.getOrDefault("mail_address", "").trim();
		JSONObject owner = byMail(mail);
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return no("Please enter a valid e-mail address");
		if (owner != null && owner != a)
			return no("This e-mail address is already registered");
		if (q.getOrDefault("screen_name", "").isBlank())
			return no("Please choose a screen name");
		String[][] kinds = { { "age_group", "age_groups", "age_group_UID" }, { "time_zone", "timezones", "timezone_UID" },
				{ "language", "languages", "language_UID" }, { "country", "countries", "country_UID" } };
		for (String[] k : kinds)
			if (item(k[1], k[2], q.getOrDefault(k[0], "")).length() == 0)
				return no("Please choose your " + k[0].replace('_', ' '));
		if (a == null) {
			a = new JSONObject().put("account_UID", newId()).put("password", q.getOrDefault("password", "").toLowerCase())
					.put("locked", new JSONArray()).put("contacts", new JSONArray()).put("invites", new JSONArray())
					.put("groups", new JSONArray()).put("avatar_UID", "");
			accounts.put(a.getString("account_UID"), a);
		} else if (!q.getOrDefault("new_password", "").isEmpty())
			a.put("password", q.get("new_password").toLowerCase());
		for (String f : new String[] { "screen_name", "age_group", "time_zone", "language", "country" })
			if (!locked(a, f))
				a.put(f, q.getOrDefault(f, "").trim());
		if (!locked(a, "avatar") && avatars.containsKey(q.getOrDefault("avatar_UID", "")))
			a.put("avatar_UID", q.get("avatar_UID"));
		List<String> known = strings(items.getJSONArray("interests")), chosen = new ArrayList<>();
		for (String i : q.getOrDefault("interests", "").split("\\|"))
			if (known.contains(i) && !chosen.contains(i))
				chosen.add(i);
		a.put("mail_address", mail).put("interests", String.join("|", chosen))
				.put("interest_other", q.getOrDefault("interest_other", "").replace("|", " ").trim());
		return yes(update ? "Your settings have been saved" : "Your account has been created");
	}

	private static Reply uploadAvatar(Map<String, String> q, byte[] in, String type) throws JSONException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		byte[] file = null;
		if (m.find())
			for (String part : new String(in, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				if (h > 0 && part.substring(0, h).contains("name=\"file\"") && part.endsWith("\r\n"))
					file = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
			}
		if (file == null || file.length == 0)
			return no("No picture received");
		String uid = newId();
		avatars.put(uid, file);
		JSONObject a = accounts.get(q.getOrDefault("account_UID", ""));
		if (a != null && !locked(a, "avatar"))
			a.put("avatar_UID", uid);
		return ok(new JSONObject().put("result", "YES").put("avatar_UID", uid));
	}

	private static Reply passwordReset(Map<String, String> q) throws JSONException {
		JSONObject a = byMail(q.getOrDefault("mail_address", ""));
		if (a == null)
			return no("There is no account with this e-mail address");
		resets.add(new JSONObject().put("mail_address", a.getString("mail_address"))
				.put("account_UID", a.getString("account_UID")).put("date", LocalDateTime.now().format(DATE)));
		return yes("We have sent you an e-mail to reset your password");
	}

	private static Reply login(Map<String, String> q) throws JSONException {
		JSONObject a = q.containsKey("account_UID") ? accounts.get(q.get("account_UID")) : byMail(q.getOrDefault("mail_address", ""));
		if (a == null || !a.getString("password").equalsIgnoreCase(q.getOrDefault("password", "")))
			return no("Wrong e-mail address or password");
		int gmt = ZoneOffset.of(item("timezones", "timezone_UID", a.optString("time_zone")).optString("timezone_gmt", "Z")).getTotalSeconds();
		int diff = gmt - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		return ok(new JSONObject().put("result", "YES").put("account_UID", a.getString("account_UID"))
				.put("screen_name", a.getString("screen_name")).put("mail_address", a.getString("mail_address"))
				.put("timezone_diff", String.valueOf(diff)));
	}

	// -- alldata.php --

	private static Reply classes(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q);
		if (a == null)
			return no("Wrong account or password");
		String me = a.getString("account_UID");
		JSONArray out = new JSONArray();
		for (JSONObject c : classes) {
			if (!members(c).contains(me))
				continue;
			JSONArray hws = new JSONArray();
			for (JSONObject hw : list(c.getJSONArray("homeworks"))) {
				JSONObject s = submissions.get(me + "/" + hw.getString("homework_UID"));
				String done = s == null ? "NO" : "YES";
				hws.put(new JSONObject(hw, new String[] { "homework_UID", "title", "instructions", "deadline" })
						.put("date_completed", s == null ? "" : s.getString("date_completed"))
						.put("report_UID", s == null ? "" : s.getString("report_UID")).put("completed", done).put("corrected", done));
			}
			out.put(new JSONObject(c, new String[] { "class_UID", "class_name", "class_description" }).put("homeworks", hws));
		}
		return new Reply(200, JSON, out.toString().getBytes(UTF_8));
	}

	/** The binary homework package, written field by field in the order DownloadHomeworkThread reads it. */
	private static Reply homework(Map<String, String> q) throws Exception {
		JSONObject a = auth(q), hw = homeworks.get(q.getOrDefault("homework_UID", ""));
		if (a == null)
			return new Reply(403, TEXT, "Wrong account or password".getBytes(UTF_8));
		if (hw == null || !members(classOf.get(hw.getString("homework_UID"))).contains(a.getString("account_UID")))
			return new Reply(404, TEXT, "Unknown homework".getBytes(UTF_8));
		String title = hw.getString("title"), deadline = hw.getString("deadline");
		byte[] desc = cat(ascii(hw.getString("homework_UID")), int4(title.length()), title.getBytes(UTF_16BE),
				ascii(deadline.replaceAll("\\D", "")));
		String front = "<h1>" + esc(title) + "</h1><p>" + esc(hw.getString("instructions")) + "</p><p>" + esc(hw.optString("front"))
				+ "</p><p>Deadline: " + deadline + "</p><p><a href=\"command://startactivity\">Start</a></p>";
		String back = "<h1>" + esc(title) + "</h1><p>" + esc(hw.optString("back"))
				+ "</p><p><a href=\"command://submit\">Submit</a> <a href=\"command://viewreport\">View report</a></p>";
		List<JSONObject> tasks = list(hw.getJSONArray("tasks"));
		ByteArrayOutputStream tass = new ByteArrayOutputStream();
		tass.writeBytes(int2(tasks.size()));
		for (int i = 0; i < tasks.size(); i++) {
			JSONObject t = tasks.get(i);
			List<JSONObject> media = list(t.optJSONArray("media"));
			StringBuilder page = new StringBuilder("<h2>Task " + (i + 1) + " of " + tasks.size() + "</h2>" + t.getString("question"));
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			for (JSONObject m : media) {
				String file = m.getString("file");
				if (file.endsWith(".mp3") || file.endsWith(".mp4"))
					page.append("<p><a href=\"").append(file).append("\">Play ").append(esc(file)).append("</a></p>");
				res.writeBytes(resd(m.optInt("flag"), m.getString("mime"), file, m.has("text") ? m.getString("text").getBytes(UTF_8)
						: silentMp3(m.optInt("frames", 1))));
			}
			page.append("<p><input id=\"answer\" type=\"text\"></p>");
			tass.writeBytes(chunk("TASK", int2(0), ascii(t.getString("task_UID")), int2(media.size() + 1),
					resd(0, "text/html", "main.html", page(title, page.toString())), res.toByteArray()));
		}
		byte[] resx = cat(chunk("FRTC", int2(1), resd(0, "text/html", "front.html", page(title, front))),
				chunk("BCKC", int2(1), resd(0, "text/html", "back.html", page(title, back))), chunk("TASS", tass.toByteArray()));
		return new Reply(200, "application/octet-stream", chunk("ACTV", int2(1), chunk("DESC", desc), chunk("RESX", resx)));
	}

	private static Reply messages(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q);
		if (a == null)
			return no("Wrong account or password");
		String me = a.getString("account_UID"), since = q.getOrDefault("last_update", ""), last = since;
		JSONArray out = new JSONArray();
		for (JSONObject m : messages) {
			String stamp = m.getString("stamp");
			boolean sent = m.getString("senderId").equals(me), got = m.getString("receiverId").equals(me);
			if ((sent || got) && stamp.compareTo(since) > 0) {
				out.put(new JSONObject(m, MSG_KEYS).put("mailRead", got ? m.getInt("mailRead") : 1));
				last = stamp;
			}
		}
		return ok(new JSONObject().put("result", "YES").put("last_update", last).put("messages", out));
	}

	private static Reply uploadAnswers(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q), hw = homeworks.get(q.getOrDefault("homework_UID", ""));
		if (a == null)
			return no("Wrong account or password");
		if (hw == null || !members(classOf.get(hw.getString("homework_UID"))).contains(a.getString("account_UID")))
			return no("Unknown homework");
		if (a.optBoolean("readonly"))
			return no("The demo account can't submit answers");
		if (submissions.containsKey(a.getString("account_UID") + "/" + hw.getString("homework_UID")))
			return no("This homework has already been submitted");
		if (LocalDateTime.parse(hw.getString("deadline"), DATE).isBefore(LocalDateTime.now()))
			return no("The deadline of this homework has passed");
		JSONArray answers;
		try {
			answers = new JSONArray(q.getOrDefault("answers", ""));
		} catch (JSONException e) {
			return no("The answers could not be read");
		}
		Set<String> tasks = new HashSet<>();
		for (JSONObject t : list(hw.getJSONArray("tasks")))
			tasks.add(t.getString("task_UID"));
		for (JSONObject ans : list(answers))
			if (!tasks.contains(ans.optString("task_UID")))
				return no("The answers do not match this homework");
		submit(a, hw, answers, LocalDateTime.now());
		return yes("Your answers have been submitted");
	}

	private static Reply contacts(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q);
		if (a == null)
			return no("Wrong account or password");
		String me = a.getString("account_UID");
		Set<String> seen = new HashSet<>(Set.of(me));
		JSONArray contacts = new JSONArray(), shared = new JSONArray(), groups = new JSONArray(), sharedGroups = new JSONArray();
		for (JSONObject b : accounts.values())
			if (b != a && linked(a, b) && seen.add(b.getString("account_UID")))
				contacts.put(contact(b, true));
		for (String mail : strings(a.getJSONArray("invites")))
			if (byMail(mail) == null)
				contacts.put(invited(me, mail));
		for (JSONObject c : classes) {
			if (!members(c).contains(me))
				continue;
			JSONArray g = new JSONArray();
			for (String u : members(c))
				if (!u.equals(me) && !accounts.get(u).optBoolean("readonly")) { // the demo account is nobody's classmate
					if (seen.add(u))
						shared.put(contact(accounts.get(u), true));
					g.put(contact(accounts.get(u), false));
				}
			sharedGroups.put(new JSONObject().put("group_name", c.getString("class_name"))
					.put("group_UID", c.getString("class_UID")).put("group_contacts", g));
		}
		for (JSONObject gr : list(a.getJSONArray("groups"))) {
			JSONArray g = new JSONArray();
			for (String u : strings(gr.getJSONArray("members")))
				if (!u.equals(me) && seen.contains(u))
					g.put(contact(accounts.get(u), false));
				else if (contains(a.getJSONArray("invites"), u) && byMail(u) == null) // a member invited but not joined
					g.put(invited(me, u));
			groups.put(new JSONObject(gr, new String[] { "group_name", "group_UID" }).put("group_contacts", g));
		}
		return ok(new JSONObject().put("result", "YES").put("contacts", contacts).put("shared_contacts", shared)
				.put("groups", groups).put("shared_groups", sharedGroups));
	}

	// -- messaging.php --

	private static Reply sendMessage(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q);
		if (a == null)
			return no("Wrong account or password");
		String[] to = q.getOrDefault("addressee_account_UID", "").split("\\|");
		for (String u : to)
			if (!accounts.containsKey(u))
				return no("Unknown addressee " + u);
		for (String u : to)
			send(a, u, q.getOrDefault("message_subject", ""), q.getOrDefault("message_body", ""), "MESSAGE", "");
		return yes("Your message has been sent");
	}

	private static Reply invite(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q);
		if (a == null)
			return no("Wrong account or password");
		String mail = q.getOrDefault("mail_address", "").trim().toLowerCase();
		boolean resend = "YES".equals(q.get("invite_resend"));
		JSONObject b = byMail(mail);
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return no("Please enter a valid e-mail address");
		if (b == a)
			return no("You can't invite yourself");
		if (b != null && linked(a, b))
			return no("User is already in your contacts");
		JSONArray invites = a.getJSONArray("invites");
		if (contains(invites, mail) && !resend)
			return no("User has been already invited");
		if (!contains(invites, mail))
			invites.put(mail);
		invitations.add(new JSONObject().put("account_UID", a.getString("account_UID")).put("mail_address", mail)
				.put("resend", resend).put("date", LocalDateTime.now().format(DATE)));
		return yes(resend ? "The invitation has been sent again" : "The invitation has been sent");
	}

	// -- report.php --

	private static Reply report(Map<String, String> q) throws JSONException {
		JSONObject a = auth(q), hw = homeworks.get(q.getOrDefault("homework_UID", ""));
		if (a == null)
			return new Reply(403, HTML, "<html><body><p>Wrong account or password</p></body></html>".getBytes(UTF_8));
		JSONObject s = hw == null ? null : submissions.get(a.getString("account_UID") + "/" + hw.getString("homework_UID"));
		if (s == null)
			return new Reply(404, HTML, "<html><body><p>No answers have been submitted for this homework</p></body></html>".getBytes(UTF_8));
		if (!"HTML".equals(q.get("report_format")))
			return new Reply(400, TEXT, "Unsupported report format".getBytes(UTF_8));
		List<JSONObject> tasks = list(hw.getJSONArray("tasks"));
		StringBuilder rows = new StringBuilder();
		int right = 0;
		for (int i = 0; i < tasks.size(); i++) {
			JSONObject t = tasks.get(i);
			String given = s.getJSONObject("answers").optString(t.getString("task_UID")), expected = t.getString("expected");
			boolean ok = given.trim().equalsIgnoreCase(expected);
			right += ok ? 1 : 0;
			rows.append("<tr><td>").append(i + 1).append("</td><td>").append(t.getString("question")).append("</td><td>")
					.append(esc(given)).append("</td><td>").append(esc(expected)).append("</td><td>")
					.append(ok ? "right" : "wrong").append("</td></tr>");
		}
		String title = "Report: " + hw.getString("title");
		return new Reply(200, HTML, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1><p>Student: " + esc(a.getString("screen_name")) + "<br>Submitted: " + s.getString("date_completed")
				+ "<br>Score: " + right + " / " + tasks.size() + "</p><table border=\"1\"><tr><th>#</th><th>Question</th>"
				+ "<th>Your answer</th><th>Expected answer</th><th>Result</th></tr>" + rows + "</table></body></html>").getBytes(UTF_8));
	}

	// -- state changes --

	private static void send(JSONObject from, String to, String subject, String body, String type, String action) throws JSONException {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastStamp), ZoneId.systemDefault());
		messages.add(new JSONObject().put("messageId", newId()).put("senderId", from.getString("account_UID"))
				.put("senderName", from.getString("screen_name")).put("receiverId", to).put("mailSubject", subject)
				.put("mailBody", body).put("mailDate", t.format(DATE)).put("mailRead", 0).put("mailType", type)
				.put("actionId", action).put("stamp", t.format(STAMP)));
	}

	private static void submit(JSONObject a, JSONObject hw, JSONArray answers, LocalDateTime when) throws JSONException {
		JSONObject given = new JSONObject();
		for (JSONObject ans : list(answers))
			given.put(ans.getString("task_UID"), ans.optString("answer"));
		String hwId = hw.getString("homework_UID");
		submissions.put(a.getString("account_UID") + "/" + hwId, new JSONObject().put("answers", given)
				.put("date_completed", when.format(DATE)).put("report_UID", newId()));
		send(accounts.get(classOf.get(hwId).getString("teacher")), a.getString("account_UID"), "Report: " + hw.getString("title"),
				"Your answers to \"" + hw.getString("title") + "\" have been corrected. Open the report to see them.", "REPORT", hwId);
	}

	// -- helpers --

	private static JSONObject auth(Map<String, String> q) throws JSONException {
		JSONObject a = accounts.get(q.getOrDefault("account_UID", ""));
		return a != null && a.getString("password").equalsIgnoreCase(q.getOrDefault("password", "")) ? a : null;
	}

	private static JSONObject byMail(String mail) {
		for (JSONObject a : accounts.values())
			if (a.optString("mail_address").equalsIgnoreCase(mail.trim()))
				return a;
		return null;
	}

	private static boolean linked(JSONObject a, JSONObject b) throws JSONException {
		return contains(a.getJSONArray("contacts"), b.getString("account_UID")) || contains(b.getJSONArray("contacts"), a.getString("account_UID"))
				|| contains(a.getJSONArray("invites"), b.getString("mail_address")) || contains(b.getJSONArray("invites"), a.getString("mail_address"));
	}

	private static List<String> members(JSONObject c) throws JSONException {
		List<String> m = strings(c.getJSONArray("students"));
		m.add(c.getString("teacher"));
		return m;
	}

	private static JSONObject contact(JSONObject b, boolean full) throws JSONException {
		JSONObject o = new JSONObject().put("contact_UID", b.getString("account_UID")).put("screen_name", b.getString("screen_name"))
				.put("confirmed", "YES");
		return full ? o.put("is_self", "NO").put("mail_address", b.getString("mail_address")) : o;
	}

	/** The pending contact of an address invited that has no account yet. */
	private static JSONObject invited(String me, String mail) throws JSONException {
		return new JSONObject().put("contact_UID", sha1("invite|" + me + "|" + mail)).put("screen_name", mail)
				.put("confirmed", "NO").put("is_self", "NO").put("mail_address", mail);
	}

	private static boolean locked(JSONObject a, String field) {
		return contains(a.optJSONArray("locked"), field);
	}

	private static JSONObject item(String kind, String key, String uid) throws JSONException {
		for (JSONObject i : list(items.getJSONArray(kind)))
			if (i.getString(key).equals(uid))
				return i;
		return new JSONObject();
	}

	private static boolean contains(JSONArray arr, String s) {
		for (String x : strings(arr))
			if (x.equalsIgnoreCase(s))
				return true;
		return false;
	}

	private static List<JSONObject> list(JSONArray arr) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; arr != null && i < arr.length(); i++)
			l.add(arr.optJSONObject(i));
		return l;
	}

	private static List<String> strings(JSONArray arr) {
		List<String> l = new ArrayList<>();
		for (int i = 0; arr != null && i < arr.length(); i++)
			l.add(arr.optString(i));
		return l;
	}

	private static String[] names(JSONObject o) {
		List<String> n = new ArrayList<>();
		o.keys().forEachRemaining(n::add);
		return n.toArray(new String[0]);
	}

	private static String id(String s) {
		if (s.length() != 40)
			throw new IllegalArgumentException("ids have 40 characters: " + s);
		return s;
	}

	private static Reply ok(JSONObject o) {
		return new Reply(200, JSON, o.toString().getBytes(UTF_8));
	}

	private static Reply yes(String message) throws JSONException {
		return ok(new JSONObject().put("result", "YES").put("message", message));
	}

	private static Reply no(String message) throws JSONException {
		return ok(new JSONObject().put("result", "NO").put("message", message));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0)
				q.put(decode(p.substring(0, i)), decode(p.substring(i + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title><script src=\"../../../base/kosu.js\"></script></head><body onload=\"location.href='command://loaded'\">"
				+ body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] resd(int flag, String mime, String name, byte[] data) {
		byte[] n = name.getBytes(UTF_8);
		return chunk("RESD", int2(flag), int4(mime.length()), ascii(mime), int4(n.length), n, int4(data.length), data);
	}

	private static byte[] resd(int flag, String mime, String name, String html) {
		return resd(flag, mime, name, html.getBytes(UTF_16));
	}

	/** Frames of silence: MPEG-1 layer III, 128 kbit/s, 44.1 kHz, 417 bytes each. */
	private static byte[] silentMp3(int frames) {
		byte[] b = new byte[417 * frames];
		for (int i = 0; i < frames; i++)
			System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 }, 0, b, i * 417, 4);
		return b;
	}

	private static byte[] chunk(String tag, byte[]... parts) {
		byte[] body = cat(parts);
		return cat(ascii(tag), int4(body.length), body);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(US_ASCII);
	}

	private static byte[] int4(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	private static byte[] int2(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	private static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String newId() {
		return sha1(UUID.randomUUID().toString());
	}

	// -- for tests: the stand-in's state (live objects; do not change them) --

	/** The account with this e-mail address (keys as in backend.json; password = SHA-1 hex), or null. */
	public static synchronized JSONObject account(String mail) {
		return byMail(mail);
	}

	public static synchronized JSONObject accountById(String uid) {
		return accounts.get(uid);
	}

	/** Homework from backend.json, plus "deadline" ("yyyy-MM-dd HH:mm:ss") computed at load. */
	public static synchronized JSONObject homework(String uid) {
		return homeworks.get(uid);
	}

	/** {"answers":{task_UID: answer}, "date_completed", "report_UID"}, or null before a submission. */
	public static synchronized JSONObject submission(String accountUid, String homeworkUid) {
		return submissions.get(accountUid + "/" + homeworkUid);
	}

	/** Every message (keys of Db.addMessage plus "stamp"), oldest first. */
	public static synchronized List<JSONObject> messages() {
		return new ArrayList<>(messages);
	}

	/** Recorded password-reset requests: {"mail_address", "account_UID", "date"}. */
	public static synchronized List<JSONObject> passwordResets() {
		return new ArrayList<>(resets);
	}

	/** Invitations sent: {"account_UID", "mail_address", "resend", "date"}. */
	public static synchronized List<JSONObject> invitations() {
		return new ArrayList<>(invitations);
	}

	/** Sends each reply body in pieces of this many bytes, as a slow network hands it over; reset() ends it. */
	public static void sendInPiecesOf(int bytes) {
		piece = bytes;
	}

	/** Ends a homework package partway through the named file, so the file's length runs past the data; reset() ends it. */
	public static void cutInside(String fileName) {
		cut = fileName;
	}

	/** Bytes of an uploaded avatar, or null. */
	public static synchronized byte[] avatar(String avatarUid) {
		return avatars.get(avatarUid);
	}
}
