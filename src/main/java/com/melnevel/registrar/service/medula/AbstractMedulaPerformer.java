/*
 * Runs one sign-and-send round trip to Medula for a caller-supplied object and turns the outcome
 * into a response object for the caller. performActionAndPreparePerSignResponse calls perform.
 * perform refreshes a cached signature-service state, shows a start notice, asks the subclass for
 * the request and username, registers a password callback for that username, and then hands
 * everything to the subclass's signAndSendToMedula. Failures inside that last call raise a JavaFX
 * tray notice and are rethrown. The outer method maps the checked ones to a failed response
 * carrying a message and an origin. The cached state and its timestamp are kept per instance and
 * carry over between calls.
 */
package com.melnevel.registrar.service.medula;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.melnevel.gipsy.medula.dto.AbstractPerSignResponse;
import com.melnevel.gipsy.medula.dto.MessageFailureOrigin;
import com.melnevel.gipsy.medula.dto.WebSocketSignatureState;
import com.melnevel.gipsy.medula.service.MedulaClientService;
import com.melnevel.registrar.javafx.AlertListenerService;
import com.melnevel.registrar.medula.PerSignMedulaClientService;
import com.melnevel.registrar.medula.UTPasswordCallback;
import com.melnevel.registrar.service.AssertionService;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.MedulaException;

import java.io.IOException;

import javafx.application.Platform;
import javafx.util.Duration;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.interceptor.Fault;
import org.joda.time.DateTime;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;

/**
 * T is the response object returned to the caller, MEDULAREQ and MEDULARES are the request and
 * reply types of the Medula call, and OBJECTTOSIGN is the input that subclasses turn into a
 * request and a username.
 */
public abstract class AbstractMedulaPerformer<T extends AbstractPerSignResponse, MEDULAREQ, MEDULARES, OBJECTTOSIGN> {

    /**
     * May be null; each use below checks it before showing a modal alert alongside the tray
     * notice.
     */
    protected AlertListenerService alertListener;


    private boolean isTest;

    /**
     * Time of the last state check; together with lastState it lets perform skip the check for up
     * to five minutes while the service stays READY.
     */
    DateTime lastStateCheck;

    WebSocketSignatureState lastState;


    public AbstractMedulaPerformer(AlertListenerService alertListenerService) {
        this.alertListener = alertListenerService;
    }

    /**
     * Uses the fixed test user when test is true, so the subclass's getMedulaUsername is only
     * consulted for real calls; the chosen name is logged either way.
     */
    protected String getMedulaTestOrActualUsername(OBJECTTOSIGN objectToSign, boolean test) {
        String username;
        if (test) {
            username = UTPasswordCallback.TEST_USER;
        } else {
            username = getMedulaUsername(objectToSign);
        }
        LoggerFactory.getLogger(getClass()).info("Username is {}", username);
        return username;
    }

    /**
     * Never throws the checked exceptions of perform. Each one is logged and turned into a failed
     * response whose origin says whether the USB device, local client processing or the Medula
     * link failed. Runtime exceptions, such as the SOAP faults rethrown by perform, still
     * propagate.
     */
    public T performActionAndPreparePerSignResponse(OBJECTTOSIGN objectToPerform, boolean test) {

        // perform

        T perSignResponse = getNewPerSignResponseInstance();
        // The empty instance is created before the try so that every catch block has an object to
        // fill; on success it is replaced by whatever populatePerSignResponseFromMedulaResponse
        // returns.
        try {

            MEDULARES medulaResponse = perform(objectToPerform, test);

            perSignResponse = populatePerSignResponseFromMedulaResponse(perSignResponse, medulaResponse);
        } catch (SmartCardException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            perSignResponse.setErrorMessage("USB ye ulaşılamadı veya USB ile ilgili başka bir hata oluştu. USB takılı ise çıkarıp tekrar taktıktan sonra bir daha deneyiniz.");
            perSignResponse.setFailed(true);
            perSignResponse.setOrigin(MessageFailureOrigin.USB);
        } catch (IOException | XMLSignatureException | ESYAException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            perSignResponse.setErrorMessage(e.getMessage());
            perSignResponse.setFailed(true);
            perSignResponse.setOrigin(MessageFailureOrigin.CLIENTCOMM);
        } catch (UnirestException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            perSignResponse.setErrorMessage("SGK Medula sistemine ulaşılamamıştır. SGK Medula çalışmıyor olabilir, veya internet bağlantınızın medula erişimi yoktur.");
            perSignResponse.setFailed(true);
            perSignResponse.setOrigin(MessageFailureOrigin.MEDULACOMM);
        } catch (SystemNotReadyException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            perSignResponse.setErrorMessage("USB ye ulaşılamadı veya USB ile ilgili başka bir hata oluştu. USB takılı ise çıkarıp tekrar taktıktan sonra bir daha deneyiniz.");
            perSignResponse.setFailed(true);
            perSignResponse.setOrigin(MessageFailureOrigin.USB);
        } catch (MedulaException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            // The exception's own text is appended directly after the fixed prefix, with no
            // separator.
            perSignResponse.setErrorMessage("Medula erişiminde bilinmeyen bir hata oluştu." + e.getMessage());
            perSignResponse.setFailed(true);
            perSignResponse.setOrigin(MessageFailureOrigin.MEDULACOMM);
        }

        return perSignResponse;
    }

    /**
     * Only failures from signAndSendToMedula get a tray notice; exceptions from the state check,
     * request building, address lookup or handler registration propagate without one.
     */
    public MEDULARES perform(OBJECTTOSIGN objectToSend, boolean test) throws XMLSignatureException, SmartCardException, ESYAException, IOException, UnirestException, SystemNotReadyException, MedulaException {

        // Re-check the signature service state when unknown, older than five minutes, or not ready.
        if (lastState == null || lastStateCheck == null || lastStateCheck.plusMinutes(5).isBeforeNow() || !lastState.equals(WebSocketSignatureState.READY)) {
            // Example: a READY result at 10:00 lets a call at 10:03 reuse it, while a call at
            // 10:06 checks again; any non-READY result forces a check on every call until READY is
            // seen.
            lastState = AssertionService.getInstance().performStateCheck(!test);
            lastStateCheck = new DateTime();
        }

        // The start notice is queued before the request is built, so it shows even if a later step
        // fails.
        handleStartNotifications(test);

        MEDULAREQ medulaRequest = getMedulaRequest(objectToSend);

        String medulaAddress = MedulaClientService.getInstance().getMedulaAddress(test);

        String medulaUsername = getMedulaTestOrActualUsername(objectToSend, test);

        // The handler is registered on every call, keyed by the username just chosen, before the
        // signing call that needs it.
        PerSignMedulaClientService.getInstance(GipsyIntegrationService.getInstance().getProxy())
                .registerHandler(medulaUsername, new UTPasswordCallback());

        try {
            MEDULARES response = signAndSendToMedula(medulaRequest, objectToSend, medulaUsername, medulaAddress);
            // End notifications are left to the subclass and only run after a reply arrives
            // without an exception.
            handleResponseForEndNotifications(response);
            return response;
        } catch (LoginException e) {
            if (e.getMessage().contains("PIN kilitli")) {
                // Platform.runLater queues the tray work onto the JavaFX application thread, which
                // must own UI changes; the same pattern repeats in every branch below.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        TrayNotification tray = new TrayNotification();
                        tray.setTitle("USB Cihaz kilitlenmiştir.");
                        tray.setMessage("PIN değeri 3 kere yanlış işlem yapıldıktan sonra kilitlenir. E-imza firması ile görüşünüz.");
                        tray.setNotification(Notifications.ERROR);
                        tray.showAndDismiss(new Duration(6000));
                    }
                });
                if (alertListener != null) {
                    alertListener.showAlert("USB Cihaz kilitlenmiştir. PIN değeri 3 kere yanlış işlem yapıldıktan sonra kilitlenir. E-imza firması ile görüşünüz.");
                }
            }
            throw e;
        } catch (SmartCardException e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    TrayNotification tray = new TrayNotification();
                    tray.setTitle("USB / İmza Sorunu");
                    tray.setMessage("USB/İmza'ya ulaşılamamıştır.");
                    tray.setNotification(Notifications.ERROR);
                    tray.showAndDismiss(new Duration(3000));
                }
            });
            throw e;
        } catch (IOException | XMLSignatureException | ESYAException e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    TrayNotification tray = new TrayNotification();
                    tray.setTitle("Reçete İmzası");
                    tray.setMessage("Reçete gönderiminde hata alınmıştır.");
                    tray.setNotification(Notifications.ERROR);
                    tray.showAndDismiss(new Duration(3000));
                }
            });
            throw e;
        } catch (SOAPFaultException | Fault e) {
            if (e.getMessage().contains("timeout") || e.getMessage().contains("timed out")) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        TrayNotification tray = new TrayNotification();
                        tray.setTitle("Bağlantı Hatası");
                        tray.setMessage("SGK ile İletişim kurulamamıştır. Internet bağlantısını kontrol ediniz.");
                        tray.setNotification(Notifications.ERROR);
                        tray.showAndDismiss(new Duration(3000));
                    }
                });
            } else {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        TrayNotification tray = new TrayNotification();
                        tray.setTitle("Bağlantı Hatası");
                        tray.setMessage("SGK ile İletişim kurulamamıştır.");
                        tray.setNotification(Notifications.ERROR);
                        tray.showAndDismiss(new Duration(3000));
                        if (alertListener != null) {
                            alertListener.showAlert("Bu mesajı Örnekfirma'ya iletiniz:" + e.getMessage());
                        }
                    }
                });
            }
            throw e;
        } catch (Exception e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    TrayNotification tray = new TrayNotification();
                    if (e instanceof MedulaException) {
                        tray.setTitle("SGK Medula sistemine erişim hatası");
                    } else {
                        tray.setTitle("Bilinmeyen Hata");
                    }
                    tray.setMessage(e.getMessage());
                    tray.setNotification(Notifications.ERROR);
                    tray.showAndDismiss(new Duration(3000));
                }
            });
            throw e;
        }
    }


    /**
     * Logs which Medula system is targeted and queues a two-second notice; subclasses may override
     * it.
     */
    protected void handleStartNotifications(boolean test) {
        if (test) {
            LoggerFactory.getLogger(getClass()).info("Will call Test medula sytem.");
        } else {
            LoggerFactory.getLogger(getClass()).info("Will call actual medula system.");
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                TrayNotification tray = new TrayNotification();
                tray.setTitle("Gönderim Yapılıyor");
                tray.setMessage("İmza atılıp SGK gönderimi yapılıyor.");
                tray.setNotification(Notifications.NOTICE);
                tray.showAndDismiss(new Duration(2000));
            }
        });
    }

    /**
     * Called only after a successful reply, so implementations can show a result notice there.
     */
    protected abstract void handleResponseForEndNotifications(MEDULARES medulaResponse);

    protected abstract String getMedulaUsername(OBJECTTOSIGN objectToSend);

    protected abstract MEDULAREQ getMedulaRequest(OBJECTTOSIGN objectToSend);

    /**
     * Does the actual signing and sending; the exceptions it throws decide which notice perform
     * shows.
     */
    public abstract MEDULARES signAndSendToMedula(MEDULAREQ request, OBJECTTOSIGN objectToSend, String medulaUsername, String medulaAddress) throws XMLSignatureException, SmartCardException, ESYAException, IOException, MedulaException;

    /**
     * Must return a fresh, non-null instance, because the catch blocks in
     * performActionAndPreparePerSignResponse call setters on it.
     */
    protected abstract T getNewPerSignResponseInstance();

    /**
     * May fill and return the given instance or a different one; the caller keeps only the
     * returned value.
     */
    protected abstract T populatePerSignResponseFromMedulaResponse(T perSignResponse, MEDULARES medulaResponse);
}
