package net.soldavia.tools.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Impl. of {@link HostnameVerifier} which delegates to the platform's default host name verification.
 */
public class DummyHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Looks up the default on every call, so a later setDefaultHostnameVerifier change is
        // picked up.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
