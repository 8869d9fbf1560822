// Stand-in for the company's Perfektive web server (REST + websocket), which cannot be had here; it answers the addresses GipsyIntegrationService calls.
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevel.gipsy.medula.dto.AbstractPerSignResponse;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignTransaction;
import com.melnevel.gipsy.medula.dto.PrescriptionSignPerSignResponse;
import com.melnevel.gipsy.medula.dto.PrescriptionWebSocketRequest;
import com.melnevel.gipsy.medula.dto.SimplifiedPerSignVersion;
import com.melnevel.gipsy.medula.dto.SimplifiedUserInfo;
import com.melnevel.gipsy.medula.dto.UserUpdateResult;
import com.melnevel.gipsy.medula.shared.MedulaState;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

public class PerfektiveStandIn {

	private static final List<String> REFERENCES = List.of("drugs", "provinces", "icd10", "frequentIcd10", "medulaLists");

	/** A user as the data file holds it. */
	public static class User {
		public String email, password, name, surname, uniqueId, medulaPassword, medulaBransKodu;
		public boolean needsMedulaPassword;
		public List<String> permittedActions = new ArrayList<>();
		public List<EreceteBilgisiWrapper> offlinePrescriptions = new ArrayList<>();
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, User> sessions = new ConcurrentHashMap<>();
	private final Map<String, Set<Session>> sockets = new ConcurrentHashMap<>();
	private final List<PerSignTransaction> transactions = new CopyOnWriteArrayList<>();
	private final AtomicInteger identifiers = new AtomicInteger();
	private Server server;
	private String url;

	public PerfektiveStandIn(Path dataFile) throws IOException {
		data = mapper.readTree(dataFile.toFile());
		for (JsonNode node : data.get("users")) {
			User user = mapper.treeToValue(node, User.class);
			users.put(user.email.toLowerCase(), user);
		}
	}

	public int start(int port) throws Exception {
		server = new Server();
		return start(new ServerConnector(server), port, "http");
	}

	public int startHttps(int port, Path keystore, String password) throws Exception {
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore.toString());
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword(password);
		server = new Server();
		return start(new ServerConnector(server, ssl), port, "https");
	}

	private int start(ServerConnector connector, int port, String scheme) throws Exception {
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new Rest()), "/*");
		context.addServlet(new ServletHolder(new Sockets()), "/rest/persign/websocket");
		JettyWebSocketServletContainerInitializer.configure(context, null);
		server.setHandler(context);
		server.start();
		url = scheme + "://localhost:" + connector.getLocalPort();
		return connector.getLocalPort();
	}

	public String url() {
		return url;
	}

	public void stop() throws Exception {
		server.stop();
	}

	private User sessionUser(String token) {
		return token == null ? null : sessions.get(token);
	}

	private void send(HttpServletResponse resp, int status, Object body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json; charset=UTF-8");
		mapper.writeValue(resp.getOutputStream(), body);
	}

	private class Rest extends HttpServlet {

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				dispatch(req, resp);
			} catch (JsonProcessingException e) {
				send(resp, 400, Map.of("message", "Geçersiz JSON: " + e.getOriginalMessage()));
			}
		}

		private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getRequestURI();
			String call = req.getMethod() + " " + path;
			User user = null;
			for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
				if ("PSESSION".equals(cookie.getName())) {
					user = sessionUser(cookie.getValue());
				}
			}
			if (path.startsWith("/rest/persign/") && user == null) {
				send(resp, 401, Map.of("message", "Oturum açılmamış."));
				return;
			}
			String reference = path.substring(path.lastIndexOf('/') + 1);
			switch (call) {
			case "GET /":
				resp.setContentType("text/html; charset=UTF-8");
				String text = user == null ? "Perfektive - Lütfen giriş yapınız."
						: "Perfektive - " + user.name + " " + user.surname + " (" + user.email + ")";
				resp.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + text
						+ "</title></head><body><h1>" + text + "</h1></body></html>");
				break;
			case "GET /rest/login":
				login(req, resp);
				break;
			case "GET /rest/appinfo":
				send(resp, 200, data.get("appInfo"));
				break;
			case "POST /rest/forgotPassword":
				String email = req.getParameter("email");
				if (email != null && users.containsKey(email.toLowerCase())) {
					send(resp, 200, Map.of("message", "Şifre sıfırlama bağlantısı " + email + " adresine gönderildi."));
				} else {
					send(resp, 404, Map.of("message", "Bu e-posta ile kayıtlı kullanıcı bulunamadı."));
				}
				break;
			case "GET /rest/persign/actions":
				send(resp, 200, user.permittedActions);
				break;
			case "GET /rest/persign/userinfo":
				send(resp, 200, userInfo(user));
				break;
			case "POST /rest/persign/userinfo":
				send(resp, 200, update(user, mapper.readTree(req.getInputStream())));
				break;
			case "GET /rest/persign/version":
				SimplifiedPerSignVersion version = new SimplifiedPerSignVersion();
				version.setVersion(data.get("latestVersion").asInt());
				version.setWindowsPath(data.path("windowsPath").asText());
				version.setOsxPath(data.path("osxPath").asText());
				send(resp, 200, version);
				break;
			case "GET /rest/persign/prescriptionIdentifier":
				send(resp, 200, Map.of("identifier", "P-" + identifiers.incrementAndGet()));
				break;
			case "GET /rest/persign/reference/versions":
				Map<String, Object> versions = new LinkedHashMap<>();
				for (String name : REFERENCES) {
					versions.put(name, Map.of("version", data.get("referenceVersion").asLong()));
				}
				send(resp, 200, versions);
				break;
			case "GET /rest/persign/prescriptions":
				send(resp, 200, user.offlinePrescriptions);
				break;
			case "POST /rest/persign/transaction":
				transaction(user, mapper.readValue(req.getInputStream(), PerSignTransaction.class));
				send(resp, 200, Map.of("success", true));
				break;
			case "POST /standin/push":
				String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				Set<Session> open = sockets.getOrDefault(String.valueOf(req.getParameter("email")).toLowerCase(), Set.of());
				for (Session session : open) {
					session.getRemote().sendString(body);
				}
				send(resp, open.isEmpty() ? 404 : 200, Map.of("sockets", open.size()));
				break;
			case "GET /standin/transactions":
				send(resp, 200, transactions);
				break;
			default:
				if (call.equals("GET /rest/persign/reference/" + reference) && REFERENCES.contains(reference)) {
					send(resp, 200, data.get(reference));
				} else {
					send(resp, 404, Map.of("message", "Bulunamadı: " + call));
				}
			}
		}

		private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			User user = users.get(String.valueOf(req.getParameter("AccountName")).toLowerCase());
			if (user == null) {
				send(resp, 401, Map.of("error", "WRONG_USERNAME", "message", "Kullanıcı bulunamadı."));
				return;
			}
			if (!md5(user.password).equals(req.getParameter("Password"))) {
				send(resp, 401, Map.of("error", "WRONG_PASSWORD", "message", "Şifre hatalı."));
				return;
			}
			String token = UUID.randomUUID().toString();
			sessions.put(token, user);
			resp.addHeader("Set-Cookie", "PSESSION=" + token + "; Path=/");
			String accept = req.getHeader("Accept");
			if (accept != null && accept.contains("text/html")) {
				resp.sendRedirect("/");
			} else {
				send(resp, 200, Map.of("success", true, "email", user.email));
			}
		}
	}

	private static String md5(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private SimplifiedUserInfo userInfo(User user) {
		SimplifiedUserInfo info = new SimplifiedUserInfo();
		info.setName(user.name);
		info.setSurname(user.surname);
		info.setUniqueId(user.uniqueId);
		info.setMedulaPassword(user.medulaPassword);
		info.setMedulaBransKodu(user.medulaBransKodu);
		info.setNeedsMedulaPassword(user.needsMedulaPassword);
		return info;
	}

	private UserUpdateResult update(User user, JsonNode body) {
		UserUpdateResult result = new UserUpdateResult();
		String uniqueId = body.path("uniqueId").asText("");
		String medulaPassword = body.path("medulaPassword").asText(null);
		if (!uniqueId.matches("\\d{11}")) {
			result.setFailed(true);
			result.setErrorMessage("TC kimlik numarası 11 haneli olmalıdır.");
		} else if (user.needsMedulaPassword && !Objects.equals(medulaPassword, user.medulaPassword)) {
			result.setFailed(true);
			result.setErrorMessage("MSIF: Medula şifresi hatalı.");
		} else {
			user.uniqueId = uniqueId;
			if (medulaPassword != null) {
				user.medulaPassword = medulaPassword;
			}
			result.setUserInfo(userInfo(user));
		}
		return result;
	}

	private void transaction(User user, PerSignTransaction transaction) {
		transactions.add(transaction);
		if (!(transaction.getRequest() instanceof PrescriptionWebSocketRequest)) {
			return;
		}
		String id = ((PrescriptionWebSocketRequest) transaction.getRequest()).getPrescriptionId();
		AbstractPerSignResponse response = transaction.getResponse();
		for (EreceteBilgisiWrapper wrapper : user.offlinePrescriptions) {
			if (wrapper.getPrescriptionId().equals(id)) {
				wrapper.setLastSentToMedula(new Date());
				if (response != null && !response.isFailed()) {
					wrapper.setState(MedulaState.SENT_SUCCESSFUL);
					wrapper.setMedulaPrescriptionId(((PrescriptionSignPerSignResponse) response).getSignResponse()
							.getEreceteDVO().getEreceteNo());
				} else {
					wrapper.setState(MedulaState.SENT_ERROR);
				}
			}
		}
	}

	private class Sockets extends JettyWebSocketServlet {

		@Override
		public void configure(JettyWebSocketServletFactory factory) {
			factory.setIdleTimeout(Duration.ofDays(1));
			factory.setCreator((req, resp) -> {
				User user = null;
				for (HttpCookie cookie : req.getCookies()) {
					if ("PSESSION".equals(cookie.getName())) {
						user = sessionUser(cookie.getValue());
					}
				}
				if (user == null) {
					try {
						resp.sendError(401, "Oturum açılmamış.");
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					return null;
				}
				return new Socket(user.email.toLowerCase());
			});
		}
	}

	private class Socket extends WebSocketAdapter {

		private final String email;

		Socket(String email) {
			this.email = email;
		}

		@Override
		public void onWebSocketConnect(Session session) {
			super.onWebSocketConnect(session);
			sockets.computeIfAbsent(email, key -> ConcurrentHashMap.newKeySet()).add(session);
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			sockets.get(email).remove(getSession());
			super.onWebSocketClose(statusCode, reason);
		}
	}
}
