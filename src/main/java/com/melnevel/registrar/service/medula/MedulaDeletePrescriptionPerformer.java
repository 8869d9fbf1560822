/*
 * Supplies the delete-specific hooks of AbstractMedulaPerformer for sending a signed
 * e-prescription deletion to Medula. It gives the doctor's identity number as the Medula user
 * name, a request carrying the facility code and doctor number, a signing call that uses the
 * cached card PIN, and the mapping of the reply. Medula's result code decides both the tray notice
 * and whether the response is marked failed. Both checks use the static helpers of
 * MedulaSendPrescriptionPerformer.
 */
package com.melnevel.registrar.service.medula;

import com.melnevel.gipsy.medula.ImzaliEreceteSilBilgisi;
import com.melnevel.gipsy.medula.dto.PrescriptionDeletePerSignResponse;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.javafx.AlertListenerService;
import com.melnevel.registrar.medula.PerSignMedulaClientService;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.MedulaException;

import java.io.IOException;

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
        // The success text is fixed; any other result code shows Medula's own message instead.
        MedulaSendPrescriptionPerformer.notifyEnd(response.getSonucKodu(), response.getSonucMesaji(), "Reçete Silindi",
                () -> "E-reçete SGK Medula sisteminden silinmiştir.");
    }

    @Override
    protected String getMedulaUsername(ImzaliEreceteSilBilgisi silBilgisi) {
        // The doctor's national identity number serves as the Medula user name, turned into text
        // by String.valueOf.
        return String.valueOf(silBilgisi.getDoktorTcKimlikNo());
    }

    @Override
    protected ImzaliEreceteSilIstekDVO getMedulaRequest(ImzaliEreceteSilBilgisi silBilgisi) {
        ImzaliEreceteSilIstekDVO request = new ImzaliEreceteSilIstekDVO();
        // Only the facility code and doctor number go into the request here; the deletion details
        // reach the signing call separately through silBilgisi.
        request.setTesisKodu(silBilgisi.getTesisKodu());
        request.setDoktorTcKimlikNo(silBilgisi.getDoktorTcKimlikNo());
        return request;
    }

    @Override
    public ImzaliEreceteSilCevapDVO signAndSendToMedula(ImzaliEreceteSilIstekDVO request, ImzaliEreceteSilBilgisi silBilgisi, String medulaUsername, String medulaAddress) throws XMLSignatureException, SmartCardException, ESYAException, IOException, MedulaException {
        // The proxy from GipsyIntegrationService and the PIN from PasswordsCache are read afresh
        // on each call.
        return PerSignMedulaClientService.getInstance(GipsyIntegrationService.getInstance().getProxy())
                .signAndSendDeleteRecete(medulaAddress, medulaUsername, request, silBilgisi, PasswordsCache.getInstance().getPinCode());
    }

    @Override
    protected PrescriptionDeletePerSignResponse getNewPerSignResponseInstance() {
        return new PrescriptionDeletePerSignResponse();
    }

    @Override
    protected PrescriptionDeletePerSignResponse populatePerSignResponseFromMedulaResponse(PrescriptionDeletePerSignResponse response, ImzaliEreceteSilCevapDVO medulaResponse) {
        // The Medula reply is attached even when it reports failure, so the response carries
        // Medula's own result.
        response.setDeleteResponse(medulaResponse);
        MedulaSendPrescriptionPerformer.failUnlessSuccessful(response, medulaResponse.getSonucKodu(), medulaResponse.getSonucMesaji());
        return response;
    }
}
