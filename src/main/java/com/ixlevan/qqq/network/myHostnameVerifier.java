/*
 * Checks a server hostname against its TLS session by passing both to the default
 * HttpsURLConnection verifier and returning that verifier's answer.
 */
package com.ixlevan.qqq.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class myHostnameVerifier implements HostnameVerifier {
//验证域名
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
