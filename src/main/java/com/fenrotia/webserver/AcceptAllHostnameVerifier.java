/*
 * Checks an HTTPS host name against its SSL session by passing both to the platform's default
 * HostnameVerifier, captured once when the class loads.
 */
package com.fenrotia.webserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier
    implements HostnameVerifier
{
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public final boolean verify(String s, SSLSession sslsession)
    {
        return PLATFORM_VERIFIER.verify(s, sslsession);
    }
}
