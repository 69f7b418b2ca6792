/*
 * Receives API POSTs, picks a handler by the requestType parameter and writes that handler's JSON
 * reply. The static block builds a fixed, read-only map from request type names to singleton
 * handler instances, with several names sharing one handler, such as allListings and all_listings.
 * doPost rejects hosts outside Application.allowedHosts, dispatches, and turns any thrown
 * exception into SERVER_ERROR. In every case its finally block writes the chosen JSON as plain
 * text.
 */
package dalbelix.api;

import dalbelix.Application;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.util.ApiUtil;
import dalbelix.util.JsonUtil;
import dalbelix.util.Logger;

/**
 * API servlet
 */
public class ApiServlet extends HttpServlet {

    /**
     * Filled once at class load and then wrapped unmodifiable, so concurrent requests only read a
     * map that no longer changes.
     */
    private static Map handlers;

    static {
        Map apiHandlers = new HashMap();

        apiHandlers.put("searchByTag", SearchByTagHandler.instance);
        apiHandlers.put("login", LoginHandler.instance);

        apiHandlers.put("allListings", ListingsHandler.instance);
        apiHandlers.put("listItem", ListItemHandler.instance);
        apiHandlers.put("cancelItem", GetListingId.instance);

        apiHandlers.put("buyItem", BuyItemHandler.instance);
        apiHandlers.put("getMarketStatus", GetNodeStatus.instance);

        apiHandlers.put("accountInfo", AccountInfoHandler.instance);

        apiHandlers.put("ownListings", GetAccountItems.instance);
        apiHandlers.put("ownPurchases", ListUserItems.INSTANCE);
        apiHandlers.put("finalizePurchase", SendBuyerMessage.instance);
        apiHandlers.put("rejectPurchase", RejectPurchaseHandler.instance);

        apiHandlers.put("getEscrows", GetEscrows.instance);
        apiHandlers.put("getEscrowInfo", AccountInfoHandler.instance);

        apiHandlers.put("getItemPublic", GetSoldBuyings.INSTANCE);
        apiHandlers.put("getItem", GetSoldBuyingsDetailed.INSTANCE);

        apiHandlers.put("callNxt", CallNxtHandler.instance);

        apiHandlers.put("all_listings", ListingsHandler.instance);
        apiHandlers.put("own_listings", GetAccountItems.instance);
        apiHandlers.put("getPendingOrders", GetPendingBuyingsDetailed.instance);

        apiHandlers.put("own_purchases", ListUserItems.INSTANCE);
        apiHandlers.put("searchSoldItem", SearchSoldItemHandler.instance);
        apiHandlers.put("searchPendingItem", SearchPendingItemHandler.instance);
        apiHandlers.put("getSoldOrders", GetSoldBuyingsDetailed.INSTANCE);
        apiHandlers.put("cancel_listing", GetListingId.instance);
        apiHandlers.put("finalize_purchase", SendBuyerMessage.instance);
        apiHandlers.put("reject_purchase", RejectPurchaseHandler.instance);
        apiHandlers.put("item_statuses", GetBulkItemStatus.instance);

        apiHandlers.put("searchSingleItem", SearchSingleItemHandler.instance);
        apiHandlers.put("pendingOrders", GetPendingBuyingsDetailed.instance);
        apiHandlers.put("pendingPublicOrders", GetPendingBuyings.INSTANCE);
        apiHandlers.put("soldOrders", GetSoldBuyingsDetailed.INSTANCE);
        apiHandlers.put("soldPublicOrders", GetSoldBuyings.INSTANCE);

        // Wrapping after all puts means any later put would throw UnsupportedOperationException.
        handlers = Collections.unmodifiableMap(apiHandlers);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Together these headers tell HTTP/1.1 and HTTP/1.0 clients and proxies not to cache API
        // replies; Expires 0 marks them as already stale.
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, private");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);

        // Starting value only; each path below replaces it, and the finally block writes whatever
        // it holds.
        JSONStreamAware response = JsonUtil.toResponse(new JSONObject());
        try {
            // A null allowedHosts turns the host check off; otherwise the remote host must be in
            // the set. The return still runs the finally block, so the error reply is written.
            if (Application.allowedHosts != null && !Application.allowedHosts.contains(req.getRemoteHost())) {
                response = ErrorMessages.PEER_NOT_ALLOWED;
                return;
            }
            if (!"POST".equals(req.getMethod())) {
                response = ErrorMessages.POST_REQUIRED;
                return;
            }
            // A missing or unknown requestType leaves handler null, the call below then throws
            // NullPointerException, and the catch answers SERVER_ERROR.
            String requestType = ApiUtil.emptyToNull(req.getParameter("requestType"));
            ApiHandler handler = (ApiHandler) handlers.get(requestType);
            response = handler.handleRequest(req);
        } catch (Exception ex) {
            Logger.log("Error processing API request", ex);
            response = ErrorMessages.SERVER_ERROR;
        } finally {
            resp.setContentType("text/plain; charset=UTF-8");
            // The writer is closed after writing; an IOException here propagates out of doPost.
            try (Writer writer = resp.getWriter()) {
                response.writeJSONString(writer);
            }
        }
    }
}
