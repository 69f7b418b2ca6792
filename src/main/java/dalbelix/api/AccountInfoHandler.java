/*
 * Looks up one account on the NRS node and reduces the reply to a small status object.
 * handleRequest checks the account parameter, posts a getAccount form to Config.nrsUrl(), parses
 * the JSON reply and copies the account ids and a whole-unit balance into the response. A failure
 * in the call or the parse becomes an errorCode 9 object rather than an exception. A new HTTP
 * client is created and closed on every call, so no connection state carries over between
 * requests.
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
import dalbelix.util.ApiUtil;
import dalbelix.util.Logger;

/**
 * Calls NRS API to find information about an account
 */
public final class AccountInfoHandler extends ApiHandler {

    /**
     * Single instance registered in ApiServlet's handler map; the class has no other fields, so
     * one instance serves every request.
     */
    static final AccountInfoHandler instance = new AccountInfoHandler();

    private AccountInfoHandler() {
        super("peer_ip", "account");
    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {
        // An empty account parameter counts as missing, so account= returns MISSING_ACCOUNT before
        // any network call.
        String account = ApiUtil.emptyToNull(req.getParameter("account"));
        if (account == null) {
            return ErrorMessages.MISSING_ACCOUNT;
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("requestType", "getAccount"));
        nameValuePairs.add(new BasicNameValuePair("account", account));
        JSONObject response = new JSONObject();
        CloseableHttpResponse httpResponse = null;
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            // The form body is encoded as UTF-8 so non-ASCII parameter values reach the node
            // intact.
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            HttpPost httpPost = new HttpPost(Config.nrsUrl());
            httpPost.setHeader("Origin", Config.ORIGIN);
            httpPost.setEntity(urlEncodedFormEntity);
            httpResponse = httpClient.execute(httpPost);
            HttpEntity responseEntity = httpResponse.getEntity();
            String responseStr = EntityUtils.toString(responseEntity);
            JSONParser parser = new JSONParser();
            // A reply that is not a JSON object fails this cast and ends in the catch block with
            // errorCode 9.
            JSONObject result = (JSONObject) parser.parse(responseStr);
            // A missing or empty accountRS is taken as no account: the status code and raw body
            // are logged, and only query_status empty_account is returned, with no ids or balance.
            String accountNumber = ApiUtil.emptyToNull((String) result.get("accountRS"));
            if (accountNumber == null) {
                Logger.log("No account id from NRS");
                Logger.log("Response status: " + httpResponse.getStatusLine().getStatusCode());
                Logger.log("Response content: " + responseStr);
                response.put("query_status", "empty_account");
            } else {
                String balanceStr = ApiUtil.emptyToNull((String) result.get("balanceNQT"));
                // The balance defaults to 0, so an absent or unparsable balanceNQT still yields a
                // good response with effectiveBalanceNXT 0.
                Long balance = 0L;
                if (balanceStr != null) {
                    try {
                        balance = ApiUtil.parseAmount(balanceStr);
                    } catch (Exception pex) {
                    }
                }
                response.put("query_status", "good");
                // Integer division truncates, e.g. 250000000 gives 2 and 99999999 gives 0.
                response.put("effectiveBalanceNXT", balance / 100000000L);
                response.put("accountNumber", result.get("account"));
                response.put("RSaccountNumber", result.get("accountRS"));
            }
        } catch (Exception ex) {
            Logger.log("Error in NRS API call: " + ex.getMessage());
            // The same message goes under both errorDescription and error; ex.getMessage() may be
            // null.
            response.put("errorCode", 9);
            response.put("errorDescription", ex.getMessage());
            response.put("error", ex.getMessage());
        } finally {
            // httpResponse is still null when execute threw, hence the check; close failures are
            // ignored so they cannot replace the response built above.
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Exception ex) {
                }
            }
            try {
                httpClient.close();
            } catch (Exception ex) {
            }
        }
        return response;
    }
}
