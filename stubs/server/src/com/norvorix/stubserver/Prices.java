// Part of the backend replacement (for tests and the start command): stores, items, user items,
// price entries, price reports, claims, online stores and deals, and price alerts (trackers).
package com.norvorix.stubserver;

import static com.norvorix.stubserver.Data.m;

import com.norvorix.stubserver.Data.Entry;
import com.norvorix.stubserver.Data.Offer;
import com.norvorix.stubserver.Data.Product;
import com.norvorix.stubserver.Data.Shop;
import com.norvorix.stubserver.Data.Tracker;
import com.norvorix.stubserver.Data.User;
import com.norvorix.stubserver.StubServer.Req;
import com.norvorix.stubserver.StubServer.Res;
import com.norvorix.stubserver.StubServer.Router;

import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Prices {

	static final String OPEN = "Claim available", SUBMITTED = "Claim submitted";

	private Prices() {
	}

	static void register(Router r) {
		r.on("GET", "stores", Prices::stores);
		r.on("GET", "stores/(\\d+)", q -> {
			Shop s = q.d.stores.get(q.id(1));
			return s == null ? Res.notFound() : Res.json(q.d.store(s, q.user, null, null));
		});
		r.on("POST", "stores", q -> {
			if (q.user == null) return Res.forbidden();
			if (q.f("name") == null) return Res.bad();
			Shop s = new Shop();
			s.id = q.d.id();
			s.name = q.f("name");
			s.latitude = q.f("latitude");
			s.longitude = q.f("longitude");
			s.address = q.f("address");
			s.city = q.f("city");
			s.state = q.f("state");
			s.zip = q.f("zip");
			s.phone = q.f("phone");
			// A store added with a zip and no position is placed at the zip's centre.
			double[] centre = s.latitude == null ? q.d.zipCentre(s.zip) : null;
			if (centre != null) {
				s.latitude = String.valueOf(centre[0]);
				s.longitude = String.valueOf(centre[1]);
			}
			q.d.stores.put(s.id, s);
			return Res.json(201, q.d.store(s, q.user, null, null));
		});
		r.on("DELETE", "stores/(\\d+)", q -> {
			Shop s = q.d.stores.get(q.id(1));
			if (s == null) return Res.notFound();
			if (!"doesnt_exist".equals(q.q("reason"))) return Res.bad();
			if (q.user == null) return Res.forbidden();
			s.flagged_by.add(q.user.id);
			return Res.text(200, "Flagged");
		});
		r.on("GET", "products", q -> {
			Product p = q.d.byUpc(q.q("upc"));
			return p == null ? Res.notFound() : Res.json(q.d.product(p.id));
		});
		r.on("POST", "products/submit", q -> {
			if (q.user == null) return Res.forbidden();
			if (q.f("item_input") == null || q.f("item_name") == null) return Res.bad();
			if (q.d.byUpc(q.f("item_input")) != null) return Res.conflict();
			return Res.created(userItem(q).id);
		});
		r.on("POST", "userproducts/submit", q -> {
			if (q.user == null) return Res.forbidden();
			Shop s = q.d.stores.get(Long.parseLong(q.f("store_id")));
			if (s == null || q.f("item_input") == null) return Res.notFound();
			double price = price(q.f("price_input"));
			Product p = q.d.byUpc(q.f("item_input"));
			if (p == null) p = userItem(q);
			replace(q);
			return Res.created(q.d.newEntry(q.user.id, p.id, s.id, price, Data.now()).id);
		});
		r.on("PUT", "userproducts/(\\d+)", q -> {
			if (q.user == null) return Res.forbidden();
			Product p = q.d.products.get(q.id(1));
			if (p == null || p.owner == null) return Res.notFound();
			if (p.owner != q.user.id) return Res.forbidden();
			double angle = Double.parseDouble(q.f("rotation_angle"));
			if (p.photo != null) p.photo = Data.rotate(p.photo, angle);
			return Res.json(q.d.product(p.id));
		});
		r.on("GET", "products/(\\d+)", q -> {
			Product p = q.d.products.get(q.id(1));
			if (p == null || !q.flag("alternates")) return Res.bad();
			Set<String> words = words(p.name);
			return Res.json(q.d.products.values().stream().filter(x -> x != p && x.owner == null)
					.filter(x -> p.category != null ? p.category.equals(x.category) : words(x.name).stream().anyMatch(words::contains))
					.sorted(Comparator.comparing(x -> x.name)).map(x -> q.d.product(x.id)).collect(Collectors.toList()));
		});
		r.on("GET", "products/browse", q -> Res.json(m("categories", q.d.categories.keySet().stream().map(q.d::category).collect(Collectors.toList()),
				"online_stores", q.d.onlineStores.values().stream().map(q.d::onlineStore).collect(Collectors.toList()))));
		r.on("POST", "prices", q -> {
			if (q.user == null) return Res.forbidden();
			Shop s = q.d.stores.get(Long.parseLong(q.f("store_id")));
			if (s == null) return Res.notFound();
			double price = price(q.f("price_input"));
			String itemId = q.f("item_id") != null ? q.f("item_id") : q.f("correct_item");
			Product p = itemId != null ? q.d.products.get(Long.parseLong(itemId)) : q.d.byUpc(q.f("item_input"));
			if (p == null) return Res.notFound();
			replace(q);
			return Res.created(q.d.newEntry(q.user.id, p.id, s.id, price, Data.now()).id);
		});
		r.on("GET", "prices", q -> {
			if (q.user == null) return Res.forbidden();
			long uid = q.user.id;
			Stream<Entry> list = q.d.entries.values().stream().filter(e -> e.user_id == uid).sorted(Data.newestFirst());
			if (q.q("multiple_claims") != null) {
				Entry first = q.d.entries.get(Long.parseLong(q.q("multiple_claims")));
				if (first == null || first.user_id != uid) return Res.notFound();
				String day = Data.fmt(first.time).substring(0, 10);
				list = list.filter(e -> e != first && e.store_id == first.store_id && OPEN.equals(e.status) && Data.fmt(e.time).startsWith(day));
			}
			if (q.flag("onlyoffers")) list = list.filter(e -> e.offer_amount != null && (!"false".equals(q.q("alloffers")) || OPEN.equals(e.status)));
			if (q.q("starting") != null) list = list.filter(e -> e.id <= Long.parseLong(q.q("starting")));
			return Res.json(list.skip(q.offset()).limit(q.count(20)).map(e -> q.d.entry(e, q.user)).collect(Collectors.toList()));
		});
		r.on("GET", "prices/store/(\\d+)", q -> {
			if (!q.d.stores.containsKey(q.id(1))) return Res.notFound();
			long starting = q.q("starting") == null ? Long.MAX_VALUE : Long.parseLong(q.q("starting"));
			return Res.json(Data.page(q.d.visibleEntries(e -> e.store_id == q.id(1) && e.id <= starting), q.offset(), q.count(20))
					.stream().map(e -> q.d.entry(e, q.user)).collect(Collectors.toList()));
		});
		r.on("GET", "price_reports/(\\d+)", q -> {
			Entry e = q.d.entries.get(q.id(1));
			if (e == null) return Res.notFound();
			if (q.user == null || e.user_id != q.user.id) return Res.forbidden();
			return Res.json(report(q, e, e.item_id));
		});
		r.on("GET", "public_price_reports/(\\d+)", q -> {
			Entry e = q.d.entries.get(q.id(1));
			return e == null ? Res.notFound() : Res.json(report(q, e, e.item_id));
		});
		r.on("GET", "public_price_reports", q -> {
			Product p = q.q("upc") != null ? q.d.byUpc(q.q("upc")) : q.d.products.get(Long.parseLong(q.q("entryless_item")));
			if (p == null) return Res.notFound();
			List<Entry> newest = q.q("upc") != null ? q.d.visibleEntries(e -> e.item_id == p.id) : List.of();
			return Res.json(report(q, newest.isEmpty() ? null : newest.get(0), p.id));
		});
		r.on("DELETE", "prices/(\\d+)", q -> {
			String reason = q.q("reason");
			if (!List.of("delete", "incorrect_item", "incorrect_price", "incorrect_store").contains(reason)) return Res.bad();
			Entry e = q.d.entries.get(q.id(1));
			if (e == null) return Res.notFound();
			if (q.user == null || ("delete".equals(reason) && e.user_id != q.user.id)) return Res.forbidden();
			if ("delete".equals(reason)) q.d.entries.remove(e.id);
			else e.flags.add(reason);
			return Res.text(200, "delete".equals(reason) ? "Deleted" : "Flagged");
		});
		r.on("PUT", "rebates/rebates", q -> {
			if (q.user == null) return Res.forbidden();
			if (!"submitted".equals(q.f("status"))) return Res.bad();
			Entry e = q.d.entries.get(Long.parseLong(q.f("entry_id")));
			if (e == null || e.user_id != q.user.id) return Res.notFound();
			if (e.offer_amount == null) return Res.bad();
			int n = 0;
			for (String id : (q.f("entry_id") + "-" + (q.f("multiple_claims") == null ? "" : q.f("multiple_claims"))).split("-+")) {
				Entry c = q.d.entries.get(Long.parseLong(id));
				if (c == null || c.user_id != q.user.id || !OPEN.equals(c.status)) continue;
				c.status = SUBMITTED;
				q.user.balance_available += c.offer_amount;
				n++;
			}
			return Res.text(200, "Submitted " + n);
		});
		r.on("GET", "prices/deals_report", q -> Res.json(m("online_stores", q.d.onlineStores.values().stream().map(q.d::onlineStore).collect(Collectors.toList()),
				"featured_deals", q.d.offers.stream().map(o -> o.item_id).distinct().map(i -> q.d.pair(i, q.user, null, null))
						.sorted(Comparator.comparingDouble((Map<String, Object> p) -> p.containsKey("savings")
								? Double.parseDouble(((String) p.get("savings")).substring(1)) : -1).reversed())
						.limit(10).collect(Collectors.toList()))));
		r.on("GET", "online_stores/(\\d+)/browse", q -> {
			if (!q.d.onlineStores.containsKey(q.id(1))) return Res.notFound();
			long starting = q.q("starting") == null ? Long.MAX_VALUE : Long.parseLong(q.q("starting"));
			List<Offer> offers = q.d.offers.stream().filter(o -> o.store_id == q.id(1) && o.id <= starting)
					.filter(o -> q.q("category") == null || q.q("category").equals(q.d.products.get(o.item_id).category))
					.sorted(Comparator.comparingLong((Offer o) -> o.id).reversed()).collect(Collectors.toList());
			return Res.json(Data.page(offers, q.offset(), q.count(20)).stream().map(o -> {
				Map<String, Object> p = q.d.pair(o.item_id, q.user, null, o.id);
				p.put("lowest_current_online_entry", q.d.offer(o));
				return p;
			}).collect(Collectors.toList()));
		});
		r.on("GET", "online_stores/(\\d+)/categories", q -> {
			Set<String> used = q.d.offers.stream().filter(o -> o.store_id == q.id(1)).map(o -> q.d.products.get(o.item_id).category)
					.collect(Collectors.toSet());
			return Res.json(q.d.seed.product_categories.stream().filter(c -> used.contains(c.parameter)).collect(Collectors.toList()));
		});
		r.on("PUT", "tracking/(\\d+)/(\\d+)", q -> {
			if (q.user == null || q.user.id != q.id(1)) return Res.forbidden();
			if (!q.d.products.containsKey(q.id(2))) return Res.notFound();
			double alert = Double.parseDouble(q.f("alert_price"));
			Tracker t = q.d.tracker(q.user.id, q.id(2));
			boolean created = t == null;
			if (created) {
				t = new Tracker();
				t.user = q.user.id;
				t.item = q.id(2);
				t.start = Data.now();
				q.d.trackers.add(t);
			}
			t.alert_price = alert;
			t.update = Data.now();
			return Res.json(created ? 201 : 200, q.d.tracker(t));
		});
		r.on("GET", "tracking/(\\d+)/(\\d+)", q -> {
			if (q.user == null || q.user.id != q.id(1)) return Res.forbidden();
			Tracker t = q.d.tracker(q.id(1), q.id(2));
			return t == null ? Res.notFound() : Res.json(q.d.tracker(t));
		});
		r.on("GET", "tracking/(\\d+)", q -> {
			if (q.user == null || q.user.id != q.id(1)) return Res.forbidden();
			String starting = q.q("starting");
			return Res.json(Data.page(q.d.trackers.stream().filter(t -> t.user == q.id(1))
					.filter(t -> starting == null || Data.fmt(t.update).compareTo(starting) <= 0)
					.sorted(Comparator.comparingLong((Tracker t) -> t.update).thenComparingLong(t -> q.d.trackers.indexOf(t)).reversed())
					.collect(Collectors.toList()), q.offset(), q.count(20)).stream().map(q.d::tracker).collect(Collectors.toList()));
		});
		r.on("DELETE", "tracking/(\\d+)/(\\d+)", q -> {
			if (q.user == null || q.user.id != q.id(1)) return Res.forbidden();
			Tracker t = q.d.tracker(q.id(1), q.id(2));
			if (t == null) return Res.notFound();
			q.d.trackers.remove(t);
			return Res.text(200, "Deleted");
		});
	}

	private static Res stores(Req q) {
		Data d = q.d;
		if (q.flag("most_visited")) {
			return Res.json(q.user == null ? List.of() : d.mostVisited(q.user).stream().map(s -> d.store(s, q.user, null, null)).collect(Collectors.toList()));
		}
		Set<String> exclude = Data.split(q.q("exclude"));
		String name = q.q("name") == null ? null : q.q("name").toLowerCase();
		Stream<Shop> shops = d.stores.values().stream()
				.filter(s -> s.flagged_by.size() < 3 && (q.user == null || !s.flagged_by.contains(q.user.id)))
				.filter(s -> !exclude.contains(String.valueOf(s.id)))
				.filter(s -> name == null || s.name.toLowerCase().contains(name)
						|| (s.retailer_id != null && d.retailers.get(s.retailer_id).name.toLowerCase().contains(name)));
		if (q.q("lat") == null) {
			String zip = q.q("zip");
			// Distances of a zip search are from the zip's centre.
			double[] centre = d.zipCentre(zip);
			return Res.json(shops.filter(s -> zip == null || zip.equals(s.zip)).sorted(Comparator.comparing(s -> s.name))
					.map(s -> d.store(s, q.user, centre == null ? null : centre[0], centre == null ? null : centre[1])).collect(Collectors.toList()));
		}
		double lat = Double.parseDouble(q.q("lat")), lon = Double.parseDouble(q.q("lon"));
		double latSpan = q.q("lat_span") == null ? 0 : Double.parseDouble(q.q("lat_span"));
		double lonSpan = q.q("lon_span") == null ? 0 : Double.parseDouble(q.q("lon_span"));
		Comparator<Map<String, Object>> order = Comparator.comparingDouble(s -> (Double) s.get("distance"));
		if ("scan-count".equals(q.q("sort"))) order = Comparator.comparing((Map<String, Object> s) -> Long.parseLong((String) s.get("count"))).reversed();
		return Res.json(shops.filter(s -> s.latitude != null).map(s -> d.store(s, q.user, lat, lon))
				.filter(s -> latSpan == 0 ? (Double) s.get("distance") <= 50
						: Math.abs(Double.parseDouble((String) s.get("latitude")) - lat) <= latSpan / 2
								&& Math.abs(Double.parseDouble((String) s.get("longitude")) - lon) <= lonSpan / 2)
				.sorted(order).limit(25).collect(Collectors.toList()));
	}

	private static double price(String input) {
		return Double.parseDouble(input.replace("$", "").replace(",", "").trim());
	}

	private static Set<String> words(String name) {
		return Stream.of(name.toLowerCase().split("\\W+")).filter(w -> w.length() >= 4).collect(Collectors.toSet());
	}

	private static Product userItem(Req q) {
		Product p = new Product();
		p.id = q.d.id();
		p.upc = q.f("item_input");
		p.name = q.f("item_name");
		p.owner = q.user.id;
		p.photo = q.f("item_image") == null ? null : Base64.getMimeDecoder().decode(q.f("item_image"));
		q.d.products.put(p.id, p);
		return p;
	}

	/** A new entry that corrects an earlier one of the same user takes its place. */
	private static void replace(Req q) {
		if (q.f("original_price_entry") == null) return;
		Entry old = q.d.entries.get(Long.parseLong(q.f("original_price_entry")));
		if (old != null && old.user_id == q.user.id) q.d.entries.remove(old.id);
	}

	private static Map<String, Object> report(Req q, Entry e, long item) {
		Data d = q.d;
		List<Map<String, Object>> prices = d.currentPrices(item);
		Map<String, Object> low = prices.isEmpty() ? null : prices.get(0);
		String action;
		if (e != null && OPEN.equals(e.status)) {
			action = "<p>This price earns a special offer of " + Data.money(e.offer_amount) + ". Take a photo of your receipt to claim it.</p>";
		} else if (e != null && e.offer_amount != null) {
			action = "<p>Your claim of " + Data.money(e.offer_amount) + " has been submitted.</p>";
		} else if (e == null || low == null || (Double) low.get("price_with_shipping") >= e.price) {
			action = e == null ? "<p>No price has been shared for this item yet.</p>" : "<p>" + Data.money(e.price) + " is the lowest price we know.</p>";
		} else {
			double lowest = (Double) low.get("price_with_shipping");
			action = "<p>" + ((Map<?, ?>) low.get("store")).get("name") + " has it for " + Data.money(lowest) + ", " + Data.money(e.price - lowest) + " less.</p>";
		}
		Product p = d.products.get(item);
		User viewer = q.user;
		return m("user_price", e == null ? m("item", d.product(item)) : d.entry(e, viewer), "current_prices", prices,
				"recommendation", m("action", action, "complete_terms_link", StubServer.HOST + "/offers/terms/" + item,
						"button1_text", e != null && OPEN.equals(e.status) ? "Take Photo of Receipt" : null),
				"most_related", !q.flag("most_related") || p.category == null ? null : d.products.values().stream()
						.filter(x -> x != p && p.category.equals(x.category)).limit(6).map(x -> d.pair(x.id, viewer, null, null)).collect(Collectors.toList()),
				"collections", !q.flag("collections") ? null : d.collections.values().stream().filter(c -> c.items.stream().anyMatch(a -> a.item == item))
						.limit(6).map(c -> d.collection(c, viewer, true)).collect(Collectors.toList()),
				"item_info_url", StubServer.HOST + "/items/" + item);
	}
}
