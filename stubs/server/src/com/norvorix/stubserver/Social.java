// Part of the backend replacement (for tests and the start command): collections, bookmarks,
// follows, Facebook friends, likes, feeds, item and people search, and the home report.
package com.norvorix.stubserver;

import static com.norvorix.stubserver.Data.m;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norvorix.stubserver.Data.Added;
import com.norvorix.stubserver.Data.Coll;
import com.norvorix.stubserver.Data.Product;
import com.norvorix.stubserver.Data.User;
import com.norvorix.stubserver.StubServer.Req;
import com.norvorix.stubserver.StubServer.Res;
import com.norvorix.stubserver.StubServer.Router;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Social {

	private Social() {
	}

	static void register(Router r) {
		r.on("GET", "collections", q -> {
			if (q.q.containsKey("query")) {
				String query = q.q.get("query").toLowerCase();
				return collections(q, c -> c.name.toLowerCase().contains(query)
						|| (c.category_id != null && q.d.categories.get(c.category_id).name.toLowerCase().contains(query)), true);
			}
			if (q.flag("all")) return collections(q, c -> true, !q.flag("no_images"));
			return Res.json(report(q));
		});
		r.on("GET", "collections/user/(\\d+)", q -> q.d.users.containsKey(q.id(1))
				? collections(q, c -> c.user_id == q.id(1), !q.flag("no_images")) : Res.notFound());
		r.on("GET", "collections/my_feed", q -> q.user == null ? Res.forbidden() : Res.json(feed(q, myFeed(q.user), q.count(20))));
		r.on("GET", "collections/category/(\\d+)", q -> Res.json(feed(q, a -> a.coll != null && Long.valueOf(q.id(1)).equals(a.coll.category_id), q.count(20))));
		r.on("GET", "collections/user_feed/(\\d+)", q -> Res.json(feed(q, a -> a.user == q.id(1), q.count(20))));
		r.on("GET", "prices/most_liked", q -> Res.json(mostLiked(q, q.count(20))));
		r.on("GET", "collections/(\\d+)", q -> {
			Coll c = q.d.collections.get(q.id(1));
			if (c == null) return Res.notFound();
			Set<String> exclude = Data.split(q.q("exclude"));
			List<Map<String, Object>> list = new ArrayList<>();
			for (int i = c.items.size() - 1; i >= 0 && list.size() < q.count(20); i--) {
				Added a = c.items.get(i);
				if (!exclude.contains(q.d.products.get(a.item).upc)) list.add(q.d.pair(a.item, q.user, q.d.collection(c, q.user, false), a.seq));
			}
			return Res.json(list);
		});
		r.on("POST", "collections", q -> {
			if (q.user == null) return Res.forbidden();
			String name = q.f("name") == null ? null : q.f("name").trim();
			if (name == null || name.isEmpty()) return Res.bad();
			if (q.d.collections.values().stream().anyMatch(c -> c.user_id == q.user.id && c.name.equalsIgnoreCase(name))) return Res.conflict();
			Product p = q.f("upc") == null ? null : q.d.byUpc(q.f("upc"));
			if (q.f("upc") != null && p == null) return Res.notFound();
			Coll c = new Coll();
			c.id = q.d.id();
			c.user_id = q.user.id;
			c.name = name;
			c.updated = Data.now();
			if (q.f("category_id") != null) c.category_id = category(q);
			c.track = q.flag("track");
			q.d.collections.put(c.id, c);
			if (p != null) q.d.add(c, p.id, Data.now());
			return Res.json(201, q.d.collection(c, q.user, true));
		});
		r.on("PUT", "collections/(\\d+)", q -> {
			Coll c = q.d.collections.get(q.id(1));
			if (c == null) return Res.notFound();
			if (q.user == null || c.user_id != q.user.id) return Res.forbidden();
			String name = q.f("name") == null ? null : q.f("name").trim();
			if (name != null && q.d.collections.values().stream().anyMatch(x -> x != c && x.user_id == c.user_id && x.name.equalsIgnoreCase(name))) {
				return Res.conflict();
			}
			if (name != null && !name.isEmpty()) c.name = name;
			if (q.f("category_id") != null) c.category_id = category(q);
			if (q.f("track") != null) c.track = q.flag("track");
			c.updated = Data.now();
			return Res.json(q.d.collection(c, q.user, true));
		});
		r.on("DELETE", "collections/(\\d+)", q -> {
			Coll c = q.d.collections.get(q.id(1));
			if (c == null) return Res.notFound();
			if (q.user == null || c.user_id != q.user.id) return Res.forbidden();
			q.d.collections.remove(c.id);
			q.d.users.values().forEach(u -> u.follows_collections.remove(c.id));
			return Res.text(200, "Deleted");
		});
		r.on("PUT", "collections/(\\d+)/bookmark", q -> {
			Coll c = q.d.collections.get(q.id(1));
			if (c == null) return Res.notFound();
			if (q.user == null || c.user_id != q.user.id) return Res.forbidden();
			String url = q.f("url");
			if (url == null) return Res.bad();
			Product p = q.d.products.values().stream().filter(x -> x.owner == null && url.contains(x.upc)).findFirst().orElse(null);
			if (p == null) {
				if (c.bookmarks.contains(url)) return Res.conflict();
				c.bookmarks.add(url);
				return Res.text(200, "Noted");
			}
			return addItem(q.d, c, p);
		});
		r.on("PUT", "collections/(\\d+)/([^/]+)", q -> {
			Coll c = q.d.collections.get(q.id(1));
			Product p = q.d.byUpc(q.args[2]);
			if (c == null || p == null) return Res.notFound();
			if (q.user == null || c.user_id != q.user.id) return Res.forbidden();
			return addItem(q.d, c, p);
		});
		r.on("DELETE", "collections/(\\d+)/([^/]+)", q -> {
			Coll c = q.d.collections.get(q.id(1));
			Product p = q.d.byUpc(q.args[2]);
			if (c == null || p == null) return Res.notFound();
			if (q.user == null || c.user_id != q.user.id) return Res.forbidden();
			if (!c.items.removeIf(a -> a.item == p.id)) return Res.notFound();
			c.updated = Data.now();
			return Res.text(200, "Deleted");
		});
		r.on("PUT", "follow/(user|collection)/(\\d+)", q -> {
			if (q.user == null) return Res.forbidden();
			Set<Long> follows = follows(q);
			if (follows == null) return Res.notFound();
			if ("user".equals(q.args[1]) && q.id(2) == q.user.id) return Res.bad();
			return follows.add(q.id(2)) ? Res.text(201, "Created") : Res.conflict();
		});
		r.on("DELETE", "follow/(user|collection)/(\\d+)", q -> {
			if (q.user == null) return Res.forbidden();
			Set<Long> follows = follows(q);
			return follows != null && follows.remove(q.id(2)) ? Res.text(204, "") : Res.notFound();
		});
		r.on("GET", "follow/collection/(\\d+)", q -> {
			Coll c = q.d.collections.get(q.id(1));
			return c == null ? Res.notFound() : people(q, u -> u.follows_collections.contains(c.id));
		});
		r.on("GET", "follow/user/(\\d+)", q -> {
			User of = q.d.users.get(q.id(1));
			if (of == null) return Res.notFound();
			return people(q, q.flag("following") ? u -> of.follows_users.contains(u.id) : u -> u.follows_users.contains(of.id));
		});
		r.on("PUT", "follow/facebook_friends", q -> {
			if (q.user == null) return Res.forbidden();
			List<String> ids = new ArrayList<>();
			for (JsonElement f : JsonParser.parseString(q.f("friends")).getAsJsonArray()) ids.add(f.getAsJsonObject().get("id").getAsString());
			q.user.facebook_id = q.f.getOrDefault("facebook_id", q.user.facebook_id);
			q.user.facebook_token = q.f.getOrDefault("facebook_token", q.user.facebook_token);
			q.user.facebook_friends = ids;
			return Res.text(201, "Created");
		});
		r.on("GET", "follow/facebook_friends", q -> q.user == null ? Res.forbidden()
				: Res.json(Data.page(q.d.users.values().stream().filter(u -> u.facebook_id != null && q.user.facebook_friends.contains(u.facebook_id))
						.collect(Collectors.toList()), q.offset(), q.count(20)).stream().map(u -> q.d.userInfo(u, q.user, true)).collect(Collectors.toList())));
		r.on("GET", "users/search", q -> {
			String query = q.q.getOrDefault("query", "").toLowerCase();
			return people(q, u -> Data.name(u).toLowerCase().contains(query) || (u.email != null && u.email.toLowerCase().contains(query)));
		});
		r.on("GET", "search/products", q -> {
			Set<String> exclude = Data.split(q.q("exclude"));
			String query = q.q.getOrDefault("query", "").toLowerCase().trim();
			List<Product> found = q.d.products.values().stream().filter(p -> !exclude.contains(p.upc)).filter(p -> p.upc.equals(query)
					|| Stream.of(query.split("\\s+")).allMatch(w -> text(q.d, p).contains(w)))
					.sorted(Comparator.comparing(p -> p.name)).collect(Collectors.toList());
			return Res.json(found.stream().limit(20).map(p -> {
				Map<String, Object> pair = q.d.pair(p.id, q.user, null, null);
				pair.put("partial_results", found.size() > 20);
				return pair;
			}).collect(Collectors.toList()));
		});
		r.on("PUT", "products/like", q -> {
			if (q.user == null) return Res.forbidden();
			Product p = q.d.byUpc(q.f("upc"));
			if (p == null) return Res.notFound();
			boolean added = q.d.like(q.user, p.id, Data.now());
			return Res.text(added ? 201 : 200, String.valueOf(q.d.likes.stream().filter(l -> l.item == p.id).count()));
		});
	}

	private static String text(Data d, Product p) {
		return (p.name + " " + (p.retailer_id == null ? "" : d.retailers.get(p.retailer_id).name) + " " + (p.category == null ? "" : p.category))
				.toLowerCase();
	}

	private static Long category(Req q) {
		Long id = Long.valueOf(q.f("category_id"));
		if (!q.d.categories.containsKey(id)) throw new IllegalArgumentException("no category " + id);
		return id;
	}

	private static Res addItem(Data d, Coll c, Product p) {
		if (c.items.stream().anyMatch(a -> a.item == p.id)) return Res.conflict();
		d.add(c, p.id, Data.now());
		return Res.text(201, "Created");
	}

	private static Set<Long> follows(Req q) {
		boolean user = "user".equals(q.args[1]);
		if (user ? !q.d.users.containsKey(q.id(2)) : !q.d.collections.containsKey(q.id(2))) return null;
		return user ? q.user.follows_users : q.user.follows_collections;
	}

	private static Res people(Req q, Predicate<User> which) {
		Set<String> exclude = Data.split(q.q("exclude"));
		return Res.json(q.d.users.values().stream().filter(u -> !exclude.contains(String.valueOf(u.id))).filter(which).limit(20)
				.map(u -> q.d.userInfo(u, q.user, true)).collect(Collectors.toList()));
	}

	/** Collections newest first, paged by count and offset from the "starting" update time. */
	private static Res collections(Req q, Predicate<Coll> which, boolean images) {
		String starting = q.q("starting");
		List<Coll> list = q.d.collections.values().stream().filter(which)
				.filter(c -> starting == null || Data.fmt(c.updated).compareTo(starting) <= 0)
				.sorted(Comparator.comparingLong((Coll c) -> c.updated).thenComparingLong(c -> c.id).reversed()).collect(Collectors.toList());
		if (q.q("count") != null) list = Data.page(list, q.offset(), q.count(20));
		return Res.json(list.stream().map(c -> q.d.collection(c, q.user, images)).collect(Collectors.toList()));
	}

	private static Predicate<Added> myFeed(User me) {
		return a -> a.user != me.id && (me.follows_users.contains(a.user) || (a.coll != null && me.follows_collections.contains(a.coll.id)));
	}

	/** The items that went into collections or were liked, newest first, each item once, with where it came from. */
	private static List<Map<String, Object>> feed(Req q, Predicate<Added> which, int count) {
		Set<String> exclude = Data.split(q.q("exclude"));
		Set<Long> seen = new HashSet<>();
		return Stream.concat(q.d.collections.values().stream().flatMap(c -> c.items.stream()), q.d.likes.stream()).filter(which)
				.sorted(Comparator.comparingLong((Added a) -> a.time).thenComparingLong(a -> a.seq).reversed())
				.filter(a -> !exclude.contains(q.d.products.get(a.item).upc) && seen.add(a.item)).limit(count)
				.map(a -> q.d.pair(a.item, q.user, a.coll != null ? q.d.collection(a.coll, q.user, false)
						: m("name", "Likes", "user_info", q.d.userInfo(q.d.users.get(a.user), q.user, false), "update_time", Data.fmt(a.time)), a.seq))
				.collect(Collectors.toList());
	}

	private static List<Map<String, Object>> mostLiked(Req q, int count) {
		Set<String> exclude = Data.split(q.q("exclude"));
		Map<Long, Long> likes = q.d.likes.stream().collect(Collectors.groupingBy(a -> a.item, Collectors.counting()));
		Map<Long, Long> last = q.d.likes.stream().collect(Collectors.toMap(a -> a.item, a -> a.seq, Math::max));
		return likes.keySet().stream().filter(i -> !exclude.contains(q.d.products.get(i).upc))
				.sorted(Comparator.comparing((Long i) -> likes.get(i)).thenComparing(last::get).reversed()).limit(count)
				.map(i -> q.d.pair(i, q.user, null, likes.get(i))).collect(Collectors.toList());
	}

	private static Map<String, Object> report(Req q) {
		Data d = q.d;
		List<Map<String, Object>> highlights = new ArrayList<>();
		for (Data.Category c : d.categories.values()) {
			List<Map<String, Object>> items = feed(q, a -> a.coll != null && Long.valueOf(c.id).equals(a.coll.category_id), 4);
			if (c.visible && !items.isEmpty()) highlights.add(m("category", d.category(c.id), "items", items));
		}
		return m("featured_collections", d.collections.values().stream().filter(c -> !c.items.isEmpty())
						.sorted(Comparator.comparingInt((Coll c) -> d.followersOf(c).size()).thenComparingLong(c -> c.updated).reversed()).limit(6)
						.map(c -> d.collection(c, q.user, true)).collect(Collectors.toList()),
				"most_liked", mostLiked(q, 10), "my_feed", q.user == null ? List.of() : feed(q, myFeed(q.user), 10), "category_highlights", highlights);
	}
}
