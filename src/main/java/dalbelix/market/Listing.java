/*
 * Parses a seller's listing from JSON into typed fields, applying defaults and a price range
 * check. The result is exported as a flat JSON object with fixed numbered slots. readListing
 * validates and normalizes the input. toJson writes at most one category, three tags, three extra
 * images and three shipping options, and drops the rest. The status, listingId, sellerId and
 * timestamps are not read from JSON, so they keep their initial values unless something else sets
 * them before export. remaining is never exported.
 */
package dalbelix.market;

import dalbelix.Defaults;
import dalbelix.api.ErrorMessages;
import dalbelix.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class Listing {
	public String title = null;
	public Long price = null;
	public List<String> categories = new ArrayList<String>();
	public List<String> tags = new ArrayList<String>();
	public String description = null;
	public String mainImageUrl = null;
	public List<String> imageUrls = new ArrayList<String>();
	public List<ShippingOption> shippingOptions = new ArrayList<ShippingOption>();
	public Long expireTime = null;
	public Long quantity = null;
	public String region = null;
    public String currency = null;
	public String origin = null;
	public String escrow = null;

	public Long remaining = 0L;

    public ListingStatus status = ListingStatus.UNKNOWN;
    public String listingId = null;
    public String sellerId = null;
    public Long startTimestamp = 0L;
    public Long endTimestamp = 0L;

    public static final OrderType type = OrderType.LIST;

    /**
     * Maps each of the five ListingStatus constants to display text, so the final return acts as a
     * fallback.
     */
    public static String statusLabel(ListingStatus status) {
		switch (status) {
			case UNKNOWN:
				return "Unknown";
			case ACTIVE:
				return "Available";
			case PENDING:
				return "Pending";
			case SOLD:
				return "Sold";
			case CANCEL:
				return "Canceled";
		}
		return "Unknown";
	}
	
	@SneakyThrows
	public final void readListing(final JSONObject dataAsJson) throws InvalidFieldException {
		try {
			title = ApiUtil.cleanString((String)dataAsJson.get("title"));
			// title is checked first, so JSON missing both title and price reports the missing
			// title.
			if (title == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_TITLE.toString());
			}
			price = (Long)dataAsJson.get("price");
			if (price == null) {
				throw new InvalidFieldException(ErrorMessages.MISSING_PRICE.toString());
			}
			// Accepts prices from 1 to 10^17 inclusive: 0 and -5 are rejected, and
			// 100000000000000000 passes.
			if (price<=0||price>100000000000000000L) throw new InvalidFieldException(ErrorMessages.PRICE_OUT_OF_RANGE.toString());
			// The unchecked cast does not inspect elements, so a JSON array of numbers is accepted
			// here and fails only when an element is later used as a String.
			categories = (List<String>)dataAsJson.get("categories");
			if (categories == null) categories = new ArrayList<String>();
			tags = (List<String>)dataAsJson.get("tags");
			if (tags == null) tags = new ArrayList<String>();
			description = ApiUtil.cleanString((String)dataAsJson.get("description"));
			mainImageUrl = ApiUtil.cleanString((String)dataAsJson.get("itemMainImageURL"));
			imageUrls = (List<String>)dataAsJson.get("itemImageUrls");
			if (imageUrls == null) imageUrls = new ArrayList<String>();
			// Every element must be a JSON object, or the cast throws and readListing fails. A
			// missing shippingCost stays null in the option.
			JSONArray shippingMethodsList = (JSONArray)dataAsJson.get("shippingMethods");
			if (shippingMethodsList==null) {
				shippingOptions = new ArrayList<ShippingOption>();
			} else {
				// Reusing the list means a second readListing call on the same object replaces the
				// earlier options instead of appending to them.
				shippingOptions.clear();
				for (Object v : shippingMethodsList) {
					String methodName = (String)((JSONObject) v).get("shippingMethod");
					Long shippingCost = (Long)((JSONObject) v).get("shippingCost");
					shippingOptions.add(new ShippingOption(methodName, shippingCost));
				}
			}
			region = ApiUtil.cleanString((String)dataAsJson.get("region"));
			if (region == null) {
                // Missing region, currency and origin fall back to "Global", "NXT" and "FM";
                // escrow has no default and may stay null.
                region = "Global";
            }
            currency = ApiUtil.cleanString((String)dataAsJson.get("currency"));
            if (currency == null) {
                currency = "NXT";
            }
			expireTime = (Long)dataAsJson.get("expireTime");
			if (expireTime==null) expireTime = Defaults.DEFAULT_LISTING_EXPIRE_TIME;
			quantity = (Long)dataAsJson.get("quantity");
			// A missing or zero quantity becomes 1, while a negative value is kept as given.
			if (quantity==null||quantity == 0L) {
				quantity = 1L;
            }
			origin = ApiUtil.cleanString((String)dataAsJson.get("origin"));
			if (origin == null) origin = "FM";
			escrow = ApiUtil.cleanString((String)dataAsJson.get("escrow"));
		} catch (RuntimeException ex) {
			throw new InvalidFieldException(ex.getMessage());
		}
	}
	
	/**
	 * Produces fixed numbered keys whether or not data exists, because empty slots are written
	 * from null. For example, tags [a, b] give item_tag1=a and item_tag2=b, and item_tag3 comes
	 * from null.
	 */
	public final JSONObject toJson() {
		JSONObject listingJson = new JSONObject();
		
		listingJson.put("listing_id", ApiUtil.toJsonString(listingId));
		listingJson.put("seller_id", ApiUtil.toJsonString(sellerId));
		
		listingJson.put("item_title", ApiUtil.toJsonString(title));
		listingJson.put("item_status", statusLabel(status));
		listingJson.put("item_description", ApiUtil.toJsonString(description));
		
		// only the first category is exported
		for (int i=0;i<1;i++) {
			String category = null;
			if (categories!=null&&(i<categories.size())) {
				category = categories.get(i);
			}
			listingJson.put("category"+(i+1), ApiUtil.toJsonString(category));
		}
		for (int i=0;i<3;i++) {
			String tag = null;
			if (tags!=null&&(i<tags.size())) {
				tag = tags.get(i);
			}
			listingJson.put("item_tag"+(i+1), ApiUtil.toJsonString(tag));
		}
		for (int i=0;i<3;i++) {
			String imageUrl = null;
			if (imageUrls!=null&&(i<imageUrls.size())) {
				imageUrl = imageUrls.get(i);
			}
			listingJson.put("additional_image_"+(i+1)+"_URL", ApiUtil.toJsonString(imageUrl));
		}
		for (int i=0;i<3;i++) {
			// This placeholder fills missing shipping slots, so shippingMethodN comes from null
			// and its cost from 0.
			ShippingOption shipping = new ShippingOption(null, 0L);
			if (shippingOptions!=null&&(i<shippingOptions.size())) {
				shipping = shippingOptions.get(i);
			}
			listingJson.put("shippingMethod"+(i+1), ApiUtil.toJsonString(shipping.methodName));
			listingJson.put("shippingCost"+(i+1), ApiUtil.valueOrZero(shipping.cost));
		}
		listingJson.put("price", ApiUtil.valueOrZero(price));
		listingJson.put("main_image_url", ApiUtil.toJsonString(mainImageUrl));
		listingJson.put("region", ApiUtil.toJsonString(region));
        listingJson.put("currency", ApiUtil.toJsonString(currency));
		listingJson.put("quantity", ApiUtil.valueOrZero(quantity));
		listingJson.put("origin", ApiUtil.toJsonString(origin));
		listingJson.put("escrow", ApiUtil.toJsonString(escrow));
		listingJson.put("start_timestamp", ApiUtil.valueOrZero(startTimestamp));
		listingJson.put("end_timestamp", ApiUtil.valueOrZero(endTimestamp));
		return listingJson;
	}
}
