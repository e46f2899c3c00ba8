/*
 * Wraps the first key manager of a KeyManagerFactory and passes every X509KeyManager call through
 * to it unchanged. When a logger with debug enabled is set, client alias selection and certificate
 * chain lookups also log the accepted key types, the issuers the peer trusts, the chosen alias and
 * each certificate's details.
 */
package com.galrotia.common.crypto.SSL;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.pcftc.L7dLogger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/** Delegates to the first X509KeyManager of a KeyManagerFactory and logs the chosen client alias and certificate chain.
 */
public class HSKeyManager implements X509KeyManager
{
	/**
	 * Only the public constructor sets this delegate, so a subclass using the protected
	 * constructor must assign it before any call, or each method throws a NullPointerException.
	 */
	protected X509KeyManager m_KM = null;
	/**
	 * Optional; when null or when debug is off, the methods are pure pass-throughs.
	 */
	protected L7dLogger m_oLogger = null;

	public void setLogger( L7dLogger oLogger)
	{
		m_oLogger = oLogger;
	}

	public L7dLogger getLogger()
	{
		return m_oLogger;
	}

	protected HSKeyManager()
	{
	}

	public HSKeyManager( KeyManagerFactory kmf)
	{
		this();
		if (kmf == null)
			 throw new IllegalArgumentException("Key Manager Factory cannot be null");
		// Only the factory's first manager is used; the cast throws a ClassCastException if it is
		// not an X509KeyManager.
		m_KM = (X509KeyManager)kmf.getKeyManagers()[0];
	}

//---------------------- X509KeyManager Implementation Methods ---------------------------
	public String chooseClientAlias(java.lang.String[] keyType,
	                                java.security.Principal[] issuers,
	                                java.net.Socket socket)
	{
		StringBuilder sb = null;
		// The alias is chosen before any logging, so logging never changes the result; a null
		// alias is logged and returned as is.
		String alias = m_KM.chooseClientAlias( keyType, issuers, socket);

		if (this.m_oLogger != null  &&  this.m_oLogger.isDebugEnabled())
		{
				sb = new StringBuilder();
			sb.append( "Acceptable Key Type: " );
			for ( int i = 0; i < keyType.length; i++)
			{
				sb.append( keyType[i]).append( "  ");
			}
			this.m_oLogger.debug( sb.toString());

			sb = new StringBuilder();
			sb.append("CAs trusted by remote host:\n");
			// The null check lets a peer that sent no issuer list log just the header.
			for (int i = 0; issuers != null && i < issuers.length; i++)
			{
				 sb.append( "    " + i + ":  ").append( issuers[i].getName()).append("\n");
			}
			sb.append("\n");
			// The pre tags keep the multi-line list readable when the log is shown as HTML.
			this.m_oLogger.debug("<pre>" + sb.toString() + "</pre>");

			this.m_oLogger.debug( "Selected Client Alias for this Connection is " + alias);
		}

		return alias;
	}

	public X509Certificate[]  getCertificateChain(java.lang.String alias)
	{
		X509Certificate[] certs = m_KM.getCertificateChain( alias);
		StringBuilder sb = null;

		if (this.m_oLogger != null  &&  this.m_oLogger.isDebugEnabled())
		{
			for (int i=0; i < certs.length; i++)
			{
				sb = new StringBuilder();
				try
				{
					sb.append("Chain ").append( i).append(":\n");
					// Each certificate gets its own numbered log entry; if certDetails throws,
					// that entry holds only its Chain header.
					sb.append( CryptoUtil.certDetails( certs[i]));
					sb.append("\n\n");
				}
				catch (Exception e) {}

				this.m_oLogger.debug("<pre>" + sb.toString() + "</pre>");
			}
		}

		return certs;
	}

	public PrivateKey  getPrivateKey(java.lang.String alias)
	{
		return m_KM.getPrivateKey( alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return m_KM.getServerAliases(keyType, issuers);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
	                                Socket socket) {

		return m_KM.chooseServerAlias(keyType, issuers, socket);
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return m_KM.getClientAliases(keyType, issuers);
	}
}
