/*
 * Builds the TLS server socket the web server listens on at WebServer.port. Before ServerConfig is
 * initialized it registers the Sun SSL provider by reflection and loads a PKCS12 keystore with a
 * SunX509 key manager; afterwards it loads a BKS keystore with an X509 key manager. Either way the
 * key managers initialize a TLS context whose factory creates the socket.
 */
package com.fenrotia.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

final class SecureServerSocketProvider extends ServerSocketFactory
{
    /**
     * PASSWORD opens the keystore and KEYPASS recovers the private keys inside it.
     */
    char PASSWORD[] = "KEYSTORE_PASSWORD".toCharArray();
    char KEYPASS[] = "KEY_PASSWORD".toCharArray();
    /**
     * Left false, so connecting clients are not required to present certificates.
     */
    boolean needClientAuth= false;

    public SecureServerSocketProvider() 
    {
    }

    @Override
    final ServerSocket createServerSocket() 
    throws IOException,ClassNotFoundException,IllegalAccessException,InstantiationException,
               KeyManagementException,KeyStoreException,NoSuchAlgorithmException,UnrecoverableKeyException,
               CertificateException 
    {

        SSLContext sslc;

        if(!ServerConfig.initialized) 
        {
    	   // Creating the provider by reflection is why ClassNotFoundException,
    	   // IllegalAccessException and InstantiationException are declared.
    	   Provider sunprovider = (java.security.Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance();
           Security.addProvider(sunprovider);
	}

        KeyStore ks;
        KeyManagerFactory kmf ;

        if(ServerConfig.initialized) 
        {
     	   ks = KeyStore.getInstance("BKS");
     	   InputStream ksin = FileUtil.openInputStream("@web\\certsstore.bks");
     	   ks.load(ksin, PASSWORD);
     	   kmf  = KeyManagerFactory.getInstance("X509");
        } else 
        {
  	   ks = KeyStore.getInstance("PKCS12");
	   InputStream ksin = FileUtil.openInputStream("@web\\myca.p12");
	   ks.load(ksin, PASSWORD);
	   kmf  = KeyManagerFactory.getInstance("SunX509");
	}

	kmf.init(ks, KEYPASS);

       	sslc = SSLContext.getInstance("TLS");

    	// Null trust managers and a null random source make the context use the platform defaults;
    	// only the server's own keys are supplied.
    	sslc.init(kmf.getKeyManagers(), null, null);
    
	SSLServerSocketFactory sslFactory = sslc.getServerSocketFactory();
        // The socket is bound here, so a port already in use surfaces as an IOException.
        SSLServerSocket sslSocket=(SSLServerSocket) sslFactory.createServerSocket(WebServer.port);
        sslSocket.setNeedClientAuth(needClientAuth);
        return sslSocket;
    }
}
