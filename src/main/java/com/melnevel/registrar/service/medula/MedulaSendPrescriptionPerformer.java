/*
 * Supplies the send-specific hooks of AbstractMedulaPerformer for signing an e-prescription with
 * the card and submitting it to Medula. It also holds the static helpers that the delete performer
 * reuses. Medula answers with a result code, and only "0000" counts as success. That rule governs
 * both the tray notice from notifyEnd and failUnlessSuccessful, which marks the outgoing response
 * failed. performAndAnswerFaults wraps the inherited flow so that a WebServiceException or CXF
 * Fault becomes a failed response instead of propagating.
 */
package com.melnevel.registrar.service.medula;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.dto.AbstractPerSignResponse;
import com.melnevel.gipsy.medula.dto.MessageFailureOrigin;
import com.melnevel.gipsy.medula.dto.PrescriptionSignPerSignResponse;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.javafx.AlertListenerService;
import com.melnevel.registrar.medula.PerSignMedulaClientService;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.MedulaException;

import java.io.IOException;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.util.Duration;

import javax.xml.ws.WebServiceException;

import org.apache.cxf.interceptor.Fault;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisCevapDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisIstekDVO;

/**
 * Signs an e-prescription with the card and sends it to Medula.
 */
public class MedulaSendPrescriptionPerformer extends AbstractMedulaPerformer<PrescriptionSignPerSignResponse, ImzaliEreceteGirisIstekDVO, ImzaliEreceteGirisCevapDVO, EreceteBilgisi> {

    /**
     * Compared with equals, so a null code or a differently written one such as "0" counts as
     * failure.
     */
    static final String SUCCESS_CODE = "0000";

    public MedulaSendPrescriptionPerformer(AlertListenerService alertListenerService) {
        super(alertListenerService);
    }

    /**
     * As performActionAndPreparePerSignResponse, but a SOAP fault (e.g. Medula refused the
     * password) also becomes a failed response, so that the server still gets an answer.
     */
    public PrescriptionSignPerSignResponse performAndAnswerFaults(EreceteBilgisi erecete, boolean test) {
        try {
            return performActionAndPreparePerSignResponse(erecete, test);
        } catch (WebServiceException | Fault e) {
            // Only these two exception types are caught here; any other exception still propagates
            // to the caller.
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            PrescriptionSignPerSignResponse response = new PrescriptionSignPerSignResponse();
            response.setFailed(true);
            // MEDULACOMM marks a failed exchange with Medula, as distinct from MEDULA, which
            // failUnlessSuccessful uses when Medula answers with an error code.
            response.setOrigin(MessageFailureOrigin.MEDULACOMM);
            response.setErrorMessage("SGK Medula ile iletişimde hata oluştu: " + e.getMessage());
            return response;
        }
    }

    /**
     * The tray notice at the end of a Medula call: the success title and message (read only on
     * success), else Medula's error message.
     */
    static void notifyEnd(String sonucKodu, String sonucMesaji, String successTitle, Supplier<String> successMessage) {
        // The tray notice is JavaFX UI, so it is built on the FX application thread, and this
        // method returns before the notice appears.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                TrayNotification tray = new TrayNotification();
                // Putting the constant first sends a null code to the error branch instead of
                // throwing.
                if (SUCCESS_CODE.equals(sonucKodu)) {
                    tray.setTitle(successTitle);
                    // The supplier is evaluated only here, so success-only data such as the
                    // prescription number is read only when the code is "0000".
                    tray.setMessage(successMessage.get());
                    tray.setNotification(Notifications.SUCCESS);
                } else {
                    tray.setTitle("SGK Medula Hatası");
                    tray.setMessage(sonucMesaji);
                    tray.setNotification(Notifications.ERROR);
                }
                // The notice stays for 3000 ms, that is three seconds, before dismissing itself.
                tray.showAndDismiss(new Duration(3000));
            }
        });
    }

    /**
     * Any answer but success fails the response, with Medula's message and code.
     */
    static void failUnlessSuccessful(AbstractPerSignResponse response, String sonucKodu, String sonucMesaji) {
        if (!SUCCESS_CODE.equals(sonucKodu)) {
            response.setFailed(true);
            response.setOrigin(MessageFailureOrigin.MEDULA);
            // For example, message "X" with code "1234" becomes "X (1234)"; a successful code
            // leaves the response untouched.
            response.setErrorMessage(sonucMesaji + " (" + sonucKodu + ")");
        }
    }

    @Override
    protected void handleResponseForEndNotifications(ImzaliEreceteGirisCevapDVO response) {
        notifyEnd(response.getSonucKodu(), response.getSonucMesaji(), "Reçete Gönderildi",
                () -> "E-reçete numarası: " + response.getEreceteDVO().getEreceteNo());
    }

    @Override
    protected String getMedulaUsername(EreceteBilgisi erecete) {
        // The doctor's national identity number serves as the Medula user name, turned into text
        // by String.valueOf.
        return String.valueOf(erecete.getDoktorTcKimlikNo());
    }

    @Override
    protected ImzaliEreceteGirisIstekDVO getMedulaRequest(EreceteBilgisi erecete) {
        ImzaliEreceteGirisIstekDVO request = new ImzaliEreceteGirisIstekDVO();
        // Only the facility code and doctor number go into the request; the prescription itself
        // reaches the signing call through erecete.
        request.setTesisKodu(erecete.getTesisKodu());
        request.setDoktorTcKimlikNo(erecete.getDoktorTcKimlikNo());
        return request;
    }

    @Override
    public ImzaliEreceteGirisCevapDVO signAndSendToMedula(ImzaliEreceteGirisIstekDVO request, EreceteBilgisi erecete, String medulaUsername, String medulaAddress) throws XMLSignatureException, SmartCardException, ESYAException, IOException, MedulaException {
        // Signs with the card using the PIN held in PasswordsCache and sends the result through
        // the client built for the current proxy.
        return PerSignMedulaClientService.getInstance(GipsyIntegrationService.getInstance().getProxy())
                .signAndSendRecete(medulaAddress, medulaUsername, request, erecete, PasswordsCache.getInstance().getPinCode());
    }

    @Override
    protected PrescriptionSignPerSignResponse getNewPerSignResponseInstance() {
        return new PrescriptionSignPerSignResponse();
    }

    @Override
    protected PrescriptionSignPerSignResponse populatePerSignResponseFromMedulaResponse(PrescriptionSignPerSignResponse response, ImzaliEreceteGirisCevapDVO medulaResponse) {
        // The reply is attached before the result check, so a failed response still carries
        // Medula's answer.
        response.setSignResponse(medulaResponse);
        failUnlessSuccessful(response, medulaResponse.getSonucKodu(), medulaResponse.getSonucMesaji());
        return response;
    }
}
