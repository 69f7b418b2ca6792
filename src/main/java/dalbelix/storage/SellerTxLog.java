package dalbelix.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dalbelix.Defaults;
import dalbelix.NxtApiException;
import dalbelix.market.MarketInfo;

/**
 * An account's transaction ids
 */
public final class SellerTxLog {
    // ids NRS lists for the account, oldest first
    public List<String> transactions = new ArrayList<String>();
    // ids sent from here that NRS does not list yet
    public List<String> unconfirmed = new ArrayList<String>();

    public void update(String account) throws AccountException {
        List<String> ids;
        try {
            ids = MarketInfo.apiClient.fetchTransactions(account, false, true, Defaults.CONFIRMATIONS);
        } catch (NxtApiException ex) {
            throw new AccountException(ex.getMessage());
        }
        Collections.reverse(ids);
        transactions = ids;
        unconfirmed.removeAll(ids);
    }
}
