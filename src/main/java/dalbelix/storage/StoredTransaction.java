package dalbelix.storage;

import dalbelix.goods.Goods;

/**
 * A transaction as NRS holds it, accounts in address form
 */
public final class StoredTransaction {
    public String id = null;
    public String sender = null;
    public String recipient = null;
    // NQT
    public Long amount = null;
    public Long timestamp = null;
    // plain message
    public String message = null;
    public Goods encryptedMessage = null;
}
