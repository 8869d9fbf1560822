/*
 * Runs the application against local Perfektive and Medula servers built from one JSON data file
 * and a test card with PIN 1234. It logs a doctor in and checks that requests pushed to the user
 * over the server's websocket are answered: the state check, hash signing, prescription signing
 * and the missing-card case. start copies the system properties before changing them and stop puts
 * the copy back, so test properties do not leak into other classes. OfflinePrescriptionTest also
 * uses the static helpers. push counts the transactions the server has recorded, posts a request,
 * waits until the count grows, and returns the response at the old count.
 */
package com.melnevel.registrar.javafx.controller;

import static com.melnevel.registrar.javafx.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevel.gipsy.medula.dto.*;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.TestCards;
import com.melnevel.registrar.javafx.FxTestSupport;
import com.melnevel.registrar.javafx.MainApplication;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.UserConfiguration;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MedulaStandIn;
import standin.PerfektiveStandIn;
import tr.gov.norverix.uekae.esya.api.smartcard.SmartCardManager;

class OnlineModeTest {

    /**
     * Set in start and shared, through static import, with OfflinePrescriptionTest.
     */
    static PerfektiveStandIn perfektive;
    static MedulaStandIn medula;
    static Path card;
    static final ObjectMapper mapper = new ObjectMapper();
    static Properties properties;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.start();
        // The copy is taken before any setProperty call so stop can restore the whole set at once.
        properties = (Properties) System.getProperties().clone();
        Path data = Path.of("stubs/servers/perfektive-data.json");
        perfektive = new PerfektiveStandIn(data);
        // Port 0 lets each server take a free port; url() and address() then give that port to the
        // rest of the code.
        perfektive.start(0);
        medula = new MedulaStandIn(data);
        medula.start(0);
        System.setProperty("medula.test.url", medula.address());
        // The card is created with PIN 1234, the same PIN loginDoctor types into the form.
        card = TestCards.create(Path.of(System.getProperty("user.home"), "cards", "online.p12"), "1234");
        System.setProperty("card.file", card.toString());
        // Resetting the card manager and the cached passwords keeps a card path or PIN from an
        // earlier test from being reused.
        SmartCardManager.reset();
        PasswordsCache.getInstance().reset();
    }

    @AfterAll
    static void stop() throws Exception {
        // fromUrl is static and is set when main parses a link, so it is cleared here before other
        // classes run.
        LoginController.fromUrl = false;
        perfektive.stop();
        medula.stop();
        System.setProperties(properties);
    }

    static TextInputControl text(String id) {
        return (TextInputControl) FxTestSupport.stage.getScene().lookup("#" + id);
    }

    static void fire(String id) {
        ((ButtonBase) FxTestSupport.stage.getScene().lookup("#" + id)).fire();
    }

    /**
     * Polls up to 100 times, sleeping 100 ms between tries (about ten seconds in all), then
     * asserts once more so a condition that never holds fails the test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    static boolean window(String title) throws Exception {
        // Titles must match exactly, so a dialog's full title has to be given.
        return fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
    }

    /** doctor@example.com through the login form and the additional-data page; returns once the websocket is up. */
    static LoginController loginDoctor() throws Exception {
        LoginController login = FxTestSupport.loadLogin();
        // Sign-in and the additional-data fields run in one block, so the tckimlik and PIN fields
        // must exist as soon as signInButton fires.
        fx(() -> {
            text("serverUrl").setText(perfektive.url());
            text("usernameField").setText("doctor@example.com");
            text("passwordField").setText("Sifre123");
            fire("signInButton");
            text("tckimlikField").setText("99999999990");
            text("pinCode").setText("1234");
            fire("saveAdditionalProperties");
            return null;
        });
        // The stage becoming iconified is the completion signal; the await limit bounds how long
        // login may take.
        await(() -> fx(FxTestSupport.stage::isIconified));
        return login;
    }

    static List<PerSignTransaction> transactions() throws Exception {
        // Fetches the server's record of all websocket transactions and reads it as a JSON list.
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(perfektive.url() + "/standin/transactions")).build(),
                BodyHandlers.ofString()).body();
        return mapper.readValue(body, new TypeReference<List<PerSignTransaction>>() { });
    }

    static AbstractPerSignResponse push(AbstractPerSignRequest request) throws Exception {
        // Counting first makes index before the new transaction once the count grows. If several
        // arrive together, only the first is read.
        int before = transactions().size();
        PerSignTransaction transaction = new PerSignTransaction();
        transaction.setRequest(request);
        assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(perfektive.url() + "/standin/push?email=doctor@example.com"))
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(transaction))).build(), BodyHandlers.ofString()).statusCode());
        await(() -> transactions().size() > before);
        return transactions().get(before).getResponse();
    }

    @Test
    void linkStartConnectsAfterLoginAndAnswersEachRequest() throws Exception {
        // A stored configuration with another server URL lets the test check that the server from
        // the link replaces it.
        UserConfiguration stored = UserConfiguration.getNewInstance();
        stored.setDefaultServerUrl("http://old-server.example");
        PersistenceService.getInstance().updateData(stored);
        // replaceAll drops everything up to the last colon of the server URL, so only its port is
        // appended after localhost in the link.
        String link = "persign://http:%7C%7Clocalhost:" + perfektive.url().replaceAll(".*:", "");
        // main parses its arguments, then launch() refuses to run on the FX thread: no second start
        assertThrows(IllegalStateException.class, () -> fx(() -> { MainApplication.main(new String[] { link }); return null; }));
        assertTrue(LoginController.fromUrl);
        // Reinitialising persistence reloads the stored configuration, so the URL taken from the
        // link is the value read next.
        PersistenceService.getInstance().initialize();
        Field session = GipsyIntegrationService.class.getDeclaredField("instance"); // a fresh start has no session
        session.setAccessible(true);
        session.set(null, null);
        assertEquals(perfektive.url(), UserConfiguration.getInstance().getDefaultServerUrl());
        loginDoctor();
        assertTrue(window("Sisteme giriş yapılmıştır."));

        // With the card present and the PIN cached, the state request must answer READY.
        assertEquals(WebSocketSignatureState.READY, ((StateWebSocketResponse) push(new StateWebSocketRequest())).getState());

        byte[] content = "Perfektive belgesi".getBytes("UTF-8");
        SignHashRequest hash = new SignHashRequest();
        // The request carries the Base64 SHA-256 digest of the content. The returned CAdES
        // signature is decoded and verified against the original bytes with the certificate
        // embedded for its first signer, which proves the card key signed that digest.
        hash.setHash(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content)));
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content),
                Base64.getMimeDecoder().decode(((CadesSignedPersignResponse) push(hash)).getSignature()));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

        PrescriptionWebSocketRequest prescription = new PrescriptionWebSocketRequest();
        // A prescription fetched from the Perfektive server is pushed for signing; success means
        // Medula now holds the prescription number it returns.
        prescription.setErecete(GipsyIntegrationService.getInstance().getPrescriptions(perfektive.url()).get(0).getEreceteBilgisi());
        PrescriptionSignPerSignResponse sent = (PrescriptionSignPerSignResponse) push(prescription);
        assertFalse(sent.isFailed(), sent.getErrorMessage());
        assertTrue(medula.holds(sent.getSignResponse().getEreceteDVO().getEreceteNo()));

        // Moving the card file away makes the state check report the card as unreachable and open
        // the USB error window. The finally block moves the file back so later tests find the
        // card.
        Files.move(card, card.resolveSibling("away.p12"));
        try {
            StateWebSocketResponse noCard = (StateWebSocketResponse) push(new StateWebSocketRequest());
            assertEquals(WebSocketSignatureState.USB_CANNOTBEREACHED, noCard.getState());
            assertTrue(noCard.getErrorMessage().startsWith("E-imza USB'sine"));
            await(() -> window("USB hatası"));
        } finally {
            Files.move(card.resolveSibling("away.p12"), card);
        }
    }
}
