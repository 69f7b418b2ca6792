/*
 * Reads a transaction from NRS by id and copies the fields the market uses into a
 * StoredTransaction, with accounts in RS form and an encrypted message parsed from hex. Each
 * successful read is kept in a process-wide map by id. A cached copy is returned only when the
 * caller asks for it; otherwise the transaction is fetched again and the map entry is replaced.
 */
package dalbelix.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

import dalbelix.NxtApiException;
import dalbelix.goods.Goods;
import dalbelix.market.MarketInfo;
import dalbelix.util.ApiUtil;

/**
 * Reads transactions from NRS
 */
public final class TransactionParser {

    /**
     * Entries are never removed, so the map keeps every transaction read.
     */
    private static final Map<String, StoredTransaction> transactions = new ConcurrentHashMap<String, StoredTransaction>();

    private TransactionParser() {}

    /**
     * A transaction by id, null when NRS has none
     *
     * @param   id                      transaction id
     * @param   cached                  whether a copy read before may serve
     */
    public static StoredTransaction getTransaction(String id, boolean cached) throws AccountException {
        // The map is read even when cached is false, but the entry is used only when cached is
        // true.
        StoredTransaction stored = transactions.get(id);
        if (cached && stored != null) {
            return stored;
        }
        JSONObject json;
        try {
            // Transport failures become AccountException, while an NRS error reply gives null
            // below.
            json = MarketInfo.apiClient.call("requestType", "getTransaction", "transaction", id);
        } catch (NxtApiException ex) {
            throw new AccountException(ex.getMessage());
        }
        // An unknown id gets an error reply, so it returns null and is not stored; the next
        // request for it asks NRS again.
        if (json.get("errorCode") != null) {
            return null;
        }
        stored = new StoredTransaction();
        stored.id = (String) json.get("transaction");
        stored.sender = (String) json.get("senderRS");
        stored.recipient = (String) json.get("recipientRS");
        // A reply without amountNQT makes parseAmount throw NumberFormatException.
        stored.amount = ApiUtil.parseAmount((String) json.get("amountNQT"));
        stored.timestamp = (Long) json.get("timestamp");
        // The attachment is optional. Only a present encryptedMessage gets data and nonce decoded
        // from hex into a Goods.
        JSONObject attachment = (JSONObject) json.get("attachment");
        if (attachment != null) {
            stored.message = (String) attachment.get("message");
            JSONObject encrypted = (JSONObject) attachment.get("encryptedMessage");
            if (encrypted != null) {
                stored.encryptedMessage = new Goods(ApiUtil.parseHex((String) encrypted.get("data")),
                        ApiUtil.parseHex((String) encrypted.get("nonce")));
            }
        }
        // Replaces any earlier copy. Two requests fetching the same id at once both reach NRS, and
        // the later put wins.
        transactions.put(id, stored);
        return stored;
    }
}
