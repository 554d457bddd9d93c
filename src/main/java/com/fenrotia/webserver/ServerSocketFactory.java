/*
 * Declares one abstract step that builds the web server's listening socket; subclasses decide how.
 */
package com.fenrotia.webserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Makes the listening socket of the web server.
 */
abstract class ServerSocketFactory {
    /**
     * Callers must handle I/O, reflective class loading, and key or certificate failures, which
     * any implementation may throw.
     */
    abstract ServerSocket createServerSocket()
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException;
}
