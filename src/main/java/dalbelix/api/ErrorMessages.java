/*
 * Builds the API's fixed error replies once, at class load. Each reply is a JSON object with
 * query_status "bad", an errorCode and an errorDescription, turned into its text right away by
 * JsonUtil.toResponse. The constants therefore hold no mutable object and one instance can answer
 * any number of requests. Codes used: 1 wrong method, 3 missing parameter, 4 incorrect or inactive
 * value, 5 not found, 7 host refused, 9 server error.
 */
package dalbelix.api;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.util.JsonUtil;

/**
 * Error replies of the API
 */
public final class ErrorMessages {

    public static final JSONStreamAware PEER_NOT_ALLOWED = error(7, "Not allowed");
    public static final JSONStreamAware POST_REQUIRED = error(1, "This request is only accepted using POST");
    public static final JSONStreamAware SERVER_ERROR = error(9, "Internal server error");
    public static final JSONStreamAware MISSING_ACCOUNT = missingParameter("account");
    public static final JSONStreamAware MISSING_REQUEST_TYPE = missingParameter("requestTypeNxt");
    public static final JSONStreamAware MISSING_SECRET_PHRASE = missingParameter("usersSecretPhrase");
    public static final JSONStreamAware MISSING_LISTING_ID = missingParameter("listing_id");
    public static final JSONStreamAware LISTING_NOT_FOUND = error(5, "Unknown listing");
    public static final JSONStreamAware LISTING_NOT_ACTIVE = error(4, "Listing is not active");
    public static final JSONStreamAware NOT_FOUND = error(5, "Not found");
    public static final JSONStreamAware INVALID_PRICE = incorrectParameter("finalPrice");
    public static final JSONStreamAware MISSING_PRICE = missingParameter("price");
    public static final JSONStreamAware PRICE_OUT_OF_RANGE = error(4, "Price out of range");
    public static final JSONStreamAware MISSING_TITLE = missingParameter("title");
    public static final JSONStreamAware MISSING_GOODS = missingParameter("goodsId");
    public static final JSONStreamAware MISSING_BUYING = missingParameter("buying_id");
    public static final JSONStreamAware MISSING_SHIPPING_ADDRESS = missingParameter("shippingAddress");

    private ErrorMessages() {}

    /**
     * The names are joined with " or ": missingParameter("account", "secretPhrase") gives code 3
     * with "Missing account or secretPhrase".
     */
    public static JSONStreamAware missingParameter(String... names) {
        return error(3, "Missing " + String.join(" or ", names));
    }

    /**
     * Uses code 4, which LISTING_NOT_ACTIVE and PRICE_OUT_OF_RANGE share.
     */
    public static JSONStreamAware incorrectParameter(String name) {
        return error(4, "Incorrect " + name);
    }

    /**
     * The object is serialised at once, so later changes to it could not reach the reply.
     */
    private static JSONStreamAware error(int errorCode, String errorDescription) {
        JSONObject response = new JSONObject();
        response.put("query_status", "bad");
        response.put("errorCode", errorCode);
        response.put("errorDescription", errorDescription);
        return JsonUtil.toResponse(response);
    }
}
