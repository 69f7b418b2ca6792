/*
 * Rebuilds a market's settings by replaying JSON messages that the market account sent to itself.
 * fetchMarket first appends any newly seen transaction IDs to the shared Storage.cache, then walks
 * the whole cache in order and applies each message. Later scalar values overwrite earlier ones,
 * the market sets and news accumulate, and closeEscrows removes entries that openEscrows added.
 * findConcordeTransaction scans the fetched list directly for the first self-sent message with
 * concorde set. typeOf classifies request JSON into an OrderType. The static apiClient must be
 * assigned before any method that fetches data is called.
 */
package dalbelix.market;

import dalbelix.Defaults;
import dalbelix.JsonApi;
import dalbelix.storage.AccountException;
import dalbelix.storage.CacheList;
import dalbelix.storage.Storage;
import dalbelix.storage.StoredTransaction;
import dalbelix.storage.TransactionParser;
import dalbelix.util.ApiUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MarketInfo {
    public String marketId = null;
    public String marketVersion = "1";
    /**
     * Used as the fee until a replayed message supplies transactionFee.
     */
    public Long transactionFee = 100000000L;
    public Long defaultFee = Defaults.DEFAULT_FEE;
    public Long doubleFee = Defaults.DOUBLE_FEE;
    public Set<String> openMarkets = new HashSet<String>();
    public Set<String> closeMarkets = new HashSet<String>();
    public Set<String> openEscrowIds = new HashSet<String>();
    public List<String> news = new ArrayList<String>();
    /**
     * Static and shared by all callers; if it is null, getTimestamp, fetchMarket and
     * findConcordeTransaction throw NullPointerException.
     */
    public static JsonApi apiClient;

    /**
     * NRS time, seconds since the genesis block
     */
    public static Long getTimestamp() {
        return apiClient.getTime();
    }

    /**
     * Uses a raw List, so any object type can be added; only null values are skipped.
     */
    public static void addIfNotNull(final List target, Object value) {
        if (value == null) return;
        target.add(value);
    }

    public MarketInfo() {}

    /**
     * The sets and the news list are copied, so changing the copy's collections leaves the other
     * instance unchanged.
     */
    public MarketInfo(MarketInfo other) {
        this.marketId = other.marketId;
        this.marketVersion = other.marketVersion;
        this.transactionFee = other.transactionFee;
        this.defaultFee = other.defaultFee;
        this.doubleFee = other.doubleFee;
        this.openMarkets = new HashSet<String>(other.openMarkets);
        this.closeMarkets = new HashSet<String>(other.closeMarkets);
        this.openEscrowIds = new HashSet<String>(other.openEscrowIds);
        this.news = new ArrayList<String>(other.news);
    }

    @SneakyThrows
    public static MarketInfo fetchMarket(final String marketId, Long nowTimestamp) {
        MarketInfo returnInfo = new MarketInfo();
        returnInfo.marketId = marketId;

        try {
            int i;
            String transactionId;
            // The cache lasts across calls, so each call parses only transactions newer than the
            // last cached ID.
            final CacheList cache = Storage.cache;
            List<String> transactions;
            try {
                // The loop treats this list as newest first. For example, with cache [A, B] and
                // fetched [D, C, B, A], it scans D and C, stops at B, and appends C then D, giving
                // [A, B, C, D].
                transactions = apiClient.fetchTransactions(marketId, false, true, Defaults.CONFIRMATIONS);
            } catch (Exception ex) {
                throw new AccountException(ex.getMessage());
            }
            if (transactions == null) {
                // Both fetch failures become AccountException, which the outer catch turns into
                // FailedException.
                throw new AccountException("Could not get transactions");
            }
            if (transactions.size()!=0) {
                final int transactionsCount = transactions.size();
                final List<String> addedTransactions = new ArrayList<String>();
                String lastTransactionId = null;
                if (cache.items.size()>0) {
                    lastTransactionId = cache.items.get(cache.items.size()-1);
                }
                for (i=0;i<transactionsCount;i++) {
                    transactionId = transactions.get(i);
                    if (lastTransactionId!=null) {
                        // stop at the newest transaction already in the cache
                        if (transactionId.equals(lastTransactionId)) break;
                    }
                    StoredTransaction parsed = TransactionParser.getTransaction(transactionId, true);
                    // Transactions that cannot be loaded, carry no message, or were not sent by
                    // the market to itself are never cached.
                    if (parsed==null) continue;
                    if (parsed.message==null) continue;
                    // keep only messages the market sent to itself
                    if (!marketId.equals(parsed.recipient)||!marketId.equals(parsed.sender)) continue;
                    addedTransactions.add(transactionId);
                }
                // add transactions in order of appearance
                final int transactionsAdded=addedTransactions.size();
                for (i=0;i<transactionsAdded;i++) {
                    cache.items.add(addedTransactions.get(transactionsAdded-i-1));
                }
            }
            JSONParser parser = new JSONParser();
            // Replays every cached ID from the oldest, fetching each transaction again through
            // TransactionParser.
            for (i=0;i<Storage.cache.items.size();i++) {
                try {
                    transactionId = Storage.cache.items.get(i);
                    StoredTransaction parsed = TransactionParser.getTransaction(transactionId, true);
                    if (parsed==null) continue;
                    if (parsed.message==null) continue;
                    // Returning here skips every later message, which depends on the cache being
                    // in chronological order.
                    if (parsed.timestamp>nowTimestamp) return returnInfo;
                    // A message that is not valid JSON or has a wrongly typed field is dropped by
                    // the catches at the end, and replay continues with the next ID.
                    JSONObject json = (JSONObject)parser.parse(parsed.message);
                    String cleanValue = ApiUtil.cleanString((String)json.get("marketVersion"));
                    if (cleanValue != null) returnInfo.marketVersion = cleanValue;
                    Long transactionFee = (Long)json.get("transactionFee");
                    if (transactionFee != null) returnInfo.transactionFee = transactionFee;
                    Long defaultFee = (Long)json.get("defaultFee");
                    if (defaultFee != null) returnInfo.defaultFee = defaultFee;
                    Long doubleFee = (Long)json.get("doubleFee");
                    if (doubleFee != null) returnInfo.doubleFee = doubleFee;
                    cleanValue = ApiUtil.cleanString((String)json.get("openMarket"));
                    // openMarket and closeMarket fill separate sets; adding a closeMarket does not
                    // remove that ID from openMarkets.
                    if (cleanValue != null) returnInfo.openMarkets.add(cleanValue);
                    cleanValue = ApiUtil.cleanString((String)json.get("closeMarket"));
                    if (cleanValue != null) returnInfo.closeMarkets.add(cleanValue);
                    cleanValue = ApiUtil.cleanString((String)json.get("news"));
                    if (cleanValue != null) returnInfo.news.add(cleanValue);
                    // Each array has its own catch, so a malformed openEscrows does not stop
                    // closeEscrows or newsList from being applied. A non-string element is skipped
                    // on its own.
                    try {
                        JSONArray openEscrows = (JSONArray) json.get("openEscrows");
                        if (openEscrows != null) {
                            for (Object escrowIdObject : openEscrows) {
                                try {
                                    final String escrowIdString = (String) escrowIdObject;
                                    if (escrowIdString == null) {
                                        continue;
                                    }
                                    final String escrowId = ApiUtil.cleanString(escrowIdString);
                                    if (escrowId == null) continue;
                                    returnInfo.openEscrowIds.add(escrowId);
                                } catch (ClassCastException e) {}
                            }
                        }
                    } catch (ClassCastException e) {}
                    try {
                        JSONArray closeEscrows = (JSONArray) json.get("closeEscrows");
                        if (closeEscrows != null) {
                            for (Object escrowIdObject : closeEscrows) {
                                try {
                                    final String escrowIdString = (String) escrowIdObject;
                                    if (escrowIdString == null) {
                                        continue;
                                    }
                                    final String escrowId = ApiUtil.cleanString(escrowIdString);
                                    if (escrowId == null) continue;
                                    // Opens in one message are applied before closes, so an ID
                                    // listed in both ends up closed; a later open adds it again.
                                    returnInfo.openEscrowIds.remove(escrowId);
                                } catch (ClassCastException e) {}
                            }
                        }
                    } catch (ClassCastException e) {}
                    try {
                        JSONArray newsList = (JSONArray) json.get("newsList");
                        if (newsList != null) {
                            for (Object v : newsList) {
                                try {
                                    final String vString = (String) v;
                                    if (vString == null) {
                                        continue;
                                    }
                                    final String cleanString = ApiUtil.cleanString(vString);
                                    if (cleanString == null) continue;
                                    returnInfo.news.add(cleanString);
                                } catch (ClassCastException e) {}
                            }
                        }
                    } catch (ClassCastException e) {}
                } catch (ParseException ex) {}
                  catch (ClassCastException ex) {}
            }
            return returnInfo;
        } catch (AccountException ex) {
            // Callers of fetchMarket see only FailedException for account errors.
            throw new FailedException(ex.getMessage());
        }
    }

    @SneakyThrows
    public static JSONObject findConcordeTransaction(final String marketId) {
        List<String> transactions;
        try {
            transactions = apiClient.fetchTransactions(marketId, false, true, Defaults.CONFIRMATIONS);
        } catch (Exception ex) {
            throw new AccountException(ex.getMessage());
        }
        if (transactions == null) {
            throw new AccountException("Could not get transactions");
        }
        if (transactions.size() == 0) {
            return null;
        }
        JSONParser parser = new JSONParser();
        final int count = transactions.size();
        for (int i=0;i<count;i++) {
            try {
                final String transactionId = transactions.get(i);
                final StoredTransaction parsed = TransactionParser.getTransaction(transactionId, true);
                if (parsed==null) continue;
                if (parsed.message==null) continue;
                if (!marketId.equals(parsed.recipient) || !marketId.equals(parsed.sender)) continue;
                final JSONObject json = (JSONObject)parser.parse(parsed.message);
                // only a concorde value of exactly 1 counts
                final Long concorde = ApiUtil.valueOrZero((Long)json.get("concorde"));
                if (concorde==0) continue;
                if (concorde>1) continue;
                return json;
            } catch (ParseException ex) {}
              catch (ClassCastException ex) {}
        }
        return null;
    }


    /**
     * Classifies by key: no "v" gives EMPTY; a "request" value picks the type by name; with no
     * request, a "title" makes it LIST. For example, {"v":"1","request":"buy"} gives BUY and
     * {"v":"1","request":"sell"} gives EMPTY. A non-string value throws ClassCastException to the
     * caller.
     */
    public static OrderType typeOf(JSONObject dataAsJson) {
        if (dataAsJson==null) return OrderType.EMPTY;
        String cleanString = ApiUtil.cleanString((String)dataAsJson.get("v"));
        // no version means no market data
        if (cleanString == null) {
            return OrderType.EMPTY;
        }
        cleanString = ApiUtil.cleanString((String)dataAsJson.get("request"));
        if (cleanString == null) {
            cleanString = ApiUtil.cleanString((String)dataAsJson.get("title"));
            if (cleanString == null) {
                return OrderType.EMPTY;
            }
            return OrderType.LIST;
        }
        if (cleanString != null) {
            // processing by request name
            if (cleanString.equals("buy")) return OrderType.BUY;
            if (cleanString.equals("cancel")) return OrderType.CANCEL;
            if (cleanString.equals("purchased")) return OrderType.PURCHASED;
            if (cleanString.equals("refunded")) return OrderType.REFUNDED;
            if (cleanString.equals("announcement")) return OrderType.ANNOUNCEMENT;
        }
        return OrderType.EMPTY;
    }

    /**
     * Gives the request names that typeOf accepts; LIST and EMPTY map to "", so a listing does not
     * round-trip through its name.
     */
    public static String orderTypeName(OrderType type) {
        switch(type) {
            case BUY:
                return "buy";
            case PURCHASED:
                return "purchased";
            case REFUNDED:
                return "refunded";
            case CANCEL:
                return "cancel";
            case ANNOUNCEMENT:
                return "announcement";
        }
        return "";
    }
}
