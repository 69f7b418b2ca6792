/*
 * Answers the listings whose seller is the account behind the given secret phrase. The phrase is
 * turned into a public key, then an account id, then the NXT- address form, and that address is
 * what Marketplace.INSTANCE is asked to look sellers up by. Replies carry query_status good with
 * an items array, or bad with error code 9 and the marketplace's message.
 */
package dalbelix.api;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.crypto.ByteUtils;
import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.Marketplace;
import dalbelix.util.ApiUtil;

/**
 * Return the listings the user sells
 */
public final class GetAccountItems extends ApiHandler {

	/**
	 * API instance
	 */
	static final GetAccountItems instance = new GetAccountItems();

	/**
	 * API constructor, declares the accepted request parameters
	 */
	private GetAccountItems() {
		super("usersSecretPhrase");
	}

	/**
	 * Accept user's secret phrase, return user's listings information, fail on invalid parameters
	 * 
	 * @param req http request
	 * @return processed API result
	 */
	@Override
	@SuppressWarnings("unchecked")
	final JSONStreamAware handleRequest(HttpServletRequest req) {
		String secret;
		// An absent or empty phrase is refused before any key is derived.
		if ((secret = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"))) == null) {
			return ErrorMessages.MISSING_SECRET_PHRASE;
		}

		Marketplace marketplace = Marketplace.INSTANCE;
		JSONObject response = new JSONObject();
		List<Listing> listings = new ArrayList<Listing>();
		byte[] publicKey = ByteUtils.getPublicKey(secret);
		// The id is the first 8 bytes of the public key's SHA-256, read little-endian; toRsAccount
		// then gives the address the marketplace is queried with.
		Long accountId = ApiUtil.getAccountId(publicKey);
		String accountIdStr = ApiUtil.toRsAccount(accountId);
		try {
			listings = marketplace.getListingsBySeller(accountIdStr);
		} catch (FailedException e) {
			response.put("query_status", "bad");
			response.put("errorCode", 9);
			response.put("errorDescription", e.getMessage());
			return response;
		}
		JSONArray listingsJson = new JSONArray();
		for (Listing listing : listings) {
			// Null entries in the seller's list are skipped rather than written to the reply.
			if (listing != null) {
				listingsJson.add(listing.toJson());
			}
		}
		response.put("items", listingsJson);
		response.put("query_status", "good");
		return response;
	}
}
