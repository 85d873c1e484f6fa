// Seed data of ApiServer, the local replacement of the vendor's API for this app (not the real server's data).
// Read from seed.json; JSON keys are the snake_case form of the field names.
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Seed {

	public List<Location> locations;
	public List<Currency> currencies;
	public List<Country> countries;
	public List<Lookup> cuisines;
	// per location id
	public Map<String, List<Lookup>> malls, hotels, neighborhoods;
	public List<Merchant> merchants;
	public List<Outlet> outlets;
	public List<Offer> offers;
	public List<Product> products;
	public List<Message> messages;
	public List<ApiServer.User> users = new ArrayList<>();
	public Uber uber;
	public String defaultCurrency;
	public int membershipDays;

	public static class Location {
		public int id;
		public String name, nameAr, language, currency;
		public boolean active;
		public double lat, lng;
	}

	public static class Currency {
		public String id, name, translated, translatedAr;
		// value of one unit of the base currency (AED) in this currency
		public double rate;
	}

	public static class Country {
		public int id;
		public String name, nameAr, shortname, region;
		public boolean travel;
	}

	public static class Lookup {
		public String name, nameAr, value;
	}

	public static class Merchant {
		public int id;
		public String name, nameAr, description, category, digitalSection, logoUrl, logoSmallUrl, photoUrl, website,
				pdfUrl, merchantPin;
		public List<String> cuisines = new ArrayList<>();
		public List<String> heroUrls = new ArrayList<>();
		public boolean iswlcompany;
	}

	public static class Outlet {
		public int id, merchantId;
		// null for travel outlets, which have a billing country instead
		public Integer locationId;
		public String billingCountry, name, humanLocation, neighborhood = "", hotel = "", mall = "", telephone, email;
		public double lat, lng;
	}

	public static class Offer {
		public int id, merchantId, quantity;
		public String name, details, type, validFrom, expirationDate, voucherRestrictions;
		// in the base currency
		public double savings;
		// reusable offers count redemptions per calendar month, the others over their whole validity
		public boolean reusable;
		public List<Integer> outletIds = new ArrayList<>();
		public List<String> productSkus = new ArrayList<>();
	}

	public static class Product {
		public int magentoProductId, giftId;
		public String sku, name, details, description, image, url, type, location;
		public List<String> categories;
		public Map<String, String> prices;
	}

	public static class Message {
		public int msgId, trgPnt;
		public List<Integer> locationIds = new ArrayList<>();
		public String sDate, eDate, position, mEn, mAr;
	}

	public static class Uber {
		public String currency;
		public double maxKm, serviceKm, speedKmh;
		public List<UberProduct> products;
	}

	public static class UberProduct {
		public String productId, displayName;
		public double base, perKm, perMinute, minimum;
		public int eta;
	}

	static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	public static Seed read(Path file) throws IOException {
		return GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Seed.class);
	}

	public Merchant merchant(Integer id) {
		for (Merchant m : merchants)
			if (id != null && m.id == id)
				return m;
		return null;
	}

	public Outlet outlet(Integer id) {
		for (Outlet o : outlets)
			if (id != null && o.id == id)
				return o;
		return null;
	}

	public Offer offer(Integer id) {
		for (Offer o : offers)
			if (id != null && o.id == id)
				return o;
		return null;
	}

	public Product product(String sku) {
		for (Product p : products)
			if (p.sku.equals(sku))
				return p;
		return null;
	}

	public Currency currency(String id) {
		for (Currency c : currencies)
			if (c.id.equalsIgnoreCase(String.valueOf(id)))
				return c;
		return null;
	}

	public Country country(String shortname) {
		for (Country c : countries)
			if (c.shortname.equalsIgnoreCase(String.valueOf(shortname)))
				return c;
		return null;
	}

	public Message message(Integer id) {
		for (Message m : messages)
			if (id != null && m.msgId == id)
				return m;
		return null;
	}

	// name of a mall, hotel or neighbourhood value of a location ("" when unknown)
	public String lookupName(Map<String, List<Lookup>> lists, Integer locationId, String value, String language) {
		List<Lookup> list = lists.get(String.valueOf(locationId));
		if (list != null && value != null)
			for (Lookup l : list)
				if (l.value.equals(value))
					return ApiServer.tr(l.name, l.nameAr, language);
		return "";
	}
}
