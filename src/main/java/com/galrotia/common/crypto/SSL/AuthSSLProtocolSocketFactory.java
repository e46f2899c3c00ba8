/*
 * Builds one TLS context from a keystore read from a URL, then hands out client sockets for
 * commons-httpclient from that context's socket factory. The constructor loads the keystore with
 * the given password and unlocks its keys with that same password. It wraps the resulting key
 * managers in HSKeyManager, which receives the logger, and passes no trust managers, so the JDK's
 * default trust managers check servers. All four createSocket overloads draw on that one context,
 * and any setup failure surfaces as AuthSSLInitializationError rather than a checked exception.
 */
package com.galrotia.common.crypto.SSL;

import com.galrotia.pcftc.L7dLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets that present the client certificate from the given keystore. The key manager is an
 * HSKeyManager, so the chosen alias and chain are logged at debug level; server certificates are
 * checked against the JVM's default trust store.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
   /**
    * Set once by the constructor and shared by every socket this factory creates.
    */
   private final SSLContext sslContext;

   public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, L7dLogger logger)
   {
      try (InputStream is = keystoreUrl.openStream())
      {
         // The store type is the JVM default; a keystore in another format fails to load and ends
         // in the catch below.
         KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
         keystore.load(is, keystorePassword.toCharArray());
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         // The store password also unlocks the private keys, so a key entry with a different key
         // password fails here.
         kmf.init(keystore, keystorePassword.toCharArray());
         HSKeyManager keyManager = new HSKeyManager(kmf);
         keyManager.setLogger(logger);
         sslContext = SSLContext.getInstance("TLS");
         // Null trust managers and null SecureRandom make the JDK use its defaults.
         sslContext.init(new KeyManager[] { keyManager }, null, null);
      }
      catch (Exception e)
      {
         // Only the exception's text goes into the message; the original exception is not attached
         // as a cause.
         throw new AuthSSLInitializationError("Unable to set up SSL from " + keystoreUrl + ": " + e);
      }
   }

   public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
   {
      // Creates and connects in one step, with no connect timeout.
      return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
   }

   public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                              HttpConnectionParams params) throws IOException
   {
      // With no params the timeout is 0, which Socket.connect treats as waiting without limit.
      int timeout = params == null ? 0 : params.getConnectionTimeout();
      Socket socket = sslContext.getSocketFactory().createSocket();
      // Binds before connecting; a null localAddress binds to the wildcard address, and localPort
      // 0 lets the system pick a port.
      socket.bind(new InetSocketAddress(localAddress, localPort));
      socket.connect(new InetSocketAddress(host, port), timeout);
      return socket;
   }

   public Socket createSocket(String host, int port) throws IOException
   {
      return sslContext.getSocketFactory().createSocket(host, port);
   }

   public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
   {
      // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
      // socket also closes the one beneath it.
      return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
   }
}
