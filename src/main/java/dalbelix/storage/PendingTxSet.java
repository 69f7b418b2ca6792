package dalbelix.storage;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ids of buy orders sent from here that the buyer's transactions do not show yet
 */
public final class PendingTxSet {
    public Set<String> transactions = new LinkedHashSet<String>();
}
