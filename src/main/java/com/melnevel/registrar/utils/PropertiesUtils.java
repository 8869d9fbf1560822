/*
 * Reads and writes the persign.properties file under the user's home directory. Each getter
 * reloads the file on every call. If the key is missing, the getter writes the default back, so
 * the file gradually collects defaults as keys are first read. Read and write failures are only
 * logged, so callers then fall back to their defaults or to whatever was loaded.
 */
package com.melnevel.registrar.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

public class PropertiesUtils {

	/**
	 * Resolved once, when the class loads, from the user.home system property.
	 */
	private static String PROPERTIES_FILE_PATH = System.getProperty("user.home") + "/persign/config/persign.properties";


	public static final String DISABLED_SSL_VALIDATION = "disabled_ssl_validation";

	/**
	 * Only "true" or "false" in any letter case are recognised. For example, "TRUE" gives true,
	 * while "yes" returns defaultValue. An absent key is first stored as the default and then read
	 * back.
	 */
	public static boolean getBooleanValue(String fieldName, boolean defaultValue) {
		// Concatenating with an empty string stores the default as the text "true" or "false".
		Properties properties = readPropertiesWithInitialization(fieldName, defaultValue + "");
		if(properties != null) {
			String fieldValue = properties.getProperty(fieldName);
			if (fieldValue != null && "false".equalsIgnoreCase(fieldValue)) {
				return false;
			}
			if (fieldValue != null && "true".equalsIgnoreCase(fieldValue)) {
				return true;
			}
		}
		return defaultValue;
	}
	public static Map<String, String> getAllProperties() {
		Map<String, String> propertiesMap = new HashMap<>();
		// Unlike the getters, this never writes defaults and returns only the keys already in the
		// file.
		Properties properties = readProperties(new Properties());

		for (Map.Entry<Object, Object> property : properties.entrySet()) {
			propertiesMap.put((String)property.getKey(), property.getValue() + "");
		}
		return propertiesMap;
	}
	public static String getStringValue(String fieldName, String defaultValue) {
		Properties properties = readPropertiesWithInitialization(fieldName, defaultValue );
		if(properties != null) {
			String fieldValue = properties.getProperty(fieldName);
			// Any stored value is returned as it is, including an empty string.
			if (fieldValue != null) {
				return fieldValue;
			}
		}
		return defaultValue;
	}

	@NotNull
	private static Properties readPropertiesWithInitialization(String fieldName, String defaultValue ) {
		Properties properties = readProperties(new Properties());

		// Only a missing key triggers a write. The whole Properties object is stored, so the file
		// is rewritten with every loaded key plus the new one.
		if(properties.getProperty(fieldName) == null){
			properties.put(fieldName, defaultValue);
			writeProperties(properties);
		}
		return properties;
	}

	private static Properties readProperties(Properties properties) {
		try{
			InputStream input;
			try {
				input = new FileInputStream(PROPERTIES_FILE_PATH);
			}catch (Exception e){
				writeProperties(properties);
				input = new FileInputStream(PROPERTIES_FILE_PATH);
				LoggerFactory.getLogger(PropertiesUtils.class).info("Has no Persign properties. Will be created");
			}
			try (InputStream in = input) {
				properties.load(in);
			}
		}catch (Exception e){
			LoggerFactory.getLogger(PropertiesUtils.class).error("Persign properties error", e);
		}
		return properties;
	}

	private static void writeProperties(Properties props) {
		try (FileOutputStream outputStream = new FileOutputStream(PROPERTIES_FILE_PATH)) {
			// Properties.store replaces the file's whole contents and writes the header comment
			// plus a timestamp line.
			props.store(outputStream, "Persign properties for some configurations");
		}catch (Exception e){
			LoggerFactory.getLogger(PropertiesUtils.class).error("Persign properties error", e);
		}
		
	}

}
