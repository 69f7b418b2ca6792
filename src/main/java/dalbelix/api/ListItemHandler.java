/*
 * Turns a listing request into a Listing and asks the Marketplace to create it, answering with the
 * new listing id or the marketplace's error as JSON. The seller comes from the secret phrase, and
 * that same phrase is passed to createListing. Numbers that are missing or unparsable never reject
 * the request: price and shipping costs fall back to null, quantity to 1 and expiry to the
 * default. Only a missing secret phrase ends the request before the marketplace is called.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.Defaults;
import dalbelix.crypto.ByteUtils;
import dalbelix.util.ApiUtil;
import dalbelix.market.Listing;
import dalbelix.market.MarketInfo;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;
import dalbelix.market.ShippingOption;

/**
 * Holds no per-request state, so the single instance can be shared; each call builds its own
 * Listing and response.
 */
public final class ListItemHandler extends ApiHandler {
    static final ListItemHandler instance = new ListItemHandler();

    private ListItemHandler() {
        // The names handed to ApiHandler are exactly the request parameters read in handleRequest.
        super("item_title", "price", "usersSecretPhrase",
                "category1", "item_tag1","item_tag2",
                "item_tag3", "item_description",
                "main_image_url",
                "additional_image_1_URL", "additional_image_2_URL", "additional_image_3_URL",
                "shippingMethod1", "shippingCost1",
                "shippingMethod2", "shippingCost2",
                "shippingMethod3", "shippingCost3",
                "expireTime", "quantity", "region", "currency", "origin", "escrow");
    }

    @Override
    final JSONStreamAware handleRequest(final HttpServletRequest req) {
        String secretPhrase;
        // A null result from emptyToNull ends the request with MISSING_SECRET_PHRASE before any
        // key is derived or listing built.
        if ((secretPhrase = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }
        Listing listing = new Listing();
        // The seller is not read from the request but derived from the secret phrase: public key,
        // then numeric account id, then its RS form stored on the listing.
        byte[] publicKey = ByteUtils.getPublicKey(secretPhrase);
        Long sellerId = ApiUtil.getAccountId(publicKey);
        listing.sellerId = ApiUtil.toRsAccount(sellerId);
        listing.title = ApiUtil.emptyToNull(req.getParameter("item_title"));
        String priceString = ApiUtil.emptyToNull(req.getParameter("price"));
        Long price = null;
        // Long.parseLong throws NumberFormatException, a RuntimeException, so a value like "12.5"
        // or "abc" leaves price null rather than failing the request.
        if (priceString != null) {
            try {
                price = Long.parseLong(priceString);
            } catch (RuntimeException e) {
                price = null;
            }
        }
        listing.price = price;
        String quantityString = ApiUtil.emptyToNull(req.getParameter("quantity"));
        Long quantity = 0L;
        if (quantityString != null) {
            try {
                quantity = Long.parseLong(quantityString);
            } catch (RuntimeException e) {
                quantity = 0L;
            }
        }
        // Zero doubles as "not given": a missing value, an unparsable one such as "abc", or an
        // explicit "0" all become quantity 1, while negative numbers pass through unchanged.
        if (quantity == 0L) {
            quantity = 1L;
        }
        listing.quantity = quantity;
        String expireString = ApiUtil.emptyToNull(req.getParameter("expireTime"));
        Long expire = 0L;
        if (expireString != null) {
            try {
                expire = Long.parseLong(expireString);
            } catch (RuntimeException e) {
                expire = 0L;
            }
        }
        // Same fallback as quantity: missing, unparsable or "0" becomes
        // Defaults.DEFAULT_EXPIRE_TIME, and any other value, negatives included, is kept.
        if (expire == 0L) {
            expire = Defaults.DEFAULT_EXPIRE_TIME;
        }
        listing.expireTime = expire;
        String category1 = ApiUtil.emptyToNull(req.getParameter("category1"));
        // Category, tags and extra image URLs are each handed to MarketInfo.addIfNotNull with the
        // list they belong to, and an empty parameter arrives there as null.
        MarketInfo.addIfNotNull(listing.categories, category1);
        String item_tag1 = ApiUtil.emptyToNull(req.getParameter("item_tag1"));
        MarketInfo.addIfNotNull(listing.tags, item_tag1);
        String item_tag2 = ApiUtil.emptyToNull(req.getParameter("item_tag2"));
        MarketInfo.addIfNotNull(listing.tags, item_tag2);
        String item_tag3 = ApiUtil.emptyToNull(req.getParameter("item_tag3"));
        MarketInfo.addIfNotNull(listing.tags, item_tag3);
        listing.description = ApiUtil.emptyToNull(req.getParameter("item_description"));
        listing.mainImageUrl = ApiUtil.emptyToNull(req.getParameter("main_image_url"));
        String url1 = ApiUtil.emptyToNull(req.getParameter("additional_image_1_URL"));
        MarketInfo.addIfNotNull(listing.imageUrls, url1);
        String url2 = ApiUtil.emptyToNull(req.getParameter("additional_image_2_URL"));
        MarketInfo.addIfNotNull(listing.imageUrls, url2);
        String url3 = ApiUtil.emptyToNull(req.getParameter("additional_image_3_URL"));
        MarketInfo.addIfNotNull(listing.imageUrls, url3);
        String shippingMethod1 = ApiUtil.emptyToNull(req.getParameter("shippingMethod1"));
        String shippingCost1String = ApiUtil.emptyToNull(req.getParameter("shippingCost1"));
        String shippingMethod2 = ApiUtil.emptyToNull(req.getParameter("shippingMethod2"));
        String shippingCost2String = ApiUtil.emptyToNull(req.getParameter("shippingCost2"));
        String shippingMethod3 = ApiUtil.emptyToNull(req.getParameter("shippingMethod3"));
        String shippingCost3String = ApiUtil.emptyToNull(req.getParameter("shippingCost3"));
        Long shippingCost1 = null;
        // Shipping costs parse like price: missing or unparsable stays null, and the
        // ShippingOption is built either way.
        if (shippingCost1String != null) {
            try {
                shippingCost1 = Long.parseLong(shippingCost1String);
            } catch (RuntimeException e) {
                shippingCost1 = null;
            }
        }
        ShippingOption option1 = new ShippingOption(shippingMethod1, shippingCost1);
        // The three options are added unconditionally in slot order 1, 2, 3, so shippingOptions
        // gains three entries per request even when a method and its cost were both left out.
        listing.shippingOptions.add(option1);
        Long shippingCost2 = null;
        if (shippingCost2String != null) {
            try {
                shippingCost2 = Long.parseLong(shippingCost2String);
            } catch (RuntimeException e) {
                shippingCost2 = null;
            }
        }
        ShippingOption option2 = new ShippingOption(shippingMethod2, shippingCost2);
        listing.shippingOptions.add(option2);
        Long shippingCost3 = null;
        if (shippingCost3String != null) {
            try {
                shippingCost3 = Long.parseLong(shippingCost3String);
            } catch (RuntimeException e) {
                shippingCost3 = null;
            }
        }
        ShippingOption option3 = new ShippingOption(shippingMethod3, shippingCost3);
        listing.shippingOptions.add(option3);

        listing.region = ApiUtil.emptyToNull(req.getParameter("region"));
        listing.currency = ApiUtil.emptyToNull(req.getParameter("currency"));
        listing.origin = ApiUtil.emptyToNull(req.getParameter("origin"));
        listing.escrow = ApiUtil.emptyToNull(req.getParameter("escrow"));

        Marketplace market = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        try {
            // On success the id returned by createListing is sent as listing_id with query_status
            // good.
            String listingId = market.createListing(listing, secretPhrase);
            response.put("query_status", "good");
            response.put("listing_id", listingId);
        } catch (OrderException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
        }

        return response;
    }

}
