/*
 * Sends a signed prescription through MedulaSendPrescriptionPerformer and then deletes it through
 * MedulaDeletePrescriptionPerformer, both against a MedulaStandIn running on a free local port.
 * After the send, the test checks that the server holds the returned prescription number; after
 * the delete, it checks that the number is gone. start runs once, before any test: it starts
 * JavaFX support, points the medula.url property at the server and card.file at a fresh test card,
 * and caches the PIN and Medula password. stop shuts the server down and clears both properties.
 */
package com.melnevel.registrar.service.medula;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.EreceteIlacBilgisi;
import com.melnevel.gipsy.medula.EreceteTaniBilgisi;
import com.melnevel.gipsy.medula.ImzaliEreceteSilBilgisi;
import com.melnevel.gipsy.medula.dto.PrescriptionDeletePerSignResponse;
import com.melnevel.gipsy.medula.dto.PrescriptionSignPerSignResponse;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.TestCards;
import com.melnevel.registrar.javafx.FxTestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MedulaStandIn;

class MedulaPerformerTest {

    static final long DOCTOR = 12345678901L;
    static MedulaStandIn medula;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.start();
        // start(0) lets MedulaStandIn pick a free port itself, so address() gives a usable value
        // only after that call.
        medula = new MedulaStandIn(Path.of("stubs/servers/perfektive-data.json"));
        medula.start(0);
        System.setProperty("medula.url", medula.address());
        // TestCards writes the card into the class's temp dir with password 4321, the same value
        // cached as the PIN below, so the card can be opened.
        System.setProperty("card.file", TestCards.create(dir.resolve("card.p12"), "4321").toString());
        PasswordsCache.getInstance().setPinCode("4321");
        PasswordsCache.getInstance().setMedulaPassword("medula2");
    }

    @AfterAll
    static void stop() {
        medula.stop();
        System.clearProperty("medula.url");
        System.clearProperty("card.file");
    }

    /**
     * Builds the smallest prescription MedulaStandIn accepts. It needs at least one diagnosis and
     * one drug entry, because it answers 9003 or 9002 when either list is empty.
     */
    static PrescriptionSignPerSignResponse send() {
        EreceteBilgisi erecete = new EreceteBilgisi();
        erecete.setTesisKodu(11069903);
        erecete.setDoktorTcKimlikNo(DOCTOR);
        erecete.setTcKimlikNo(10000000146L);
        EreceteTaniBilgisi tani = new EreceteTaniBilgisi();
        tani.setTaniKodu("J00");
        erecete.getEreceteTaniBilgisi().add(tani);
        EreceteIlacBilgisi ilac = new EreceteIlacBilgisi();
        ilac.setBarkod(8699546090116L);
        ilac.setAdet(1);
        erecete.getEreceteIlacBilgisi().add(ilac);
        return new MedulaSendPrescriptionPerformer(null).performActionAndPreparePerSignResponse(erecete, false);
    }

    static PrescriptionDeletePerSignResponse delete(String number) {
        ImzaliEreceteSilBilgisi sil = new ImzaliEreceteSilBilgisi();
        sil.setEreceteNo(number);
        sil.setTesisKodu(11069903);
        sil.setDoktorTcKimlikNo(DOCTOR);
        return new MedulaDeletePrescriptionPerformer(null).performActionAndPreparePerSignResponse(sil, false);
    }

    @Test
    void sendsAndDeletes() {
        PrescriptionSignPerSignResponse sent = send();
        assertFalse(sent.isFailed(), sent.getErrorMessage());
        // MedulaStandIn adds every number it issues to its held set, so holds() confirms the send
        // reached it and was accepted.
        String number = sent.getSignResponse().getEreceteDVO().getEreceteNo();
        assertTrue(medula.holds(number));

        // The delete request carries the same number; MedulaStandIn answers 0000 only if it can
        // remove that number from its set, and 9004 otherwise.
        PrescriptionDeletePerSignResponse deleted = delete(number);
        assertFalse(deleted.isFailed(), deleted.getErrorMessage());
        assertFalse(medula.holds(number));
    }
}
