/*
 * Supplies a shared Unirest instance. Every getInstance call also installs a Jackson-backed object
 * mapper in Unirest's static configuration. It replaces the HTTP client with one from SSLUtilities
 * when the disabled_ssl_validation property is true and GipsyIntegrationService reports an https
 * scheme.
 */
package com.melnevel.registrar.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.http.Unirest;
import com.melnevel.registrar.service.GipsyIntegrationService;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class TGUnirest extends Unirest {
	
	private static Unirest instance;

	static ObjectMapper jacksonObjectMapper = new ObjectMapper();

	public static Unirest getInstance(){
		if(instance == null) {
			try {
				// If construction fails, the error is only logged, and null is returned after the
				// configuration below has still been applied.
				instance = new Unirest();
			} catch (Exception e) {
				LoggerFactory.getLogger(TGUnirest.class).error("Unirest instance create error", e);
			}
		}

		// Runs on every call, not just the first. Because the setter is static, it affects all
		// Unirest use in the process.
		Unirest.setObjectMapper(new com.mashape.unirest.http.ObjectMapper() {
			@Override
			public String writeValue(Object value) {
				try {
					return jacksonObjectMapper.writeValueAsString(value);
				} catch (JsonProcessingException e) {
					// Jackson errors are rethrown unchecked, because the Unirest mapper interface
					// declares no checked exceptions.
					throw new RuntimeException(e);
				}
			}

			@Override
			public <T> T readValue(String value, Class<T> valueType) {
				try {
					return jacksonObjectMapper.readValue(value, valueType);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});

		// Reading this property also writes "false" to the properties file if the key is absent.
		boolean disabledSSLValidation = PropertiesUtils.getBooleanValue(PropertiesUtils.DISABLED_SSL_VALIDATION, false);
		GipsyIntegrationService.getInstance();
		if (disabledSSLValidation && GipsyIntegrationService.isUrlSchemeHttps) {
			try {
				// A failure here is only logged, so Unirest keeps whatever HTTP client it already
				// had.
				Unirest.setHttpClient(SSLUtilities.getDisabledHttpsClient());
			}catch (Exception e){
				LoggerFactory.getLogger(TGUnirest.class).error("HTTPS disable error", e);
			}
	    }

		return instance;
	}
	
}
