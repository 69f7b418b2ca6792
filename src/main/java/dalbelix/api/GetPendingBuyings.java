/*
 * Serves an API request that reports the pending buy orders publicly visible for one marketplace
 * listing. The single INSTANCE takes listing_id as its only parameter. handleRequest looks the
 * listing up, asks Marketplace for its pending public orders, and builds the reply on top of the
 * listing's own JSON. A failed lookup or search ends early with query_status bad, errorCode 9 and
 * the exception message.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.market.BuyOrder;
import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.ListingStatus;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;
import dalbelix.util.ApiUtil;

/**
 * Return pending listing buy orders
 */
public final class GetPendingBuyings extends ApiHandler {

	/**
	 * API instance
	 */
	static final GetPendingBuyings INSTANCE = new GetPendingBuyings();

	/**
	 * API constructor, declares the accepted request parameters
	 */
	private GetPendingBuyings() {
		// Only listing_id is declared; the handler reads nothing else from the request.
		super("listing_id");
	}

	/**
	 * Accept listing, return pending orders information, fail on invalid parameters
	 * 
	 * @param req http request
	 * @return processed API result
	 */
	@Override
	@SuppressWarnings("unchecked")
	final JSONStreamAware handleRequest(HttpServletRequest req) {
		String listingId;
		// When the parameter resolves to null, the handler returns MISSING_LISTING_ID before the
		// marketplace is touched.
		if ((listingId = ApiUtil.emptyToNull(req.getParameter("listing_id"))) == null) {
			return ErrorMessages.MISSING_LISTING_ID;
		}

		Marketplace marketplace = Marketplace.INSTANCE;
		// This empty object carries only the early error replies; on the success path it is
		// replaced by the listing's JSON.
		JSONObject response = new JSONObject();
		Listing listing = null;
		try {
			listing = marketplace.findListing(listingId);
		} catch (FailedException e) {
			response.put("query_status", "bad");
			response.put("errorCode", 9);
			response.put("errorDescription", e.getMessage());
			return response;
		}

		// findListing can return null without throwing; that case gets the shared
		// LISTING_NOT_FOUND reply rather than an errorCode 9 object.
		if (listing == null) {
			return ErrorMessages.LISTING_NOT_FOUND;
		}

		List<BuyOrder> orders;
		try {
			orders = marketplace.searchPendingPublicBuyings(listing);
		} catch (OrderException e) {
			response.put("query_status", "bad");
			response.put("errorCode", 9);
			response.put("errorDescription", e.getMessage());
			return response;
		}
		try {
			// From here the reply is the listing's JSON with order fields added. An exception
			// later in this block therefore yields listing fields plus the error keys, while an
			// exception thrown by toJson itself puts the error keys into the empty object made
			// earlier.
			response = listing.toJson();
			JSONArray purchases = new JSONArray();
			if (orders.size() > 0) {
				for (BuyOrder order : orders) {
					if (order != null) {
						JSONObject purchase = new JSONObject();
						purchase.put("buying_id", order.buyingId);
						purchase.put("buyer_id", order.buyer);
						// A stored quantity of 0 is reported as 1: an order with quantity 0 shows
						// 1, while an order with quantity 3 shows 3.
						if (order.quantity != 0L) {
							purchase.put("quantity", order.quantity);
						} else {
							purchase.put("quantity", 1L);
						}
						// Amount and timestamp are sent as unsigned decimal strings rather than
						// JSON numbers.
						purchase.put("receivedAmount", ApiUtil.toUnsignedString(order.amount));
						purchase.put("sold_timestamp", ApiUtil.toUnsignedString(order.timestamp));
						purchases.add(purchase);
					}
				}
				response.put("query_status", "good");
				response.put("pending_count", orders.size());
			} else {
				// With no pending orders, query_status describes the listing instead: available,
				// sold or canceled by its status, and no_pending for any other status.
				if (listing.status == ListingStatus.ACTIVE) {
					response.put("query_status", "available");
				} else if (listing.status == ListingStatus.SOLD) {
					response.put("query_status", "sold");
				} else if (listing.status == ListingStatus.CANCEL) {
					response.put("query_status", "canceled");
				} else {
					response.put("query_status", "no_pending");
				}
				response.put("pending_count", 0);
			}
			// The buyings key is set on every path through this block, as an empty array when
			// there are no orders.
			response.put("buyings", purchases);
		} catch (Exception e) {
			response.put("query_status", "bad");
			response.put("errorCode", 9);
			response.put("errorDescription", e.getMessage());
		}
		return response;
	}
}
