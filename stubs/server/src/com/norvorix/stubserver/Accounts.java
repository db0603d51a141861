// Part of the backend replacement (for tests and the start command): accounts, sessions, the
// user's profile and balance, rewards, promo and house-ad messages, and client support.
package com.norvorix.stubserver;

import static com.norvorix.stubserver.Data.m;

import com.norvorix.stubserver.Data.Entry;
import com.norvorix.stubserver.Data.RewardGroup;
import com.norvorix.stubserver.Data.RewardItem;
import com.norvorix.stubserver.Data.User;
import com.norvorix.stubserver.StubServer.Req;
import com.norvorix.stubserver.StubServer.Res;
import com.norvorix.stubserver.StubServer.Router;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class Accounts {

	static final int SESSION_SECONDS = 14 * 24 * 3600;

	private Accounts() {
	}

	static void register(Router r) {
		r.on("POST", "users/login", q -> {
			User u = q.d.byEmail(q.f("email"));
			if (u == null || u.password == null || !u.password.equals(q.f.get("password"))) return Res.forbidden();
			return signIn(q.d, u);
		});
		r.on("POST", "users/social_login", q -> {
			String provider = q.f("provider"), token = q.f("access_token");
			if (token == null || !("facebook".equals(provider) || "google-plus".equals(provider))) return Res.bad();
			User u = q.d.users.values().stream().filter(x -> token.equals(x.social.get(provider))).findFirst().orElse(null);
			if (u == null) {
				u = newUser(q.d, "facebook".equals(provider) ? "Facebook" : "Google+", "member", null, null);
				u.social.put(provider, token);
				if ("facebook".equals(provider)) u.facebook_token = token;
			}
			return signIn(q.d, u);
		});
		r.on("POST", "users/me", q -> {
			if (q.f("email") == null || q.f("password") == null) return Res.bad();
			if (q.d.byEmail(q.f("email")) != null) return Res.conflict();
			User u = newUser(q.d, q.f("first_name"), q.f("last_name"), q.f("email"), q.f.get("password"));
			return Res.json(200, "Welcome to Norvorix, " + Data.name(u) + "! Your account " + u.email + " is ready.");
		});
		r.on("DELETE", "users/logout", q -> {
			if (q.user == null) return Res.forbidden();
			q.d.sessions.remove(q.sid);
			Res res = Res.text(200, "Signed out");
			res.headers.put("Set-Cookie", cookie("", 0, 0));
			return res;
		});
		r.on("GET", "users/me", q -> q.user == null ? Res.forbidden() : Res.json(user(q.user)));
		r.on("PUT", "users/me", q -> {
			if (q.user == null) return Res.forbidden();
			if (emailTaken(q)) return Res.conflict();
			User u = q.user;
			u.first_name = q.f.getOrDefault("first_name", u.first_name);
			u.last_name = q.f.getOrDefault("last_name", u.last_name);
			u.email = q.f.getOrDefault("email", u.email);
			u.facebook_id = q.f.getOrDefault("facebook_id", u.facebook_id);
			u.facebook_token = q.f.getOrDefault("facebook_token", u.facebook_token);
			if (q.f.containsKey("tracking_confirmations")) u.tracking_confirmations = q.flag("tracking_confirmations");
			return Res.json(user(u));
		});
		r.on("GET", "userinfo/userinfo", q -> q.user == null ? Res.forbidden() : Res.json(profile(q.d, q.user)));
		r.on("PUT", "userinfo/userinfo", q -> {
			if (q.user == null) return Res.forbidden();
			if (emailTaken(q)) return Res.conflict();
			LocalDate birthdate = q.f("birthdate") == null ? null : LocalDate.parse(q.f("birthdate"));
			User u = q.user;
			u.first_name = q.f.getOrDefault("first_name", u.first_name);
			u.last_name = q.f.getOrDefault("last_name", u.last_name);
			u.email = q.f.getOrDefault("email", u.email);
			u.address_line1 = q.f.getOrDefault("address_line1", u.address_line1);
			u.address_line2 = q.f.getOrDefault("address_line2", u.address_line2);
			u.city = q.f.getOrDefault("city", u.city);
			u.state = q.f.getOrDefault("state", u.state);
			u.zip = q.f.getOrDefault("zip", u.zip);
			u.gender = q.f.getOrDefault("gender", u.gender);
			if (birthdate != null) u.birthdate = birthdate.toString();
			return Res.json(profile(q.d, u));
		});
		r.on("GET", "users/(\\d+)", q -> {
			User u = q.d.users.get(q.id(1));
			return u == null ? Res.notFound() : Res.json(q.d.userInfo(u, q.user, true));
		});
		r.on("PUT", "users/cloud_messaging", q -> {
			if (q.f("device_id") == null) return Res.bad();
			if (q.f("previous_id") != null) q.d.devices.remove(q.f("previous_id"));
			q.d.devices.put(q.f("device_id"), q.user == null ? null : q.user.id);
			return Res.text(201, "Created");
		});
		r.on("GET", "clients/android-(\\d+)/supported", q -> {
			Map<String, Object> c = q.d.seed.client;
			boolean supported = Long.parseLong(q.args[1]) >= ((Number) c.get("min_version_code")).longValue();
			return Res.json(m("okay", supported, "supported", supported, "title", supported ? null : c.get("update_title"),
					"message", supported ? null : c.get("update_message"), "show_ads", c.get("show_ads"), "show_house_ads", c.get("show_house_ads"),
					"ad_bg_color", c.get("ad_bg_color"), "ad_text_color", c.get("ad_text_color"), "ad_link_color", c.get("ad_link_color")));
		});
		r.on("GET", "clients/house_ad", q -> Res.json(q.d.seed.house_ad));
		r.on("GET", "rewards/groups", q -> Res.json(q.d.seed.reward_groups.stream().map(g -> m("id", g.id, "logo", g.logo,
				"description", g.description, "source_name", g.source_name, "range", g.range)).collect(Collectors.toList())));
		r.on("GET", "rewards/forgroup/(\\d+)", q -> {
			RewardGroup g = q.d.seed.reward_groups.stream().filter(x -> x.id == q.id(1)).findFirst().orElse(null);
			return g == null ? Res.notFound() : Res.json(g.items);
		});
		r.on("POST", "rewards/submit", q -> {
			if (q.user == null) return Res.forbidden();
			long id = Long.parseLong(q.f("reward_id"));
			RewardItem item = q.d.seed.reward_groups.stream().flatMap(g -> g.items.stream()).filter(x -> x.id == id).findFirst().orElse(null);
			if (item == null) return Res.notFound();
			if (item.cost > q.user.balance_available) return Res.text(402, "");
			q.user.balance_available -= item.cost;
			q.user.balance_requested += item.cost;
			return Res.json(201, m("confirmation_message", "Your " + item.reward_name + " is on its way to " + q.user.email + ". "
					+ Data.money(q.user.balance_available) + " is left to redeem.",
					"sharing_message", "I just got a " + item.reward_name + " for sharing prices with Norvorix!", "share_button_text", "Share"));
		});
		r.on("GET", "rewards/referral_message", q -> Res.text(200, referral(q.user)));
		r.on("GET", "rewards/([^/]+)", q -> {
			Map<String, String> promo = q.d.seed.promo_codes.get(q.args[1].toUpperCase());
			return promo == null ? Res.notFound() : Res.json(promo);
		});
	}

	private static Res signIn(Data d, User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		d.sessions.put(sid, u.id);
		Res res = Res.json(201, user(u));
		res.headers.put("Set-Cookie", cookie(sid, Data.now() + SESSION_SECONDS * 1000L, SESSION_SECONDS));
		return res;
	}

	/**
	 * The session cookie. The app's HTTP client reads only expires (in the Netscape form) and
	 * Preferences keeps a cookie only with an expiry, so it carries both expires and Max-Age.
	 */
	private static String cookie(String sid, long expires, int maxAge) {
		String date = DateTimeFormatter.ofPattern("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US).format(Instant.ofEpochMilli(expires).atOffset(ZoneOffset.UTC));
		return "sessionid=" + sid + "; expires=" + date + "; Max-Age=" + maxAge + "; Path=/";
	}

	private static User newUser(Data d, String first, String last, String email, String password) {
		User u = new User();
		u.id = d.id();
		u.first_name = first;
		u.last_name = last;
		u.email = email;
		u.password = password;
		d.users.put(u.id, u);
		return u;
	}

	private static boolean emailTaken(Req q) {
		User other = q.f("email") == null ? null : q.d.byEmail(q.f("email"));
		return other != null && other != q.user;
	}

	static Map<String, Object> user(User u) {
		return m("id", u.id, "first_name", u.first_name, "last_name", u.last_name, "email", u.email,
				"tracking_confirmations", u.tracking_confirmations, "facebook_id", blank(u.facebook_id), "facebook_token", blank(u.facebook_token));
	}

	private static Map<String, Object> profile(Data d, User u) {
		java.util.List<Entry> open = d.entries.values().stream().filter(e -> e.user_id == u.id && "Claim available".equals(e.status))
				.collect(Collectors.toList());
		int points = 10 * (int) d.entries.values().stream().filter(e -> e.user_id == u.id).count();
		return m("balance_pending", open.stream().mapToDouble(e -> e.offer_amount).sum(), "balance_available", u.balance_available,
				"balance_requested", u.balance_requested, "balance_redeemed", 0.0, "address_line1", blank(u.address_line1),
				"address_line2", blank(u.address_line2), "city", blank(u.city), "state", blank(u.state), "zip", blank(u.zip),
				"gender", blank(u.gender), "birthdate", u.birthdate, "points", points, "level", points / 100 + 1, "level_prefix", "Level", "invite_message", referral(u),
				"special_offer_message", open.isEmpty() ? null : "You have " + open.size() + " special offers to claim.",
				"confirmed", u.email != null);
	}

	/** Text fields the user has not filled in go out empty, as the app sends every one of them back. */
	private static String blank(String s) {
		return s == null ? "" : s;
	}

	private static String referral(User u) {
		return (u == null ? "Join me" : Data.name(u) + " invites you") + " to Norvorix: scan prices, share them and get rewards. "
				+ StubServer.HOST + "/" + (u == null ? "" : "invite/" + u.id);
	}
}
