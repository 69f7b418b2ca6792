/*
 * Derives the caller's RS account from the secret phrase and asks the NRS server at
 * Config.nrsUrl() about it with a getAccount form POST. A reply carrying accountRS yields
 * query_status good with the balance and both account forms; a reply without it yields
 * empty_account and is logged with its status and body. Any exception yields errorCode 9 and its
 * message with no query_status. The HTTP response and client are closed whichever way the call
 * ends.
 */
package dalbelix.api;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;
import org.json.simple.parser.JSONParser;

import dalbelix.Config;
import dalbelix.crypto.ByteUtils;
import dalbelix.util.ApiUtil;
import dalbelix.util.Logger;

public final class LoginHandler extends ApiHandler {

    static final LoginHandler instance = new LoginHandler();

    private LoginHandler() {
        super("peer_ip", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handleRequest(final HttpServletRequest req) {

        String secretPhrase;
        if ((secretPhrase = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }
        // The account is derived locally the same way the listing handler derives the seller, and
        // only the RS form is sent to NRS.
        byte[] publicKey = ByteUtils.getPublicKey(secretPhrase);
        Long accountId = ApiUtil.getAccountId(publicKey);
        String accountRs = ApiUtil.toRsAccount(accountId);

        List<NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("requestType", "getAccount"));
        urlParameters.add(new BasicNameValuePair("account", accountRs));

        JSONObject response = new JSONObject();
        // Declared before the try so the finally block can close it; it stays null if execute
        // throws, hence the null check there.
        CloseableHttpResponse httpResponse = null;
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(urlParameters, "UTF-8");
            HttpPost httpPost = new HttpPost(Config.nrsUrl());
            httpPost.setHeader("Origin", Config.ORIGIN);
            httpPost.setEntity(postParams);
            httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            String responseAsString = EntityUtils.toString(entity);
            JSONParser parser = new JSONParser();
            // A reply that is not a JSON object, or whose accountRS or balanceNQT is not a string,
            // throws here or on the next casts and is reported by the outer catch.
            JSONObject json = (JSONObject) parser.parse(responseAsString);
            String name = ApiUtil.emptyToNull((String) json.get("accountRS"));
            if (name == null) {
                Logger.log("No account id from NRS");
                Logger.log("Response status: " + httpResponse.getStatusLine().getStatusCode());
                Logger.log("Response content: " + responseAsString);
                response.put("query_status", "empty_account");
            } else {
                String balanceString = ApiUtil.emptyToNull((String) json.get("balanceNQT"));
                Long balance = 0L;
                if (balanceString != null) {
                    try {
                        // A balance that fails to parse is reported as 0 rather than as an error.
                        balance = ApiUtil.parseAmount(balanceString);
                    } catch (Exception e) {
                        // ignore
                        balance = 0L;
                    }
                }
                response.put("query_status", "good");
                // Integer division truncates: a balanceNQT of 250000000 gives 2, and anything
                // under 100000000 gives 0.
                response.put("effectiveBalanceNXT", balance/100000000);
                response.put("accountNumber", json.get("account"));
                response.put("RSaccountNumber", json.get("accountRS"));
            }
        } catch (Exception e) {
            Logger.log("Error in NRS API call: " + e.getMessage());
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
            response.put("error", e.getMessage());
        } finally {
            // Each close has its own try, so a failure closing the response still lets the client
            // be closed; close errors are dropped.
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
                httpClient.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return response;
    }

}
