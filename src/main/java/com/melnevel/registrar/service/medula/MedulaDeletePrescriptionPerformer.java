package com.melnevel.registrar.service.medula;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.melnevel.gipsy.medula.ImzaliEreceteSilBilgisi;
import com.melnevel.gipsy.medula.dto.MessageFailureOrigin;
import com.melnevel.gipsy.medula.dto.PrescriptionDeletePerSignResponse;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.javafx.AlertListenerService;
import com.melnevel.registrar.medula.PerSignMedulaClientService;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.MedulaException;

import java.io.IOException;

import javafx.application.Platform;
import javafx.util.Duration;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilCevapDVO;
import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilIstekDVO;

/**
 * Signs a delete request for an e-prescription with the card and sends it to Medula.
 */
public class MedulaDeletePrescriptionPerformer extends AbstractMedulaPerformer<PrescriptionDeletePerSignResponse, ImzaliEreceteSilIstekDVO, ImzaliEreceteSilCevapDVO, ImzaliEreceteSilBilgisi> {

    public MedulaDeletePrescriptionPerformer(AlertListenerService alertListenerService) {
        super(alertListenerService);
    }

    @Override
    protected void handleResponseForEndNotifications(ImzaliEreceteSilCevapDVO response) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                TrayNotification tray = new TrayNotification();
                if (MedulaSendPrescriptionPerformer.SUCCESS_CODE.equals(response.getSonucKodu())) {
                    tray.setTitle("Reçete Silindi");
                    tray.setMessage("E-reçete SGK Medula sisteminden silinmiştir.");
                    tray.setNotification(Notifications.SUCCESS);
                } else {
                    tray.setTitle("SGK Medula Hatası");
                    tray.setMessage(response.getSonucMesaji());
                    tray.setNotification(Notifications.ERROR);
                }
                tray.showAndDismiss(new Duration(3000));
            }
        });
    }

    @Override
    protected String getMedulaUsername(ImzaliEreceteSilBilgisi silBilgisi) {
        return String.valueOf(silBilgisi.getDoktorTcKimlikNo());
    }

    @Override
    protected ImzaliEreceteSilIstekDVO getMedulaRequest(ImzaliEreceteSilBilgisi silBilgisi) {
        ImzaliEreceteSilIstekDVO request = new ImzaliEreceteSilIstekDVO();
        request.setTesisKodu(silBilgisi.getTesisKodu());
        request.setDoktorTcKimlikNo(silBilgisi.getDoktorTcKimlikNo());
        return request;
    }

    @Override
    public ImzaliEreceteSilCevapDVO signAndSendToMedula(ImzaliEreceteSilIstekDVO request, ImzaliEreceteSilBilgisi silBilgisi, String medulaUsername, String medulaAddress) throws XMLSignatureException, SmartCardException, ESYAException, IOException, MedulaException {
        return PerSignMedulaClientService.getInstance(GipsyIntegrationService.getInstance().getProxy())
                .signAndSendDeleteRecete(medulaAddress, medulaUsername, request, silBilgisi, PasswordsCache.getInstance().getPinCode());
    }

    @Override
    protected PrescriptionDeletePerSignResponse getNewPerSignResponseInstance() {
        return new PrescriptionDeletePerSignResponse();
    }

    @Override
    protected PrescriptionDeletePerSignResponse populatePerSignResponseFromMedulaResponse(PrescriptionDeletePerSignResponse response, ImzaliEreceteSilCevapDVO medulaResponse) {
        response.setDeleteResponse(medulaResponse);
        if (!MedulaSendPrescriptionPerformer.SUCCESS_CODE.equals(medulaResponse.getSonucKodu())) {
            response.setFailed(true);
            response.setOrigin(MessageFailureOrigin.MEDULA);
            response.setErrorMessage(medulaResponse.getSonucMesaji() + " (" + medulaResponse.getSonucKodu() + ")");
        }
        return response;
    }
}
