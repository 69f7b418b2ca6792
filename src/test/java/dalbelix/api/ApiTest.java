/*
 * Exercises the whole API over HTTP. A NxtNode is started with funded accounts and a market entry
 * whose JSON carries fee, news and escrow data. Application is then started on a free port,
 * pointed at that node, and each test posts form requests to its /api path and reads the JSON
 * replies. The node and the program are shared by all tests, so state carries over between them.
 * For that reason tests list fresh items and use contains wherever other tests' listings may also
 * appear.
 */
package dalbelix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalbelix.Application;
import dalbelix.crypto.ByteUtils;
import dalbelix.util.ApiUtil;
import nxt.NxtNode;

/**
 * The API's jobs, posted to ApiServlet as Application serves it, against the Nxt node stand-in
 */
class ApiTest {

    /**
     * Each phrase identifies one account; rs turns it into the address the node and the replies
     * use.
     */
    static final String SELLER = "seller phrase";
    static final String BUYER = "buyer phrase";
    static final String IDLE = "idle phrase";
    static final String POOR = "poor phrase";
    /**
     * The market's fixed address; listings are sent to it, as the hand-made sendMoney in the
     * double-fee test does.
     */
    static final String MARKET = "NXT-6EEL-B3HC-JSNV-5W4CR";

    static NxtNode node;
    static String api;

    @BeforeAll
    static void start() throws Exception {
        // Balances are in NQT. IDLE's 12300000000 is the 123 NXT that login expects, and POOR's
        // 50000000 is half the 100000000 default listing fee. The market's entry carries the JSON
        // that getMarketStatus and getEscrows read back.
        node = new NxtNode(0, List.of(
                "1," + rs(SELLER) + ",100000000000",
                "1," + rs(BUYER) + ",100000000000",
                "1," + rs(IDLE) + ",12300000000",
                "1," + rs(POOR) + ",50000000",
                MARKET + "," + MARKET + ",0,{\"transactionFee\":150000000,\"news\":\"Welcome\",\"openEscrows\":[\"escrow-1\"]}"));
        int port;
        // A socket on port 0 gets a free port from the system and is closed at once so the program
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Both properties are set before Application.main so the program starts with this port and
        // this node's URL.
        System.setProperty("dalbelix.apiPort", Integer.toString(port));
        System.setProperty("dalbelix.nrsUrl", "http://localhost:" + node.getPort() + "/nxt");
        Application.main(new String[0]);
        api = "http://127.0.0.1:" + port + "/api";
    }

    @AfterAll
    static void stop() {
        node.stop();
    }

    static String rs(String secretPhrase) {
        return ApiUtil.toRsAccount(ApiUtil.getAccountId(ByteUtils.getPublicKey(secretPhrase)));
    }

    /**
     * Arguments alternate name and value; an odd count fails with an index error. Only values are
     * URL-encoded, so names must already be plain form names.
     */
    static JSONObject post(String... params) throws Exception {
        List<String> form = new ArrayList<String>();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i] + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(api))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", form))).build();
        // The body must parse as a JSON object, or the cast fails the test.
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return (JSONObject) new JSONParser().parse(body);
    }

    /**
     * Every listing is sold by SELLER at 500000000 NQT (5 NXT) with the tags home and light. Extra
     * name-value pairs such as expireTime are appended, and the reply must be good before its
     * listing_id is returned.
     */
    static String listItem(String title, String... more) throws Exception {
        List<String> params = new ArrayList<String>(List.of("requestType", "listItem", "usersSecretPhrase", SELLER,
                "item_title", title, "price", "500000000", "item_tag1", "home", "item_tag2", "light"));
        params.addAll(List.of(more));
        JSONObject reply = post(params.toArray(new String[0]));
        assertEquals("good", reply.get("query_status"), reply.toString());
        return (String) reply.get("listing_id");
    }

    /**
     * BUYER pays exactly the listing price. The reply's listing_id field holds the buy order's id,
     * which the tests then pass on as buying_id.
     */
    static String buyItem(String listingId) throws Exception {
        JSONObject reply = post("requestType", "buyItem", "usersSecretPhrase", BUYER, "listing_id", listingId,
                "finalPrice", "500000000", "shippingMethod", "post", "shippingAddress", "1 Main St");
        assertEquals("good", reply.get("query_status"), reply.toString());
        return (String) reply.get("listing_id");
    }

    /**
     * Scans item_statuses for the listing; returns null when it is not there.
     */
    static String status(String listingId) throws Exception {
        for (Object item : (JSONArray) post("requestType", "item_statuses").get("items")) {
            if (listingId.equals(((JSONObject) item).get("listing_id"))) {
                return (String) ((JSONObject) item).get("item_status");
            }
        }
        return null;
    }

    /**
     * Collects one field from each object in a reply array, keeping their order; an object without
     * the field contributes null.
     */
    static List<Object> ids(JSONObject reply, String array, String key) {
        List<Object> ids = new ArrayList<Object>();
        for (Object item : (JSONArray) reply.get(array)) {
            ids.add(((JSONObject) item).get(key));
        }
        return ids;
    }

    // open connections from this process to the node: a remote port of the node's, state 01 (established)
    static long connectionsToNode() throws Exception {
        // In the /proc/net/tcp tables the remote address ends in the port as four uppercase hex
        // digits followed by the state, so port 8080 gives ":1F90 01 ". A local port is followed
        // by the remote address, not a state, so it does not match. The tables exist only where
        // /proc is mounted, as on Linux.
        String remotePort = String.format(":%04X 01 ", node.getPort());
        long count = 0;
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            count += Files.readAllLines(Path.of(table)).stream().filter(line -> line.contains(remotePort)).count();
        }
        return count;
    }

    @Test
    void loginAnswersTheAccountAndItsBalance() throws Exception {
        // Counted before the three requests, so a connection any of them left open would raise the
        // count afterwards.
        long connections = connectionsToNode();
        JSONObject reply = post("requestType", "login", "usersSecretPhrase", IDLE);
        assertEquals("good", reply.get("query_status"));
        assertEquals(rs(IDLE), reply.get("RSaccountNumber"));
        // 12300000000 NQT divided by 100000000 gives 123 NXT, answered as a whole number.
        assertEquals(123L, reply.get("effectiveBalanceNXT"));
        post("requestType", "accountInfo", "account", rs(IDLE));
        post("requestType", "callNxt", "requestTypeNxt", "getTime");
        assertTrue(connectionsToNode() <= connections, "each request closes its connections to the node");
    }

    @Test
    void accountInfoAnswersTheBalanceOfAnAccount() throws Exception {
        assertEquals(123L, post("requestType", "accountInfo", "account", rs(IDLE)).get("effectiveBalanceNXT"));
        // An address the node never funded is answered empty_account rather than with an error.
        assertEquals("empty_account", post("requestType", "getEscrowInfo", "account", rs("nobody")).get("query_status"));
    }

    @Test
    void callNxtForwardsToTheNode() throws Exception {
        JSONObject reply = post("requestType", "callNxt", "requestTypeNxt", "getAccount", "account", rs(IDLE));
        // callNxt wraps the node's own reply under result, where balances stay NQT strings.
        assertEquals("12300000000", ((JSONObject) reply.get("result")).get("balanceNQT"));
    }

    @Test
    void listedItemIsAmongTheActiveListingsAndItsTags() throws Exception {
        String listingId = listItem("Lamp");
        assertTrue(ids(post("requestType", "allListings"), "items", "listing_id").contains(listingId));
        JSONObject tags = post("requestType", "searchByTag");
        List<Object> tagged = new ArrayList<Object>();
        for (Object item : (JSONArray) tags.get("items")) {
            if (listingId.equals(((JSONObject) item).get("listing_id"))) {
                tagged.add(((JSONObject) item).get("tag"));
            }
        }
        // Tags come back one row per tag, in the order of item_tag1 and item_tag2.
        assertEquals(List.of("home", "light"), tagged);
    }

    @Test
    void listingPastTheDefaultExpireTimePaysTheDoubleFee() throws Exception {
        String normal = listItem("Chair");
        // 5184000 seconds is 60 days. That is more than the 30-day default and within the 90-day
        // maximum, so the listing pays the 200000000 double fee instead of 100000000.
        String longer = listItem("Table", "expireTime", "5184000");
        assertEquals("100000000", amount(normal));
        assertEquals("200000000", amount(longer));
        assertEquals("Available", status(longer));
        // a long listing that pays only the default fee is no listing
        JSONObject underpaid = post("requestType", "callNxt", "requestTypeNxt", "sendMoney", "recipient", MARKET,
                "amountNQT", "100000000", "feeNQT", "100000000", "deadline", "1440", "secretPhrase", SELLER,
                "message", "{\"v\":\"1\",\"title\":\"Bed\",\"price\":5,\"expireTime\":5184000}");
        // A listing message sent by hand with only the default fee still gets a transaction id,
        // but it never becomes a listing.
        String underpaidId = (String) ((JSONObject) underpaid.get("result")).get("transaction");
        assertEquals(ErrorMessages.LISTING_NOT_FOUND.toString(),
                post("requestType", "searchSingleItem", "listing_id", underpaidId).toString());
    }

    static String amount(String transaction) throws Exception {
        // The amountNQT of a listing transaction is the fee the seller paid.
        JSONObject reply = post("requestType", "callNxt", "requestTypeNxt", "getTransaction", "transaction", transaction);
        return (String) ((JSONObject) reply.get("result")).get("amountNQT");
    }

    @Test
    void pendingBuyIsShownPubliclyAndDecryptedToTheSeller() throws Exception {
        String listingId = listItem("Desk");
        String buyingId = buyItem(listingId);
        // The public view gives only buy order ids; the shipping address needs the seller's phrase
        // to be decrypted.
        assertEquals(List.of(buyingId), ids(post("requestType", "pendingPublicOrders", "listing_id", listingId),
                "buyings", "buying_id"));
        JSONObject detailed = post("requestType", "getPendingOrders", "listing_id", listingId, "usersSecretPhrase", SELLER);
        assertEquals(List.of("1 Main St"), ids(detailed, "buyings", "shippingAddress"));
        JSONObject search = post("requestType", "searchPendingItem", "listing_id", listingId, "usersSecretPhrase", SELLER);
        assertEquals("1 Main St", search.get("shippingAddress"));
        JSONObject single = post("requestType", "searchSingleItem", "listing_id", listingId);
        // One open buy order makes the listing Pending with pending_count 1.
        assertEquals(1L, single.get("pending_count"));
        assertEquals("Pending", single.get("item_status"));
    }

    @Test
    void finalizedBuyIsSold() throws Exception {
        String listingId = listItem("Vase");
        String buyingId = buyItem(listingId);
        assertEquals("good", post("requestType", "finalizePurchase", "usersSecretPhrase", SELLER,
                "listing_id", listingId, "buying_id", buyingId, "messageToBuyer", "sent").get("query_status"));
        // Finalizing moves the buy order from pending to sold, so pending_count drops to 0.
        assertEquals("Sold", status(listingId));
        assertEquals(List.of(buyingId), ids(post("requestType", "soldPublicOrders", "listing_id", listingId),
                "buyings", "buying_id"));
        JSONObject detailed = post("requestType", "soldOrders", "listing_id", listingId, "usersSecretPhrase", SELLER);
        assertEquals(List.of("1 Main St"), ids(detailed, "buyings", "shippingAddress"));
        JSONObject search = post("requestType", "searchSoldItem", "listing_id", listingId, "usersSecretPhrase", SELLER);
        assertEquals(buyingId, search.get("buying_id"));
        assertEquals(0L, post("requestType", "searchSingleItem", "listing_id", listingId).get("pending_count"));
    }

    @Test
    void rejectedBuyMakesTheListingAvailableAgainAndCancelWaitsForIt() throws Exception {
        String listingId = listItem("Rug");
        String buyingId = buyItem(listingId);
        JSONObject refused = post("requestType", "cancelItem", "usersSecretPhrase", SELLER, "listing_id", listingId);
        assertEquals("bad", refused.get("query_status"));
        // Cancelling is refused while a buy order is pending, and allowed once that order is
        // rejected and the listing is Available again.
        assertEquals("Cannot cancel: buying orders pending", refused.get("errorDescription"));
        assertEquals("good", post("requestType", "rejectPurchase", "usersSecretPhrase", SELLER,
                "listing_id", listingId, "buying_id", buyingId).get("query_status"));
        assertEquals("Available", status(listingId));
        assertEquals("good", post("requestType", "cancel_listing", "usersSecretPhrase", SELLER,
                "listing_id", listingId).get("query_status"));
        assertEquals("Canceled", status(listingId));
    }

    @Test
    void ownListingsAndPurchasesAreTheAccounts() throws Exception {
        String listingId = listItem("Lamp");
        buyItem(listingId);
        // ownListings and ownPurchases follow the phrase's account: the seller sees the listing,
        // the buyer sees the purchase, and neither sees the other's side.
        assertTrue(ids(post("requestType", "ownListings", "usersSecretPhrase", SELLER), "items", "listing_id")
                .contains(listingId));
        assertTrue(ids(post("requestType", "ownPurchases", "usersSecretPhrase", BUYER), "items", "listing_id")
                .contains(listingId));
        assertFalse(ids(post("requestType", "ownPurchases", "usersSecretPhrase", SELLER), "items", "listing_id")
                .contains(listingId));
        assertEquals(List.of(), ids(post("requestType", "ownListings", "usersSecretPhrase", BUYER), "items", "listing_id"));
    }

    @Test
    void marketStatusAndEscrowsComeFromTheMarketsMessagesToItself() throws Exception {
        JSONObject status = post("requestType", "getMarketStatus");
        // These are exactly the values in the market's entry given to the node in start.
        assertEquals(150000000L, status.get("transactionFee"));
        assertEquals(List.of("Welcome"), status.get("news"));
        assertEquals(List.of("escrow-1"), post("requestType", "getEscrows").get("escrows"));
    }

    @Test
    void requestsMissingOrNamingWhatIsNotThereAreRefused() throws Exception {
        assertEquals(ErrorMessages.MISSING_SECRET_PHRASE.toString(),
                post("requestType", "listItem", "item_title", "Lamp", "price", "1").toString());
        assertEquals(ErrorMessages.LISTING_NOT_FOUND.toString(), post("requestType", "buyItem", "usersSecretPhrase", BUYER,
                "listing_id", "123", "finalPrice", "1", "shippingAddress", "1 Main St").toString());
    }

    @Test
    void sendTheNodeRefusesIsBad() throws Exception {
        // POOR's 0.5 NXT cannot pay the listing fee, and the node's refusal text comes back as
        // errorDescription.
        JSONObject reply = post("requestType", "listItem", "usersSecretPhrase", POOR, "item_title", "Lamp", "price", "1");
        assertEquals("bad", reply.get("query_status"));
        assertEquals("Not enough funds", reply.get("errorDescription"));
    }

    @Test
    void hostOutsideTheAllowedHostsIsRefused() throws Exception {
        // allowedHosts is static and used by every request, so it is swapped only inside the try
        // and restored in finally for the other tests.
        Collection<String> allowed = Application.allowedHosts;
        Application.allowedHosts = Set.of("other.host");
        try {
            assertEquals(ErrorMessages.PEER_NOT_ALLOWED.toString(), post("requestType", "allListings").toString());
        } finally {
            Application.allowedHosts = allowed;
        }
    }
}
