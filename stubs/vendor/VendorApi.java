// Stand-in for the vendor's account and purchase API (api.aspx) and the payment notice it receives
// (alinotify.aspx); VendorServer hands it these requests. State lives in memory. Each answer is
// "rst: N" then one "name: value" line (rst 0 done, 2 wrong account or password, 3 bad session,
// 5 account taken, 6 unknown order, 9 unknown func).
package vendor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorApi {
	static final Map<String, String> passwords = new HashMap<>();          // account -> md5(password)
	static final Map<String, String> sessions = new HashMap<>();           // session -> account
	static final Map<String, Map<String, String>> values = new HashMap<>(); // account -> stored values
	static final Map<String, Boolean> orders = new HashMap<>();            // signed order -> paid
	static final List<Map<String, String>> miOrders = new ArrayList<>();
	static KeyPair signKey;

	public static void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = parse(query);
		p.putAll(parse(body));
		String answer;
		synchronized (VendorApi.class) {
			answer = ex.getRequestURI().getPath().endsWith("alinotify.aspx") ? notice(p) : api(p);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String api(Map<String, String> p) {
		String func = String.valueOf(p.get("func"));
		String un = p.get("un");
		switch (func) {
		case "3":
			if (un == null || passwords.containsKey(un))
				return rst(5, "error", "account exists");
			passwords.put(un, md5(String.valueOf(p.get("ps"))));
			values.put(un, new HashMap<String, String>());
			return rst(0, "session", newSession(un));
		case "1":
			if (un == null || !String.valueOf(p.get("ps")).equalsIgnoreCase(passwords.get(un)))
				return rst(2, "error", "wrong account or password");
			return rst(0, "session", newSession(un));
		case "5":
		case "6": {
			String account = sessions.get(p.get("se"));
			if (account == null || p.get("vn") == null)
				return rst(3, "error", "bad session");
			if (func.equals("6"))
				values.get(account).put(p.get("vn"), String.valueOf(p.get("vv")));
			String v = values.get(account).get(p.get("vn"));
			return rst(0, "value", v == null ? "" : v);
		}
		case "13": {
			String st = p.get("st");
			Matcher m = Pattern.compile("out_trade_no=\"([^\"]+)\"").matcher(String.valueOf(st));
			if (!m.find())
				return rst(6, "error", "no order");
			if (!orders.containsKey(m.group(1)))
				orders.put(m.group(1), false);
			return rst(0, "sign", sign(st));
		}
		case "14":
			if (!sessions.containsKey(p.get("se")))
				return rst(3, "error", "bad session");
			return rst(0, "done", Boolean.TRUE.equals(orders.get(p.get("od"))) ? "1" : "0");
		case "7001":
			miOrders.add(p);
			return rst(0, "recorded", String.valueOf(miOrders.size()));
		default:
			return rst(9, "error", "unknown func");
		}
	}

	// the payer's notice: an order the server signed is now paid
	static String notice(Map<String, String> p) {
		String no = p.get("out_trade_no");
		if (no == null || !orders.containsKey(no))
			return rst(6, "error", "unknown order");
		orders.put(no, true);
		return rst(0, "done", "1");
	}

	static String newSession(String account) {
		String se = UUID.randomUUID().toString().replace("-", "");
		sessions.put(se, account);
		return se;
	}

	static String rst(int n, String name, String value) {
		return "rst: " + n + "\n" + name + ": " + value;
	}

	static String sign(String text) {
		try {
			if (signKey == null)
				signKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(signKey.getPrivate());
			s.update(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(s.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
