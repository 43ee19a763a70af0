/*
 * Builds Apache HttpClient instances that share one lazily created set of static connection
 * settings, scheme registry and thread-safe connection manager, using the library's standard SSL
 * socket factory for https. The first getHttpClient call fixes the parameters, including the
 * timeout read from timeoutMs. After that, setTimeoutMs changes the returned value but not the
 * clients. A deprecated helper also opens an HttpsURLConnection with the default SSL socket
 * factory and a host name verifier that defers to the platform default.
 */
package net.soldavia.tools.ssl;

import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * Provides Helper methods for retrieving {@link HttpsURLConnection} and http clients with standard SSL authentication /.
 */
public class SSLHelper {

    protected static HttpContext context = null;
    protected static HttpParams params = null;
    protected static HttpConnectionParams conParams=null;
    protected static SchemeRegistry schemeRegistry = null;
    protected static ClientConnectionManager clientConnectionManager = null;
    /**
     * Used for both the socket read timeout and the connect timeout, 10000 ms by default. It is
     * read only when params is first built.
     */
    protected static int timeoutMs=10000;

    
    /**
     * @return the timeout in ms for a single http connection to any server while resolve
     */
    public static int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * set the timeout in ms for a single http connection to any server while resolve
     * has to be set before a httpclient is instantiated(singleton)
     */
    public static void setTimeoutMs(int timeoutMs) {
        SSLHelper.timeoutMs = timeoutMs;
    }

    /** Dont use this. */
    @Deprecated
    public static URLConnection getURLConnection(URL url) throws Exception {	
    	
        // The cast assumes an https URL; a connection for any other scheme is not an
        // HttpsURLConnection and fails here with a ClassCastException.
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        con.setHostnameVerifier(new DummyHostnameVerifier());
        return con;
	}

    public static DefaultHttpClient getHttpClient() {
        if (schemeRegistry == null) {
            schemeRegistry = new SchemeRegistry();
        }


        // Runs on every call, and registering under a name already present replaces the earlier
        // scheme, so repeat calls still leave one http and one https entry.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

        if (params == null) {
            params = new BasicHttpParams();
            // Allows one connection in total and one per route. Every client shares
            // clientConnectionManager, so all clients together use a single pooled connection, and
            // a second concurrent request waits until it is released.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setSoTimeout(params, timeoutMs);
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        }

        if (clientConnectionManager == null) {
            clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        }

        if (context == null) {
            context = new BasicHttpContext();
        }

        // Each call returns a new client object over the same manager and params, so shutting down
        // the connection manager through one client affects every client.
        return new DefaultHttpClient(clientConnectionManager, params);
    }
}
