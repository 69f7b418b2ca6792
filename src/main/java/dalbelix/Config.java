package dalbelix;

/**
 * Where the Nxt node (NRS) is
 */
public final class Config {

    /**
     * Origin header sent with NRS API calls
     */
    public static final String ORIGIN = "http://localhost";

    private Config() {}

    /**
     * NRS API URL, the dalbelix.nrsUrl setting
     */
    public static String nrsUrl() {
        return Application.getStringProperty("dalbelix.nrsUrl");
    }
}
