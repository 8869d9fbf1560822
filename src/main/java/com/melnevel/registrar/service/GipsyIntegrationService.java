/*
 * Sends every HTTP call the client makes to its server through Unirest, and opens the online-mode
 * websocket. loginToPerfektive must run first, because it records serverUrl and the session cookie
 * that the other calls read, with withCookie attaching the cookie. Each request first goes through
 * prepare, which re-reads the proxy file and reinstalls the HTTP client. Then send maps the
 * result: 401 becomes AuthorizationException, any other non-200 status ServerSideException, and a
 * transport failure NetworkException. Finally read turns the JSON body into the requested type.
 * The singleton also caches the server's app info per server address.
 */
package com.melnevel.registrar.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.http.options.Option;
import com.mashape.unirest.http.options.Options;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.HttpRequest;
import com.melnevel.gipsy.medula.dto.AbstractPerSignRequest;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.ReferenceItemVersionInfoDto;
import com.melnevel.gipsy.medula.dto.SimplifiedIcd10;
import com.melnevel.gipsy.medula.dto.SimplifiedPerSignVersion;
import com.melnevel.gipsy.medula.dto.SimplifiedUserInfo;
import com.melnevel.gipsy.medula.dto.UserUpdateResult;
import com.melnevel.registrar.service.reference.AppInfo;
import com.melnevel.registrar.service.websocket.WebSocketTransactionFunction;
import com.melnevel.registrar.utils.EncryptedEntityRef;
import com.melnevel.registrar.utils.TGUnirest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.rmi.ServerException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.atmosphere.wasync.Client;
import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Decoder;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.Socket;
import org.slf4j.LoggerFactory;

/**
 * Every call to the Perfektive server: login with the session cookie, the user's data, reference
 * lists, prescriptions, transaction results and the websocket of the online mode.
 */
public class GipsyIntegrationService {

	public static Boolean isUrlSchemeHttps = false;

	private static final String INTERNET_CHECK_URL = "https://downloads.vendor.example/cacerts";
	private static final String SESSION_COOKIE = "PSESSION=";
	private static final String NETWORK_ERROR = "Sunucuya erişilemedi. İnternet bağlantınızı ve sunucu adresini kontrol ediniz.";
	private static final String WRONG_SERVER = "Girilen adreste bir Perfektive sunucusu bulunamadı. Lütfen sunucu adresini kontrol ediniz.";

	/**
	 * Created lazily on the first getInstance call; every caller then shares its server address,
	 * cookie, proxy client and socket.
	 */
	protected static GipsyIntegrationService instance;

	private final ObjectMapper mapper = new ObjectMapper();
	private String serverUrl;
	/**
	 * Holds the name=value pair from the last successful login and sends it as the Cookie header;
	 * it is null before login and after a failed login, and then no Cookie header is sent.
	 */
	private String cookie;
	/**
	 * appInfo is cached together with the server it came from, so a change of serverUrl makes
	 * isCurrentConnectionTest fetch it again.
	 */
	private AppInfo appInfo;
	private String appInfoServerUrl;
	/**
	 * Rebuilt on every getProxy call; it is non-null only when the proxy file names a user, and
	 * prepare then installs it as Unirest's client.
	 */
	private HttpClient proxyHttpClient;
	private Socket socket;

	protected GipsyIntegrationService() {
	}

	public static GipsyIntegrationService getInstance() {
		if (instance == null) {
			instance = new GipsyIntegrationService();
		}
		return instance;
	}

	public boolean hasInternetAccess() {
		// Calling getProxy here also re-reads the proxy file and updates Unirest before the check;
		// the reachability test receives the resulting host, or null when there is no proxy file.
		return AssertionService.getInstance().isAddressReachable(INTERNET_CHECK_URL, getProxy());
	}

	/**
	 * Reads ~/persign/proxy.properties (host, port, optionally user and the password encrypted by
	 * EncryptedEntityRef) and sets the proxy on Unirest; null when there is no such file.
	 */
	public HttpHost getProxy() {
		File file = new File(System.getProperty("user.home") + "/persign/proxy.properties");
		HttpHost proxy = null;
		// Cleared first so that a proxy file that was removed, or that lost its user, also drops
		// an authenticating client built earlier.
		proxyHttpClient = null;
		if (file.exists()) {
			Properties properties = new Properties();
			try (InputStream input = new FileInputStream(file)) {
				properties.load(input);
				// A missing host, or a missing or non-numeric port, throws here and ends as a
				// ProxyException, as does any failure reading the file.
				proxy = new HttpHost(properties.getProperty("host").trim(), Integer.parseInt(properties.getProperty("port", "").trim()));
				String user = properties.getProperty("user");
				if (user != null && !user.trim().isEmpty()) {
					// The password is read only when a non-blank user is given; a user without a
					// password line, or a password that cannot be decrypted, also ends as a
					// ProxyException.
					String password = EncryptedEntityRef.decrypt(properties.getProperty("password").trim());
					CredentialsProvider credentials = new BasicCredentialsProvider();
					credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(user.trim(), password));
					// The credentials apply only to the proxy's host and port, and this client
					// carries both the proxy and its credentials, so prepare swaps it in whole.
					proxyHttpClient = HttpClientBuilder.create().setProxy(proxy).setDefaultCredentialsProvider(credentials)
							.build();
				}
			} catch (Exception e) {
				throw new ProxyException("Proxy ayarları okunamadı: " + file.getPath(), e);
			}
		}
		// Unirest.setProxy is called only when the value differs from the current option, e.g. no
		// file and no proxy set means no call; a null value clears an earlier proxy.
		if (!Objects.equals(proxy, Options.getOption(Option.PROXY))) {
			Unirest.setProxy(proxy);
		}
		return proxy;
	}

	public String normalizeServerNameAndPort(String url) {
		String normalized = url.trim();
		if (!normalized.contains("://")) {
			normalized = "https://" + normalized;
		}
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		isUrlSchemeHttps = normalized.toLowerCase().startsWith("https://");
		return normalized;
	}

	/**
	 * Logs in and keeps the server and the session cookie. An address that answers, but not as a
	 * Perfektive server, gives an IOException whose cause is a RegistrarException marked wrongServer.
	 */
	public String loginToPerfektive(String server, String email, String password)
			throws AuthorizationException, NetworkException, IOException {
		// Both are reset before the call, so after any failure below no cookie is kept and later
		// calls go to the new server without a session.
		cookie = null;
		serverUrl = server;
		HttpResponse<String> response;
		try {
			prepare();
			// The password is sent as the 32-digit lowercase hex MD5 of its UTF-8 bytes, in the
			// query string of a GET.
			response = Unirest.get(server + "/rest/login").queryString("AccountName", email)
					.queryString("Password", md5(password)).asString();
		} catch (UnirestException e) {
			throw new NetworkException(NETWORK_ERROR, e);
		}
		// The body is parsed before the status checks so that a 401 can carry the server's
		// message; a body that is not JSON gives null rather than an exception.
		JsonNode body = readTree(response.getBody());
		if (response.getStatus() == 401) {
			// The error code selects the flag: "WRONG_USERNAME" sets wrongUsername,
			// "WRONG_PASSWORD" sets wrongPassword, and anything else leaves both false; without a
			// message field the generic text is used.
			String error = body == null ? null : body.path("error").asText();
			AuthorizationException e = new AuthorizationException(
					body != null && body.hasNonNull("message") ? body.get("message").asText() : "Kullanıcı adı veya şifre hatalı.");
			e.setWrongUsername("WRONG_USERNAME".equals(error));
			e.setWrongPassword("WRONG_PASSWORD".equals(error));
			throw e;
		}
		// A 5xx is wrapped in an IOException with the ServerSideException as its cause, so callers
		// can tell it apart from the wrong-server IOException only by the cause's type.
		if (response.getStatus() >= 500) {
			ServerSideException e = new ServerSideException("Sunucu hatası (HTTP " + response.getStatus() + ").");
			throw new IOException(e.getMessage(), e);
		}
		String sessionCookie = findSessionCookie(response);
		// Success needs all of these together: HTTP 200, a JSON body with success true, and a
		// PSESSION cookie; e.g. a 200 HTML page from some other web server fails the body test and
		// is reported as a wrong server.
		if (response.getStatus() != 200 || body == null || !body.path("success").asBoolean() || sessionCookie == null) {
			RegistrarException e = new RegistrarException(WRONG_SERVER);
			e.setWrongServer(true);
			throw new IOException(WRONG_SERVER, e);
		}
		cookie = sessionCookie;
		return cookie;
	}

	public boolean isLoginValid() {
		if (cookie == null) {
			return false;
		}
		// The session counts as valid only if an authenticated call to the actions endpoint
		// succeeds; an AuthorizationException after the session expires makes the result false.
		try {
			getPermittedActions();
			return true;
		} catch (RegistrarException e) {
			return false;
		}
	}

	public AppInfo getAppInfo() throws ServerSideException, AuthorizationException, NetworkException {
		return get(serverUrl + "/rest/appinfo", mapper.constructType(AppInfo.class));
	}

	public boolean isCurrentConnectionTest() {
		// Fetched once per server: the cache is refreshed when nothing is cached yet or when
		// serverUrl has changed since the last fetch, e.g. after logging in to another address.
		if (appInfo == null || !Objects.equals(serverUrl, appInfoServerUrl)) {
			try {
				appInfo = getAppInfo();
			} catch (RegistrarException e) {
				throw new IllegalStateException("Sunucu bilgileri alınamadı.", e);
			}
			appInfoServerUrl = serverUrl;
		}
		// Only the exact state "test" counts; any other value, null included, gives false.
		return "test".equals(appInfo.getServerState());
	}

	public List<PerSignAction> getPermittedActions() throws ServerSideException, AuthorizationException, NetworkException {
		return get(serverUrl + "/rest/persign/actions", listOf(PerSignAction.class));
	}

	public SimplifiedUserInfo getUserInfo() throws ServerSideException, AuthorizationException, NetworkException {
		return get(serverUrl + "/rest/persign/userinfo", mapper.constructType(SimplifiedUserInfo.class));
	}

	public UserUpdateResult updateTckimlikAndMedulaPassword(String tc, String medulaPassword)
			throws ServerSideException, AuthorizationException, NetworkException {
		Map<String, String> update = new HashMap<String, String>();
		update.put("uniqueId", tc);
		update.put("medulaPassword", medulaPassword);
		// The body is a JSON object with exactly the keys uniqueId and medulaPassword; the answer
		// goes through the same status and JSON mapping as the GET calls.
		HttpResponse<String> response = send(withCookie(Unirest.post(serverUrl + "/rest/persign/userinfo"))
				.header("Content-Type", "application/json").body(toJson(update)));
		return read(response, mapper.constructType(UserUpdateResult.class));
	}

	public SimplifiedPerSignVersion getPerSignVersion() throws ServerSideException, AuthorizationException, NetworkException {
		return get(serverUrl + "/rest/persign/version", mapper.constructType(SimplifiedPerSignVersion.class));
	}

	/** The program's own version, app.version of /config.properties. */
	public int getCurrentVersion() {
		// With no such resource the stream is null and load throws a NullPointerException; a
		// missing app.version fails at trim, and a non-numeric one throws NumberFormatException.
		Properties properties = new Properties();
		try (InputStream input = getClass().getResourceAsStream("/config.properties")) {
			properties.load(input);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Integer.parseInt(properties.getProperty("app.version").trim());
	}

	public Map<String, ReferenceItemVersionInfoDto> getReferenceItemVersionInfos()
			throws ServerSideException, AuthorizationException, NetworkException {
		// The map type is built explicitly because a raw Map.class would give plain maps as values
		// instead of version DTOs.
		return get(serverUrl + "/rest/persign/reference/versions", mapper.getTypeFactory()
				.constructMapType(Map.class, String.class, ReferenceItemVersionInfoDto.class));
	}

	public List<SimplifiedIcd10> getAllIcd10List() throws ServerSideException, AuthorizationException, NetworkException {
		return getReferenceList("icd10", SimplifiedIcd10.class);
	}

	public String getNextPrescriptionIdentifier() throws ServerSideException, AuthorizationException, NetworkException {
		JsonNode identifier = get(serverUrl + "/rest/persign/prescriptionIdentifier", mapper.constructType(JsonNode.class));
		// path and asText return an empty string, not null or an exception, when the identifier
		// field is absent.
		return identifier.path("identifier").asText();
	}

	public <T> List<T> getReferenceList(String name, Class<T> itemType)
			throws ServerSideException, AuthorizationException, NetworkException {
		return get(serverUrl + "/rest/persign/reference/" + name, listOf(itemType));
	}

	/**
	 * Uses the address passed in rather than the stored serverUrl, but still sends the stored
	 * cookie.
	 */
	public List<EreceteBilgisiWrapper> getPrescriptions(String serverUrl)
			throws ServerSideException, AuthorizationException, NetworkException {
		return get(serverUrl + "/rest/persign/prescriptions", listOf(EreceteBilgisiWrapper.class));
	}

	/**
	 * The server's answer is shown as it is, for a known and for an unknown e-mail.
	 */
	public String triggerForgotPassword(String email, String serverUrl) throws ServerException, RegistrarException {
		// Unlike login, this call normalizes the address itself, which also updates
		// isUrlSchemeHttps, and it needs no session.
		String server = normalizeServerNameAndPort(serverUrl);
		HttpResponse<String> response;
		try {
			prepare();
			response = Unirest.post(server + "/rest/forgotPassword").queryString("email", email).asString();
		} catch (UnirestException e) {
			throw new NetworkException(NETWORK_ERROR, e);
		}
		// A 5xx here throws java.rmi.ServerException rather than the ServerSideException used
		// elsewhere.
		if (response.getStatus() >= 500) {
			throw new ServerException("Sunucu hatası (HTTP " + response.getStatus() + ").");
		}
		JsonNode body = readTree(response.getBody());
		// A 404 with a message is accepted, so the server's text for an unknown e-mail is returned
		// just like a success; any other status, a non-JSON body or a missing message means the
		// address is not the expected server.
		if ((response.getStatus() != 200 && response.getStatus() != 404) || body == null || !body.hasNonNull("message")) {
			RegistrarException e = new RegistrarException(WRONG_SERVER);
			e.setWrongServer(true);
			throw e;
		}
		return body.get("message").asText();
	}

	public void postTransaction(String serverUrl, PerSignTransaction transaction) throws UnirestException {
		String json;
		// A serialization failure is rethrown as UnirestException, so callers handle a single
		// checked exception type.
		try {
			json = mapper.writeValueAsString(transaction);
		} catch (JsonProcessingException e) {
			throw new UnirestException(e);
		}
		prepare();
		HttpResponse<String> response = withCookie(Unirest.post(serverUrl + "/rest/persign/transaction"))
				.header("Content-Type", "application/json").body(json).asString();
		// Unlike the GET calls, the status is checked here directly: anything but 200, a 401
		// included, becomes a UnirestException.
		if (response.getStatus() != 200) {
			throw new UnirestException("Transaction not accepted by the server: HTTP " + response.getStatus());
		}
	}

	/**
	 * Opens the websocket of the online mode (ws:// or wss:// after the server's scheme, with the
	 * session cookie); each PerSignTransaction pushed by the server goes to a
	 * WebSocketTransactionFunction. An earlier socket is closed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void establishWebSocketConnection(String serverUrl, String email,
			Map<Class<? extends AbstractPerSignRequest>, Runnable> listeners) throws IOException {
		String websocketUrl = serverUrl.replaceFirst("^http", "ws") + "/rest/persign/websocket";
		Client client = ClientFactory.getDefault().newClient();
		RequestBuilder request = client.newRequestBuilder().method(Request.METHOD.GET).uri(websocketUrl)
				.transport(Request.TRANSPORT.WEBSOCKET).decoder(new Decoder<String, PerSignTransaction>() {
					@Override
					public PerSignTransaction decode(Event event, String message) {
						// Non-message events, blank frames and JSON that does not parse all decode
						// to null; text that does not parse is logged with its error.
						if (event != Event.MESSAGE || message.trim().isEmpty()) {
							return null;
						}
						try {
							return mapper.readValue(message, PerSignTransaction.class);
						} catch (IOException e) {
							LoggerFactory.getLogger(getClass()).error("Unreadable websocket message: " + message, e);
							return null;
						}
					}
				});
		// The cookie is sent only when a login has stored one; otherwise the request goes without
		// a Cookie header.
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		// The old socket is closed only after the new request is built, and the field is replaced
		// before opening, so this service keeps at most one socket.
		if (socket != null) {
			socket.close();
		}
		socket = client.create();
		socket.on(Event.MESSAGE, new WebSocketTransactionFunction(websocketUrl, serverUrl, email, listeners));
		// An IOException from open reaches the caller, and by then the field already refers to the
		// new socket.
		socket.open(request.build());
		LoggerFactory.getLogger(getClass()).info("Websocket opened: {}", websocketUrl);
	}

	/** Proxy first, then TGUnirest (which rebuilds the client and applies the SSL switch). */
	private void prepare() {
		getProxy();
		TGUnirest.getInstance();
		// Installing the proxy client last makes it the client in effect for the request when the
		// proxy file has a user; without a user, the client set before is left as it is.
		if (proxyHttpClient != null) {
			Unirest.setHttpClient(proxyHttpClient);
		}
	}

	private <T extends HttpRequest> T withCookie(T request) {
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return request;
	}

	private <T> T get(String url, JavaType type) throws ServerSideException, AuthorizationException, NetworkException {
		return read(send(withCookie(Unirest.get(url))), type);
	}

	private HttpResponse<String> send(BaseRequest request) throws ServerSideException, AuthorizationException, NetworkException {
		prepare();
		HttpResponse<String> response;
		try {
			response = request.asString();
		} catch (UnirestException e) {
			throw new NetworkException(NETWORK_ERROR, e);
		}
		// On any authenticated call a 401 means the session is gone, and it is reported with a
		// fixed re-login message whatever the body says.
		if (response.getStatus() == 401) {
			throw new AuthorizationException("Oturum geçersiz. Lütfen tekrar giriş yapınız.");
		}
		// Any other status is a server error, e.g. a 404 gives "Sunucu hatası (HTTP 404).".
		if (response.getStatus() != 200) {
			throw new ServerSideException("Sunucu hatası (HTTP " + response.getStatus() + ").");
		}
		return response;
	}

	private <T> T read(HttpResponse<String> response, JavaType type) throws ServerSideException {
		try {
			return mapper.readValue(response.getBody(), type);
		} catch (IOException | IllegalArgumentException e) {
			throw new ServerSideException("Sunucudan beklenmeyen bir cevap alındı.", e);
		}
	}

	private JavaType listOf(Class<?> itemType) {
		return mapper.getTypeFactory().constructCollectionType(List.class, itemType);
	}

	private String toJson(Object value) throws ServerSideException {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new ServerSideException("İstek hazırlanamadı.", e);
		}
	}

	/**
	 * Never throws: null or unparsable text gives null, and the login and forgot-password calls
	 * then fall back to a default message or the wrong-server error.
	 */
	private JsonNode readTree(String text) {
		if (text == null) {
			return null;
		}
		try {
			return mapper.readTree(text);
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	private String findSessionCookie(HttpResponse<String> response) {
		// Header names match regardless of case, and each Set-Cookie value is cut at its first
		// semicolon, e.g. "PSESSION=xyz; Path=/; HttpOnly" gives "PSESSION=xyz"; the first
		// PSESSION pair wins and other cookies are skipped.
		for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String value : header.getValue()) {
					String pair = value.split(";")[0].trim();
					if (pair.startsWith(SESSION_COOKIE)) {
						return pair;
					}
				}
			}
		}
		return null;
	}

	private static String md5(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number non-negative and %032x pads with leading zeros, so the
			// result is always 32 lowercase hex digits, even when the digest's first byte is zero.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
