package com.melnevel.registrar.utils;

import com.mashape.unirest.http.options.Option;
import com.mashape.unirest.http.options.Options;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class SSLUtilities {

	/**
	 * A client that trusts every certificate and host name, for servers on self-signed
	 * certificates. It keeps the proxy set on Unirest.
	 */
	public static HttpClient getDisabledHttpsClient() throws GeneralSecurityException {
		SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
		return HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
				.setProxy((HttpHost) Options.getOption(Option.PROXY)).build();
	}
}
