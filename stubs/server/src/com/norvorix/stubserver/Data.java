// The data of the backend replacement (for tests and the start command): the records it keeps in
// memory, loaded from stubs/server/seed.json at start and changed by requests, and the JSON shapes
// NorvorixAPI parses them from.
package com.norvorix.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Data {

	static final class Retailer {
		long id;
		String name, logo_large, logo_medium, logo_xlarge;
		Boolean matches_online_price;
	}

	static final class Shop {
		long id;
		Long retailer_id;
		String name, address, city, state, zip, phone, latitude, longitude, grade;
		Set<Long> flagged_by = new HashSet<>();
	}

	static final class Product {
		long id;
		Long retailer_id, owner;
		String name, upc, category, image_medium, image_large;
		Double offer;
		byte[] photo;
	}

	static final class OnlineStore {
		long id, retailer_id;
		String name, slug;
	}

	static final class Offer {
		long id, store_id, item_id;
		double price;
		Double shipping_price;
		String updated;
		Boolean can_price_match;
	}

	static final class Category {
		long id;
		String name, slug, image_medium, image_large;
		boolean visible;
	}

	static final class ProductCategory {
		String name, parameter;
	}

	static final class RewardItem {
		long id;
		String reward_name;
		double cost;
	}

	static final class RewardGroup {
		long id;
		String logo, description, source_name, range;
		List<RewardItem> items;
	}

	static final class User {
		long id;
		String first_name, last_name, email, password, image, facebook_id, facebook_token;
		boolean tracking_confirmations;
		String address_line1, address_line2, city, state, zip, gender, birthdate;
		double balance_available, balance_requested;
		Map<String, String> social = new HashMap<>();
		Set<Long> follows_users = new LinkedHashSet<>(), follows_collections = new LinkedHashSet<>();
		List<String> facebook_friends = new ArrayList<>();
	}

	static final class Coll {
		long id, user_id, updated;
		String name;
		Long category_id;
		boolean track;
		List<Added> items = new ArrayList<>();
		List<String> bookmarks = new ArrayList<>();
	}

	/** An item put in a collection, or liked (coll null): the events the feeds are made of. */
	static final class Added {
		long user, item, time, seq;
		Coll coll;
	}

	static final class Entry {
		long id, user_id, item_id, store_id, time;
		double price;
		Double offer_amount;
		String status;
		Set<String> flags = new HashSet<>();
	}

	static final class Tracker {
		long user, item, start, update;
		double alert_price;
	}

	static final class Seed {
		List<Retailer> retailers;
		List<Shop> stores;
		List<Product> products;
		List<OnlineStore> online_stores;
		List<Offer> online_prices;
		List<Category> collection_categories;
		List<ProductCategory> product_categories;
		List<RewardGroup> reward_groups;
		List<User> users;
		List<SeedCollection> collections;
		List<SeedEvent> likes, price_entries;
		Map<String, Map<String, String>> promo_codes;
		Map<String, String> house_ad;
		Map<String, Object> client;
	}

	static final class SeedCollection {
		long id, user_id;
		Long category_id;
		String name, date;
		List<String> upcs;
	}

	static final class SeedEvent {
		long user, store;
		String upc, date;
		double price;
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	final Map<Long, Retailer> retailers = new LinkedHashMap<>();
	final Map<Long, Shop> stores = new LinkedHashMap<>();
	final Map<Long, Product> products = new LinkedHashMap<>();
	final Map<Long, OnlineStore> onlineStores = new LinkedHashMap<>();
	final List<Offer> offers = new ArrayList<>();
	final Map<Long, Category> categories = new LinkedHashMap<>();
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Coll> collections = new LinkedHashMap<>();
	final Map<Long, Entry> entries = new LinkedHashMap<>();
	final List<Added> likes = new ArrayList<>();
	final List<Tracker> trackers = new ArrayList<>();
	final Map<String, Long> sessions = new HashMap<>();
	final Map<String, Long> devices = new HashMap<>();
	Seed seed;
	private long nextId = 1000, seq;

	static Data load(File file) throws Exception {
		Data d = new Data();
		Seed s = StubServer.GSON.fromJson(Files.readString(file.toPath()), Seed.class);
		d.seed = s;
		s.retailers.forEach(x -> d.retailers.put(x.id, x));
		s.stores.forEach(x -> d.stores.put(x.id, x));
		s.products.forEach(x -> d.products.put(x.id, x));
		s.online_stores.forEach(x -> d.onlineStores.put(x.id, x));
		d.offers.addAll(s.online_prices);
		s.collection_categories.forEach(x -> d.categories.put(x.id, x));
		s.users.forEach(x -> d.users.put(x.id, x));
		for (SeedCollection sc : s.collections) {
			Coll c = new Coll();
			c.id = sc.id;
			c.user_id = sc.user_id;
			c.name = sc.name;
			c.category_id = sc.category_id;
			d.collections.put(c.id, c);
			for (String upc : sc.upcs) d.add(c, d.byUpc(upc).id, parse(sc.date));
		}
		for (SeedEvent e : s.likes) d.like(d.users.get(e.user), d.byUpc(e.upc).id, parse(e.date));
		for (SeedEvent e : s.price_entries) d.newEntry(e.user, d.byUpc(e.upc).id, e.store, e.price, parse(e.date));
		return d;
	}

	long id() {
		return nextId++;
	}

	static long now() {
		return System.currentTimeMillis() / 1000 * 1000;
	}

	static long parse(String s) {
		return LocalDateTime.parse(s, TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static String fmt(long millis) {
		return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Set<String> split(String s) {
		return s == null ? Set.of() : new HashSet<>(Arrays.asList(s.split("-")));
	}

	static <T> List<T> page(List<T> list, int offset, int count) {
		return list.stream().skip(offset).limit(count).collect(Collectors.toList());
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2)
				* Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
		return 3958.75 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String money(double v) {
		return String.format(Locale.US, "$%.2f", v);
	}

	// --- records ---------------------------------------------------------------------------------

	Product byUpc(String upc) {
		return products.values().stream().filter(p -> p.upc.equals(upc)).findFirst().orElse(null);
	}

	User byEmail(String email) {
		return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	Entry newEntry(long user, long item, long store, double price, long time) {
		Entry e = new Entry();
		e.id = id();
		e.user_id = user;
		e.item_id = item;
		e.store_id = store;
		e.price = price;
		e.time = time;
		e.offer_amount = products.get(item).offer;
		if (e.offer_amount != null) e.status = "Claim available";
		entries.put(e.id, e);
		return e;
	}

	void add(Coll c, long item, long time) {
		Added a = new Added();
		a.user = c.user_id;
		a.item = item;
		a.time = time;
		a.seq = seq++;
		a.coll = c;
		c.items.add(a);
		c.updated = Math.max(c.updated, time);
	}

	boolean like(User u, long item, long time) {
		if (likes.stream().anyMatch(l -> l.user == u.id && l.item == item)) return false;
		Added a = new Added();
		a.user = u.id;
		a.item = item;
		a.time = time;
		a.seq = seq++;
		likes.add(a);
		return true;
	}

	List<Entry> visibleEntries(Predicate<Entry> p) {
		return entries.values().stream().filter(e -> e.flags.isEmpty() && p.test(e)).sorted(newestFirst()).collect(Collectors.toList());
	}

	static Comparator<Entry> newestFirst() {
		return Comparator.comparingLong((Entry e) -> e.time).thenComparingLong(e -> e.id).reversed();
	}

	Set<Long> followersOf(Coll c) {
		return users.values().stream().filter(u -> u.follows_collections.contains(c.id)).map(u -> u.id).collect(Collectors.toSet());
	}

	Tracker tracker(long user, long item) {
		return trackers.stream().filter(t -> t.user == user && t.item == item).findFirst().orElse(null);
	}

	/** A placeholder picture in a colour taken from its name, or a user item's photo as uploaded and rotated. */
	byte[] image(String name) throws Exception {
		if (name.startsWith("user-item-")) {
			Product p = products.get(Long.parseLong(name.replaceAll("\\D", "")));
			if (p != null && p.photo != null) return p.photo;
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xffffff;
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Turns a stored photo by quarter turns; a photo that is no readable image stays as it is. */
	static byte[] rotate(byte[] photo, double degrees) throws Exception {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(photo));
		if (src == null) return photo;
		for (int q = (int) (((Math.round(degrees / 90) % 4) + 4) % 4); q > 0; q--) {
			BufferedImage dst = new BufferedImage(src.getHeight(), src.getWidth(), BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < src.getWidth(); x++)
				for (int y = 0; y < src.getHeight(); y++) dst.setRGB(src.getHeight() - 1 - y, x, src.getRGB(x, y));
			src = dst;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(src, "png", out);
		return out.toByteArray();
	}

	// --- JSON shapes -----------------------------------------------------------------------------

	Map<String, Object> retailer(Long id) {
		Retailer r = id == null ? null : retailers.get(id);
		return r == null ? null : m("id", r.id, "name", r.name, "logo_large", r.logo_large, "logo_medium", r.logo_medium,
				"logo_xlarge", r.logo_xlarge, "matches_online_price", r.matches_online_price);
	}

	Map<String, Object> product(long id) {
		Product p = products.get(id);
		String own = StubServer.HOST + "/img/user-item-" + p.id + ".png";
		return m("id", p.id, "name", p.name, "image_medium", p.owner == null ? p.image_medium : own,
				"image_large", p.owner == null ? p.image_large : own, "retailer", retailer(p.retailer_id), "upc", p.upc);
	}

	Map<String, Object> store(Shop s, User viewer, Double lat, Double lon) {
		List<Entry> mine = viewer == null ? List.of() : visibleEntries(e -> e.user_id == viewer.id);
		String address = s.address == null ? "" : s.address;
		if (s.city != null) address += (address.isEmpty() ? "" : ", ") + s.city;
		if (s.state != null || s.zip != null) address += (address.isEmpty() ? "" : ", ")
				+ ((s.state == null ? "" : s.state) + " " + (s.zip == null ? "" : s.zip)).trim();
		return m("id", s.id, "retailer", retailer(s.retailer_id), "name", s.name, "grade", s.grade == null ? "" : s.grade, "full_address", address,
				"latitude", s.latitude, "longitude", s.longitude,
				"distance", lat == null || s.latitude == null ? null : miles(lat, lon, Double.parseDouble(s.latitude), Double.parseDouble(s.longitude)),
				"count", String.valueOf(entries.values().stream().filter(e -> e.store_id == s.id).count()),
				"recent", viewer == null ? null : mine.stream().limit(5).anyMatch(e -> e.store_id == s.id),
				"most_visited", viewer == null ? null : mostVisited(viewer).stream().findFirst().map(x -> x.id == s.id).orElse(false));
	}

	/** A zip's centre: the mean position of its stores that have one; null when none has. */
	double[] zipCentre(String zip) {
		List<Shop> located = stores.values().stream().filter(s -> zip != null && zip.equals(s.zip) && s.latitude != null).collect(Collectors.toList());
		return located.isEmpty() ? null : new double[] { located.stream().mapToDouble(s -> Double.parseDouble(s.latitude)).average().getAsDouble(),
				located.stream().mapToDouble(s -> Double.parseDouble(s.longitude)).average().getAsDouble() };
	}

	List<Shop> mostVisited(User u) {
		Map<Long, Long> counts = entries.values().stream().filter(e -> e.user_id == u.id)
				.collect(Collectors.groupingBy(e -> e.store_id, Collectors.counting()));
		return counts.keySet().stream().sorted(Comparator.comparing(counts::get).reversed()).map(stores::get).collect(Collectors.toList());
	}

	Map<String, Object> entry(Entry e, User viewer) {
		Tracker t = viewer == null ? null : tracker(viewer.id, e.item_id);
		return m("id", e.id, "item", product(e.item_id), "store", store(stores.get(e.store_id), null, null, null), "price", e.price,
				"date_observed", fmt(e.time), "offer_amount", e.offer_amount, "status", e.status, "tracker", t == null ? null : tracker(t));
	}

	/** The prices an item has now: the newest entry at each store and the online stores' prices, cheapest (with shipping) first. */
	List<Map<String, Object>> currentPrices(long item) {
		List<Map<String, Object>> list = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		for (Entry e : visibleEntries(e -> e.item_id == item)) {
			if (!seen.add(e.store_id)) continue;
			Shop s = stores.get(e.store_id);
			list.add(m("id", e.id, "store", m("id", s.id, "retailer", retailer(s.retailer_id), "name", s.name), "item", product(item),
					"price", e.price, "price_update_date", fmt(e.time), "shipping_price", 0.0, "price_with_shipping", e.price, "available_price", e.price));
		}
		offers.stream().filter(o -> o.item_id == item).forEach(o -> list.add(offer(o)));
		list.sort(Comparator.comparingDouble(x -> (Double) x.get("price_with_shipping")));
		return list;
	}

	Map<String, Object> offer(Offer o) {
		OnlineStore s = onlineStores.get(o.store_id);
		double shipping = o.shipping_price == null ? 0 : o.shipping_price;
		return m("id", o.id, "store", onlineStore(s), "item", product(o.item_id), "price", o.price, "price_update_date", o.updated,
				"shipping_price", o.shipping_price, "price_with_shipping", o.price + shipping, "available_price", o.price,
				"can_price_match", o.can_price_match);
	}

	Map<String, Object> onlineStore(OnlineStore s) {
		return m("id", s.id, "retailer", retailer(s.retailer_id), "name", s.name, "slug", s.slug);
	}

	Offer lowestOffer(long item) {
		return offers.stream().filter(o -> o.item_id == item).min(Comparator.comparingDouble(o -> o.price)).orElse(null);
	}

	/** An item as the lists show it: its newest price entry (or the item alone), its cheapest online price, and the collection it came from. */
	Map<String, Object> pair(long item, User viewer, Map<String, Object> from, Long sortId) {
		List<Entry> newest = visibleEntries(e -> e.item_id == item);
		Offer low = lowestOffer(item);
		Double price = newest.isEmpty() ? null : newest.get(0).price;
		return m("entry", newest.isEmpty() ? m("item", product(item)) : entry(newest.get(0), viewer),
				"lowest_current_online_entry", low == null ? null : offer(low),
				"savings", low != null && price != null && low.price < price ? money(price - low.price) : null,
				"sort_id", sortId, "collection", from);
	}

	Map<String, Object> collection(Coll c, User viewer, boolean images) {
		List<String> pics = new ArrayList<>();
		for (int i = c.items.size() - 1; i >= 0 && pics.size() < 4; i--) pics.add((String) product(c.items.get(i).item).get("image_medium"));
		return m("id", c.id, "name", c.name, "short_name", c.name.length() > 20 ? c.name.substring(0, 20) : c.name,
				"images", images ? pics : null, "user_info", userInfo(users.get(c.user_id), viewer, false), "update_time", fmt(c.updated),
				"follower_count", String.valueOf(followersOf(c).size()), "followed", viewer != null && viewer.follows_collections.contains(c.id),
				"track", c.track, "category", c.category_id == null ? m() : category(c.category_id));
	}

	Map<String, Object> category(Long id) {
		Category c = id == null ? null : categories.get(id);
		return c == null ? null : m("id", c.id, "name", c.name, "visible", c.visible, "image_medium", c.image_medium,
				"image_large", c.image_large, "slug", c.slug);
	}

	static String name(User u) {
		String n = ((u.first_name == null ? "" : u.first_name) + " " + (u.last_name == null ? "" : u.last_name)).trim();
		return n.isEmpty() ? "Norvorix user " + u.id : n;
	}

	Map<String, Object> userInfo(User u, User viewer, boolean recent) {
		List<Added> added = collections.values().stream().filter(c -> c.user_id == u.id).flatMap(c -> c.items.stream())
				.sorted(Comparator.comparingLong((Added a) -> a.seq).reversed()).collect(Collectors.toList());
		String location = ((u.city == null ? "" : u.city) + (u.city != null && u.state != null ? ", " : "") + (u.state == null ? "" : u.state));
		return m("user_id", u.id, "followed", viewer != null && viewer.follows_users.contains(u.id), "user_name", name(u),
				"user_image", u.image != null ? u.image : StubServer.HOST + "/img/user-" + u.id + ".png",
				"user_item_count", String.valueOf(added.stream().map(a -> a.item).distinct().count()),
				"user_follower_count", String.valueOf(users.values().stream().filter(x -> x.follows_users.contains(u.id)).count()),
				"user_following_count", String.valueOf(u.follows_users.size()), "user_location", location.isEmpty() ? null : location,
				"recent_items", recent ? added.stream().limit(3).map(a -> pair(a.item, viewer, collection(a.coll, viewer, false), a.seq)).collect(Collectors.toList()) : null);
	}

	Map<String, Object> tracker(Tracker t) {
		List<Map<String, Object>> prices = currentPrices(t.item);
		return m("alert_price", t.alert_price, "current_lowest_price_entry", prices.isEmpty() ? null : prices.get(0),
				"item", product(t.item), "start_time", fmt(t.start), "update_time", fmt(t.update));
	}
}
