package dalbelix.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids of the market's messages to itself, in order of appearance
 */
public final class CacheList {
    public List<String> items = new ArrayList<String>();
}
