/*
 * Stand-in for the network between the app and https://cysatia.com: once per JVM it installs a
 * URLStreamHandlerFactory that sends http and https requests for cysatia.com (and its subdomains)
 * to the stand-in site's local address, kept in the system property "standin.address". Requests
 * for any other host fail, as they would on a machine without a connection.
 */
package standin;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Locale;

public final class SiteRouting {
    public static final String ADDRESS = "standin.address";
    private static final String INSTALLED = "standin.routing";

    private SiteRouting() {}

    /** Points cysatia.com at host:port, installing the handler on the first call in this JVM. */
    public static synchronized void install(String address) throws IOException {
        System.setProperty(ADDRESS, address);
        // The property outlives class loaders (Robolectric loads this class once per sandbox),
        // and the JDK accepts one factory per JVM.
        if (System.getProperty(INSTALLED) != null) return;
        // Made before the factory is set, so it keeps the JDK's own http handler for the hop.
        URL direct = new URL("http://127.0.0.1/");
        URLStreamHandler routed = new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                String host = u.getHost().toLowerCase(Locale.ROOT);
                if (!host.equals("cysatia.com") && !host.endsWith(".cysatia.com")) throw new UnknownHostException(host);
                String target = System.getProperty(ADDRESS);
                if (target == null) throw new ConnectException("no stand-in site for " + host);
                return new URL(direct, "http://" + target + u.getFile()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? routed : null);
        System.setProperty(INSTALLED, "true");
    }
}
