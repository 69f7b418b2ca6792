/*
 * Posts form-encoded requests to the NRS HTTP API through one Apache HttpClient per instance and
 * parses each reply with json-simple. call is the only transport: it returns error replies as
 * ordinary objects. field turns a reply carrying errorCode into NxtApiException before reading a
 * field. The typed methods build the parameter list, call, and then read one field through field.
 */
package dalbelix;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Client of the NRS API
 */
public final class JsonApi {

    // fee of each transaction sent, 1 NXT
    private static final String FEE_NQT = "100000000";
    // minutes a transaction may wait to be included in a block
    private static final String DEADLINE = "1440";

    private final String url;
    /**
     * The client is created with the instance and reused by every call, so connections can be
     * pooled.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public JsonApi(String url) {
        this.url = url;
    }

    /**
     * Posts a request to NRS
     *
     * @param   params                  requestType and the other parameters, as name, value pairs; null values are left out
     * @return                          NRS reply, an error reply included
     */
    public JSONObject call(String... params) throws NxtApiException {
        // params is read two at a time as name, value. An odd count throws
        // ArrayIndexOutOfBoundsException here, outside the try below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) {
            // Dropping null values lets one request shape serve optional parameters; sendMessage
            // passes a null amountNQT, so that parameter is simply not sent.
            if (params[i + 1] != null) {
                nameValuePairs.add(new BasicNameValuePair(params[i], params[i + 1]));
            }
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Origin", Config.ORIGIN);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // try-with-resources closes the response, which releases the connection back to the
            // shared client.
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                String responseStr = EntityUtils.toString(httpResponse.getEntity());
                // A reply that is not a JSON object fails this cast. Like I/O and parse errors,
                // that failure is caught below.
                return (JSONObject) new JSONParser().parse(responseStr);
            }
        } catch (Exception ex) {
            // Every failure becomes NxtApiException carrying only the message text; the cause is
            // not kept.
            throw new NxtApiException("NRS API call failed: " + ex.getMessage());
        }
    }

    private static Object field(JSONObject reply, String name) throws NxtApiException {
        // NRS error replies arrive as normal JSON through call, so this check is where they become
        // exceptions. A missing errorDescription gives a null message.
        if (reply.get("errorCode") != null) {
            throw new NxtApiException((String) reply.get("errorDescription"));
        }
        // Gives null when the reply lacks the field.
        return reply.get(name);
    }

    /**
     * Ids of an account's transactions, newest first
     */
    public List<String> fetchTransactions(String account, Boolean phasedOnly, Boolean withMessage,
            int numberOfConfirmations) throws NxtApiException {
        // phasedOnly and withMessage must not be null, since toString is called on them.
        JSONObject reply = call("requestType", "getBlockchainTransactions", "account", account,
                "phasedOnly", phasedOnly.toString(), "withMessage", withMessage.toString(),
                "numberOfConfirmations", Integer.toString(numberOfConfirmations));
        List<String> ids = new ArrayList<String>();
        // Ids keep the order NRS returns them in.
        for (Object transaction : (JSONArray) field(reply, "transactions")) {
            ids.add((String) ((JSONObject) transaction).get("transaction"));
        }
        return ids;
    }

    /**
     * NRS time, seconds since the genesis block
     */
    @SneakyThrows
    public Long getTime() {
        // @SneakyThrows lets NxtApiException escape without being declared, so callers get it
        // unchecked. json-simple parses whole numbers as Long, hence the cast.
        return (Long) field(call("requestType", "getTime"), "time");
    }

    public String sendMoney(String recipient, String secretPhrase, Long amountNQT, String message,
            String messageToEncrypt) throws NxtApiException {
        // amountNQT must not be null.
        return send("sendMoney", recipient, secretPhrase, amountNQT.toString(), message, messageToEncrypt);
    }

    public String sendMessage(String recipient, String secretPhrase, String message,
            String messageToEncrypt) throws NxtApiException {
        return send("sendMessage", recipient, secretPhrase, null, message, messageToEncrypt);
    }

    private String send(String requestType, String recipient, String secretPhrase, String amountNQT,
            String message, String messageToEncrypt) throws NxtApiException {
        // Each send pays the fixed FEE_NQT and DEADLINE. Null message or messageToEncrypt values
        // are left out by call.
        JSONObject reply = call("requestType", requestType, "recipient", recipient,
                "secretPhrase", secretPhrase, "amountNQT", amountNQT, "feeNQT", FEE_NQT, "deadline", DEADLINE,
                "message", message, "messageToEncrypt", messageToEncrypt);
        // On success NRS replies with the new transaction's id.
        return (String) field(reply, "transaction");
    }

    /**
     * Public key of an account, hex
     */
    public String getPublicKey(String account) throws NxtApiException {
        return (String) field(call("requestType", "getAccountPublicKey", "account", account), "publicKey");
    }
}
