/*
 * Starts the marketplace API. Settings are loaded from the dalbelix.properties resource once, when
 * the class loads. main then builds the host allow-list, points MarketInfo.apiClient at the NRS
 * URL, and serves ApiServlet at /api on the configured port with Jetty.
 */
package dalbelix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import dalbelix.api.ApiServlet;
import dalbelix.market.MarketInfo;
import dalbelix.util.Logger;

/**
 * Starts the marketplace API
 */
public final class Application {

    /**
     * Hosts allowed to call the API, null allows every host
     */
    public static Collection<String> allowedHosts = null;

    private static final Properties properties = new Properties();

    static {
        // A read failure here fails class initialisation, so every later use of Application
        // throws.
        try (InputStream in = Application.class.getResourceAsStream("/dalbelix.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read dalbelix.properties", ex);
        }
    }

    private Application() {}

    /**
     * A setting from dalbelix.properties, or from the -D option of the same name
     */
    public static String getStringProperty(String name) {
        // A -D system property overrides the file value. The result is null when neither defines
        // the name.
        return System.getProperty(name, properties.getProperty(name));
    }

    public static boolean getBooleanProperty(String name) {
        return Boolean.parseBoolean(getStringProperty(name));
    }

    public static void main(String[] args) throws Exception {
        // The value "*" leaves allowedHosts null, which allows every host. Otherwise ";" separates
        // the entries and blank entries are dropped: " a.com; ;b.com" gives {a.com, b.com}.
        String hosts = getStringProperty("dalbelix.allowedHosts").trim();
        if (!hosts.equals("*")) {
            allowedHosts = new HashSet<>();
            for (String host : hosts.split(";")) {
                if (!host.trim().isEmpty()) {
                    allowedHosts.add(host.trim());
                }
            }
        }
        // This is set before the server starts, so handlers never see a null client.
        MarketInfo.apiClient = new JsonApi(Config.nrsUrl());

        // A non-numeric port throws NumberFormatException before anything listens.
        int port = Integer.parseInt(getStringProperty("dalbelix.apiPort"));
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ApiServlet.class, "/api");
        server.setHandler(context);
        server.start();
        Logger.info("API started on port " + port + ", NRS at " + Config.nrsUrl());
    }
}
