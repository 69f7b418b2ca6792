package dalbelix.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What this program knows of the accounts' transactions, kept in memory
 */
public final class Storage {

    // the market account's transactions: the listings
    public static final SellerTxLog listings = new SellerTxLog();
    // account address to its transactions
    public static final Map<String, SellerTxLog> sellerLogs = new ConcurrentHashMap<String, SellerTxLog>();
    // buyer address to its buy orders not seen yet
    public static final Map<String, PendingTxSet> pendingBuyings = new ConcurrentHashMap<String, PendingTxSet>();
    public static final CacheList cache = new CacheList();

    private Storage() {}

    public static void updateAccount(String account) throws AccountException {
        sellerLogs.computeIfAbsent(account, key -> new SellerTxLog()).update(account);
    }

    public static List<StoredTransaction> getTransactions(String account) throws AccountException {
        updateAccount(account);
        List<StoredTransaction> result = new ArrayList<StoredTransaction>();
        for (String id : sellerLogs.get(account).transactions) {
            StoredTransaction stored = TransactionParser.getTransaction(id, true);
            if (stored != null && account.equals(stored.sender)) {
                result.add(stored);
            }
        }
        return result;
    }
}
