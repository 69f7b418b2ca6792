/*
 * Forwards an arbitrary request to the NRS node and returns its parsed JSON reply. handleRequest
 * turns requestTypeNxt into the node's requestType and copies the other request parameters into a
 * UTF-8 form. It posts that form to Config.nrsUrl() with the Origin header and nests the reply
 * under result. A failure in the call or the parse yields an errorCode 9 object, and the per-call
 * HTTP client and response are closed in every case.
 */
package dalbelix.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * Calls NRS API method with any arguments
 */
public final class CallNxtHandler extends ApiHandler {

    static final CallNxtHandler instance = new CallNxtHandler();

    private CallNxtHandler() {
        super("requestTypeNxt");
    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {
        String request = ApiUtil.emptyToNull(req.getParameter("requestTypeNxt"));
        if (request == null) {
            return ErrorMessages.MISSING_REQUEST_TYPE;
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // requestTypeNxt becomes requestType for the node, because requestType on this request
        // holds callNxt for the servlet's dispatch.
        nameValuePairs.add(new BasicNameValuePair("requestType", request));
        Map<String, String[]> parameterMap = req.getParameterMap();
        for (String key : parameterMap.keySet()) {
            if (key == null)
                continue;
            // Both type parameters are skipped so the node sees exactly one requestType. Only the
            // first value of each parameter is forwarded, e.g.
            // requestTypeNxt=getBlock&height=5&height=6 sends requestType=getBlock&height=5.
            if (!key.equals("requestType") && !key.equals("requestTypeNxt")) {
                String[] vals = parameterMap.get(key);
                nameValuePairs.add(new BasicNameValuePair(key, vals[0]));
            }
        }
        JSONObject response = new JSONObject();
        CloseableHttpResponse httpResponse = null;
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            HttpPost httpPost = new HttpPost(Config.nrsUrl());
            httpPost.setHeader("Origin", Config.ORIGIN);
            httpPost.setEntity(urlEncodedFormEntity);
            httpResponse = httpClient.execute(httpPost);
            HttpEntity responseEntity = httpResponse.getEntity();
            String responseStr = EntityUtils.toString(responseEntity);
            JSONParser parser = new JSONParser();
            // A reply that is not a JSON object, such as an array, fails this cast and ends in the
            // catch block with errorCode 9.
            JSONObject result = (JSONObject) parser.parse(responseStr);
            response.put("query_status", "good");
            response.put("result", result);
        } catch (Exception ex) {
            Logger.log("Error in NRS API call: " + ex.getMessage());
            response.put("errorCode", 9);
            response.put("errorDescription", ex.getMessage());
            response.put("error", ex.getMessage());
        } finally {
            // httpResponse is null if execute threw; close failures are ignored so they cannot
            // replace the response.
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
