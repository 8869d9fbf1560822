/*
 * Builds what is needed to talk to the Medula prescription SOAP service: the endpoint address, the
 * XML text of a JAXB object, and CXF client ports. Credentials flow through a shared map from
 * username to CallbackHandler, which registerHandler fills and each port's password callback reads
 * at send time. The proxy address and port are plain fields, read when a port is built.
 * getInstance hands out one process-wide instance.
 */
package com.melnevel.gipsy.medula.service;

import com.melnevel.registrar.utils.PropertiesUtils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.dom.WSConstants;

import tr.gov.sgk.gss.eczane.ws.servisler.SaglikTesisiReceteIslemleri;

/**
 * Client of the Medula prescription SOAP service: addresses, XML of the objects to sign, and ports
 * that send a WS-Security UsernameToken with the password of the handler registered for the user.
 */
public class MedulaClientService {

	/**
	 * Created lazily by getInstance; being protected, it can be replaced from a subclass or the
	 * package.
	 */
	protected static MedulaClientService instance;

	/**
	 * A ConcurrentHashMap, so registrations and lookups from sending threads can overlap; it
	 * rejects null usernames and handlers.
	 */
	private final Map<String, CallbackHandler> handlers = new ConcurrentHashMap<String, CallbackHandler>();

	private String proxyAddress;
	/**
	 * Reads 0 until set, and is used only when proxyAddress is non-null.
	 */
	private int proxyPort;

	protected MedulaClientService() {
	}

	public static MedulaClientService getInstance() {
		if (instance == null) {
			instance = new MedulaClientService();
		}
		return instance;
	}

	/**
	 * A system property with the same key wins over the properties file, which in turn wins over
	 * the built-in default. The test flag picks the test key and the test default.
	 */
	public String getMedulaAddress(boolean test) {
		String key = test ? "medula.test.url" : "medula.url";
		String address = System.getProperty(key);
		if (address != null) {
			return address;
		}
		return PropertiesUtils.getStringValue(key, test
				? "https://medula-test.example/medula/eczane/saglikTesisiReceteIslemleriWS"
				: "https://medula.example/medula/eczane/saglikTesisiReceteIslemleriWS");
	}

	/**
	 * A second registration for the same username replaces the first, and ports already built use
	 * the new handler on their next request.
	 */
	public void registerHandler(String username, CallbackHandler handler) {
		handlers.put(username, handler);
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getObjectAsXml(Object object) {
		try {
			Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			marshaller.marshal(object, writer);
			return writer.toString();
		} catch (JAXBException e) {
			// JAXB failures surface as IllegalArgumentException, with the class name in the
			// message and the cause attached.
			throw new IllegalArgumentException("Could not write " + object.getClass().getName() + " as XML", e);
		}
	}

	/**
	 * The password is looked up when the request is sent, so a handler registered after this call
	 * is still used.
	 */
	public SaglikTesisiReceteIslemleri getClient(String url, final String username) {
		// WSS4J settings: add a UsernameToken for username, with the password in plain text form
		// taken from the callback below.
		Map<String, Object> security = new HashMap<String, Object>();
		security.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
		security.put(ConfigurationConstants.USER, username);
		security.put(ConfigurationConstants.PASSWORD_TYPE, WSConstants.PW_TEXT);
		// Looks up the handler by username each time it runs; if no handler is registered, it
		// returns without answering the callbacks.
		security.put(ConfigurationConstants.PW_CALLBACK_REF, (CallbackHandler) callbacks -> {
			CallbackHandler handler = handlers.get(username);
			if (handler != null) {
				handler.handle(callbacks);
			}
		});

		// Each call builds a new proxy, and the out interceptor adds the security header to every
		// outgoing request.
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(SaglikTesisiReceteIslemleri.class);
		factory.setAddress(url);
		factory.getOutInterceptors().add(new WSS4JOutInterceptor(security));
		SaglikTesisiReceteIslemleri port = (SaglikTesisiReceteIslemleri) factory.create();

		// Timeouts are in milliseconds: 15 s to connect and 60 s to wait for a reply. The proxy
		// fields are read now, so later setProxyAddress or setProxyPort calls affect only ports
		// built afterwards.
		HTTPClientPolicy policy = new HTTPClientPolicy();
		policy.setConnectionTimeout(15000);
		policy.setReceiveTimeout(60000);
		if (proxyAddress != null) {
			policy.setProxyServer(proxyAddress);
			policy.setProxyServerPort(proxyPort);
		}
		((HTTPConduit) ClientProxy.getClient(port).getConduit()).setClient(policy);
		return port;
	}
}
