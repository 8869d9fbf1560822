/*
 * Runs the desktop sign-in flow and every screen reached from it by toggling the visibility of
 * FXML-injected panes inside one AnchorPane. handleSignInAction validates the form. performLogin
 * authenticates and loads permissions and reference data, and isVersionOk gates progress. The user
 * then lands either on the additional-data form, whose save encrypts the PIN and second password
 * locally, or on a grid of action tiles built from the permitted actions. The UserConfiguration
 * and PasswordsCache singletons carry the session between methods. initialize runs after FXML
 * injection and again from handleChangeUser; it resets the view, tries a remember-me auto-login
 * and, on Windows, checks admin rights and URL-protocol registry keys.
 */
package com.melnevel.registrar.javafx.controller;

import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.dto.AbstractPerSignRequest;
import com.melnevel.gipsy.medula.dto.EreceteBilgisiWrapper;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.dto.SimplifiedPerSignVersion;
import com.melnevel.gipsy.medula.dto.StateWebSocketRequest;
import com.melnevel.gipsy.medula.dto.UserUpdateResult;
import com.melnevel.registrar.PasswordsCache;
import com.melnevel.registrar.javafx.AlertListenerService;
import com.melnevel.registrar.service.AssertionService;
import com.melnevel.registrar.service.AuthorizationException;
import com.melnevel.registrar.service.EncryptionService;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.MedulaException;
import com.melnevel.registrar.service.MedulaPasswordException;
import com.melnevel.registrar.service.NetworkException;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.ReferenceDataService;
import com.melnevel.registrar.service.RegistrarException;
import com.melnevel.registrar.service.ServerSideException;
import com.melnevel.registrar.service.SettingsService;
import com.melnevel.registrar.service.UserConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.ServerException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.xml.bind.DatatypeConverter;

import jfxtras.scene.layout.GridPane;

import org.apache.cxf.common.util.Base64Utility;
import org.apache.cxf.common.util.StringUtils;
import org.joda.time.DateTime;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.LoggerFactory;

/**
 * Implements AlertListenerService through showAlert, so other components holding this controller
 * can push a message into the shared alert box.
 */
public class LoginController implements AlertListenerService {

    /**
     * Shown by initialize when isPathChanged reports that the working directory differs from the
     * one saved in settings.
     */
    public final static String PATH_CHANGED_ALERT_MESSAGE = "PerSign uygulamasının bilgisayarınızdaki yeri değişmiş. Sistemin kullanılabilmesi lütfen uygulamayı kapatarak yönetici yetkileri ile yeniden çalıştırınız";
    /**
     * Shown by openAdminPrivelegesMessage, which also hides the hide button so this message cannot
     * be dismissed.
     */
    public final static String ADMIN_PRIVILEGES_ALERT_MESSAGE = "Sistemin kullanılabilmesi için yönetici yetkileri gerekmektedir. Lütfen aşağıdaki videoyu izledikten sonra uygulamayı kapatarak yönetici yetkileri ile yeniden çalıştırınız";
    /**
     * Static flag read by initialize, which schedules an immediate websocket connection when it is
     * true, and by isPathChanged, which then skips the directory comparison.
     */
    public static boolean fromUrl = false;
    /**
     * Time of the last version check that passed; isVersionOk answers true without a server call
     * for one hour after it.
     */
    Date latestOkVersionDate;

    /**
     * Set after the fromUrl connection in initialize so that getMainActions does not schedule a
     * second websocket connection.
     */
    private boolean websocketConnectedFromUrl = false;

    /**
     * Static but reassigned by every constructor call; keys such as EMPTY_CREDENTIALS_HEADER and
     * PASSWORD_RESET_FAIL are looked up in it when messages are shown.
     */
    private static ResourceBundle messages = null;
    @FXML
    private ResourceBundle resources;
    @FXML
    private URL location;
    @FXML
    private JFXTextField usernameField;
    @FXML
    private JFXTextField tckimlikField;
    @FXML
    private AnchorPane rootPane;
    @FXML
    private ScrollPane manualPrescriptionScrollPane;
    @FXML
    private Parent embeddedManualPrescriptionPane;
    /**
     * Nested controller of the included manual prescription form; initialize hands it this
     * controller through setParent so it can call back into the alert methods.
     */
    @FXML
    private ManualPrescriptionController manualPrescriptionController;
    @FXML
    private FooterController footerController;
    @FXML
    private JFXPasswordField passwordField;
    @FXML
    private AnchorPane loginBox;
    @FXML
    private JFXCheckBox rememberMe;
    @FXML
    private JFXButton signInButton;
    @FXML
    private JFXButton openVideoButton;
    @FXML
    private VBox alertBox;
    @FXML
    private JFXButton forgotPasswordButton;
    @FXML
    private JFXButton changeUrlButton;
    @FXML
    private JFXTextField serverUrl;
    @FXML
    private AnchorPane overlay;
    @FXML
    private Text alertTextArea;
    @FXML
    private Text version;
    @FXML
    private JFXPasswordField pinCode;
    @FXML
    private JFXButton hideAlert;
    @FXML
    private FontIcon alertboxIcon;
    @FXML
    private ImageView privilegesVideoPlayButton;
    @FXML
    private JFXButton saveAdditionalProperties;
    @FXML
    private JFXPasswordField medulaPassword;
    @FXML
    private AnchorPane additionalInfoBox;
    @FXML
    private HBox actionBar;
    @FXML
    private HBox privilegesActionBar;
    @FXML
    private JFXButton closeApplication;
    @FXML
    private JFXButton changeUser;
    @FXML
    private Text usernameSurname;

    /**
     * Holds the tile grid built by proceedToMainPage; each rebuild removes the previous instance
     * from rootPane before creating a new VBox, and other screens only hide it.
     */
    Pane mainPane;
    /**
     * Receives the value returned by loginToPerfektive, both in performLogin and in the websocket
     * connect runnable when the session is no longer valid.
     */
    private String cookie;

    @FXML
    private Text faultyAdditionalPropsAlertText;

    /**
     * Plain-text twin of medulaPassword; only one of the two is visible, and listeners added in
     * initialize keep their text equal.
     */
    @FXML
    private JFXTextField medulaPasswordVisible;

    @FXML
    private JFXButton toggleMedulaPasswordVisibility;

    /**
     * Plain-text twin of passwordField, kept in sync the same way as the Medula pair.
     */
    @FXML
    private JFXTextField passwordFieldVisible;

    @FXML
    private JFXButton togglePasswordVisibility;

    @FXML
    private FontIcon passwordVisibilityIcon;

    @FXML
    private FontIcon medulaPasswordVisibilityIcon;

    @FXML
    private JFXButton renewButton;

    @FXML
    private JFXButton errorDetailsButton;

    // Exception behind the currently shown error
    private Exception currentException;

    @FXML
    private JFXButton saveButton;
    /**
     * Created by the offline tile callback and cleared (hidden, then set to null) by
     * handleGoToMainActions, handleChangeUser and initialize; handleRenewAction refreshes it first
     * when both tables are set.
     */
    private OfflinePerfektivePrescriptionTable offlinePrescriptionsTable;
    /**
     * Created fresh by proceedToManualPrescriptionTable on each visit and cleared by the same
     * three methods as the offline table.
     */
    private ManualPrescriptionTable manualPrescriptionsTable;

    @FXML
    private JFXButton goToMainActionsButton;

    /**
     * Loading "help-messages" here makes the bundle available before FXML injection triggers
     * initialize; a missing bundle fails construction with a MissingResourceException.
     */
    public LoginController() {
        messages = ResourceBundle.getBundle("help-messages");
    }

    /**
     * Only reveals and focuses the server URL field; the typed value is read later by
     * handleSignInAction and forgotPasswordAction.
     */
    @FXML
    void changeUrlAction(ActionEvent event) {
        serverUrl.setVisible(true);
        serverUrl.requestFocus();
    }

    /**
     * Toggle visibility of login screen password field
     */
    @FXML
    private void togglePasswordVisibility() {
        try {
            // The field currently shown decides the direction of the swap. Its text is copied into
            // the twin before that twin is made visible, so the value the user typed survives the
            // switch and passwordField, which handleSignInAction reads, holds it.
            boolean passwordIsVisible = passwordFieldVisible.isVisible();

            if (passwordIsVisible) {
                // Switching to hidden
                passwordField.setText(passwordFieldVisible.getText());
                passwordFieldVisible.setVisible(false);
                passwordField.setVisible(true);
                // The icon reflects the new state: eye-off while the masked field is shown, eye
                // while the plain text is shown.
                passwordVisibilityIcon.setIconLiteral("mdi-eye-off");
            } else {
                // Switching to visible
                passwordFieldVisible.setText(passwordField.getText());
                passwordField.setVisible(false);
                passwordFieldVisible.setVisible(true);
                passwordVisibilityIcon.setIconLiteral("mdi-eye");
            }
        } catch (Exception e) {
            // Failures are only printed, so a broken toggle leaves whichever field was visible in
            // place.
            System.err.println("Error toggling login password visibility: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Toggle visibility of Medula password field
     */
    @FXML
    private void toggleMedulaPasswordVisibility() {
        try {
            // Same swap as togglePasswordVisibility, applied to the Medula password pair on the
            // additional-data form; handleSaveAdditionalProperties also calls it to reveal a
            // rejected password.
            boolean passwordIsVisible = medulaPasswordVisible.isVisible();

            if (passwordIsVisible) {
                // Switching to hidden
                medulaPassword.setText(medulaPasswordVisible.getText());
                medulaPasswordVisible.setVisible(false);
                medulaPassword.setVisible(true);
                medulaPasswordVisibilityIcon.setIconLiteral("mdi-eye-off");
            } else {
                // Switching to visible
                medulaPasswordVisible.setText(medulaPassword.getText());
                medulaPassword.setVisible(false);
                medulaPasswordVisible.setVisible(true);
                medulaPasswordVisibilityIcon.setIconLiteral("mdi-eye");
            }
        } catch (Exception e) {
            System.err.println("Error toggling password visibility: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    void forgotPasswordAction(ActionEvent event) {
        // Every branch below shows another message that replaces this text, so it stays visible
        // only if triggerForgotPassword throws something other than the two caught exception
        // types.
        showAlert(messages.getString("PASSWORD_RESET_FAIL"));
        // The URL field is revealed so the user can see and edit the server that receives the
        // reset request, and the change button is hidden because the field is already open.
        serverUrl.setVisible(true);
        changeUrlButton.setVisible(false);
        // With no username there is nothing to reset, so the user-not-found message is shown and
        // the server is never called.
        if (StringUtils.isEmpty(usernameField.getText())) {
            showAlert(messages.getString("USER_NOT_FOUND_HEADER"));
        } else {
            try {
                String passwordResetMessage = GipsyIntegrationService.getInstance()
                        .triggerForgotPassword(usernameField.getText(), serverUrl.getText());
                // A null result means the server gave no message, which is reported as a reset
                // failure.
                if (passwordResetMessage != null) {
                    showAlert(passwordResetMessage);
                } else {
                    showAlert(messages.getString("PASSWORD_RESET_FAIL"));
                }
            } catch (ServerException e) {
                showAlert(messages.getString("PASSWORD_RESET_ERROR"));
                LoggerFactory.getLogger(getClass()).error("Error in password reset:", e);
            } catch (RegistrarException e) {
                showError(e.getMessage(), e);
            }
        }
    }

    @FXML
    void handleSaveAction(ActionEvent event) {
        try {
            // Any of the four checked exceptions from the save is routed to handleException, so
            // the form stays open with an error message.
            manualPrescriptionController.savePrescriptionAction(event);
        } catch (ServerSideException | AuthorizationException | MedulaException | NetworkException e) {
            handleException(e);
        }
    }

    /**
     * Returns true when the server's version number is not higher than getCurrentVersion.
     * Otherwise it shows the update message, puts the platform-specific download path on the
     * system clipboard and returns false, leaving latestOkVersionDate unchanged so the next call
     * asks the server again.
     */
    protected boolean isVersionOk() throws ServerSideException, AuthorizationException, NetworkException {
        // Throttle: a pass at 10:00 makes every call until just before 11:00 return true at once,
        // because after() compares against the current time minus one hour.
        if (latestOkVersionDate != null && latestOkVersionDate.after(new DateTime().minusHours(1).toDate())) {
            return true;
        }
        SimplifiedPerSignVersion latestVersion = GipsyIntegrationService.getInstance().getPerSignVersion();
        if (latestVersion.getVersion() > GipsyIntegrationService.getInstance().getCurrentVersion()) {
            // Alignment is switched to LEFT for the update notice and back to JUSTIFY once the
            // clipboard is filled.
            alertTextArea.setTextAlignment(TextAlignment.LEFT);
            showAlert(messages.getString("NEW_VERSION_AVAILABLE"));
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();

            // The os.name test picks the Windows download path on Windows and the other path on
            // every other system.
            if (System.getProperty("os.name").contains("Windows")) {
                content.putString(latestVersion.getWindowsPath());
            } else {
                content.putString(latestVersion.getOsxPath());
            }

            clipboard.setContent(content);
            alertTextArea.setTextAlignment(TextAlignment.JUSTIFY);
            return false;
        }
        // Recorded only on a passing check, so a failed check never starts the one-hour grace
        // period.
        latestOkVersionDate = new Date();
        return true;
    }

    protected String cleanServerUrl(String url) {
        return url.replaceFirst("^(https?://[^/]+).*", "$1");
    }

    @FXML
    void handleSignInAction(ActionEvent event) {
        // Hiding the button stops repeated submissions; each branch that stays on the login screen
        // shows it again.
        signInButton.setVisible(false); // prevent multiple clicks
        String perfektivePassword = passwordField.getText();
        try {
            // Checks run in order: empty credentials, empty server URL, then the e-mail pattern.
            // Each failure shows its own message without calling the server.
            if (StringUtils.isEmpty(usernameField.getText()) || StringUtils.isEmpty(passwordField.getText())) {
                showError(messages.getString("EMPTY_CREDENTIALS_HEADER"), null);
                signInButton.setVisible(true);
            } else if (StringUtils.isEmpty(serverUrl.getText())) {
                showError(messages.getString("EMPTY_SERVER_URL_HEADER"), null);
                signInButton.setVisible(true);
            } else {
                if (!usernameField.getText().matches("([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,15})")) {
                    showError(messages.getString("INVALID_EMAIL_FORMAT_HEADER"), null);
                    signInButton.setVisible(true);
                } else {
                    // A login under a different e-mail than the stored one resets
                    // UserConfiguration first, so the previous user's encrypted passwords and
                    // settings are not reused.
                    if (UserConfiguration.getInstance().getUserEmail() != null
                            && !usernameField.getText()
                            .equalsIgnoreCase(UserConfiguration.getInstance().getUserEmail())) {
                        UserConfiguration.reset();
                    }
                    // The URL is trimmed by cleanServerUrl here, and performLogin normalizes it
                    // further before connecting.
                    performLogin(cleanServerUrl(serverUrl.getText()), usernameField.getText(), passwordField.getText());
                    if (isVersionOk()) {
                        // The plain password enters PasswordsCache only after the version check
                        // passes, because an outdated client stops here.
                        PasswordsCache.getInstance().setPerfektivePassword(perfektivePassword);
                        if (rememberMe.isSelected()) {
                            try {
                                // The password is encrypted with the key from
                                // getPublicKeyForPerSign. initialize, getPerfektivePassword and
                                // openPerfektive decrypt it with the same key for auto-login and
                                // the embedded web session.
                                String persignPublicKey = EncryptionService.getPublicKeyForPerSign();
                                UserConfiguration.getInstance().setPasswordPublicEncrypted(EncryptionService
                                        .getInstance(persignPublicKey).encrypt(perfektivePassword));
                            } catch (Exception e) {
                                // A failure during this encryption is rethrown unchecked and is
                                // not handled by the catch blocks below.
                                throw new RuntimeException(e);
                            }
                            UserConfiguration.getInstance().setUserEmail(usernameField.getText());
                            UserConfiguration.getInstance().setDefaultServerUrl(cleanServerUrl(serverUrl.getText()));
                            UserConfiguration.getInstance().setRememberMe(true);
                            // E-mail, trimmed URL and the remember flag are written together with
                            // the encrypted password, and the set is persisted so initialize can
                            // log in automatically next time.
                            PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
                        }
                        try {
                            // User info is fetched before branching because
                            // isAdditionalDataPresent and the additional-data page both read it.
                            UserConfiguration.getInstance().setUserInfo(GipsyIntegrationService.getInstance().getUserInfo());
                        } catch (ServerSideException | AuthorizationException | NetworkException e) {
                            signInButton.setVisible(true);
                            handleException(e);
                            return;
                        }
                        // Missing PIN, identity number or Medula password send the user to the
                        // form; otherwise the cache is decrypted and the main tiles are built.
                        if (!UserConfiguration.getInstance().isAdditionalDataPresent()) {
                            proceedToAdditionalDataPage();
                        } else {
                            preparePasswordsCache(perfektivePassword);
                            proceedToMainPage();
                        }
                    } else {
                        signInButton.setVisible(true);
                    }
                }
            }
        } catch (CouldNotLoginException e) {
            signInButton.setVisible(true);
            LoggerFactory.getLogger(getClass()).error("exception in login", e);
        } catch (ServerSideException | AuthorizationException | NetworkException e) {
            signInButton.setVisible(true);
            handleException(e);
        }
    }

    /**
     * Builds an 800x300 pane holding a progress bar that sweeps from 0 to 1 every two seconds and
     * repeats until the timeline is stopped; the caller decides where to place the returned pane.
     */
    protected StackPane showProgressBar() {
        StackPane pane = new StackPane();
        pane.setPrefHeight(300);
        pane.setPrefWidth(800);
        JFXProgressBar jfxBar = new JFXProgressBar();
        jfxBar.setPrefWidth(500);
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(jfxBar.progressProperty(), 0),
                        new KeyValue(jfxBar.progressProperty(), 0)),
                new KeyFrame(Duration.seconds(2), new KeyValue(jfxBar.progressProperty(), 1),
                        new KeyValue(jfxBar.progressProperty(), 1)));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        pane.getChildren().add(jfxBar);
        return pane;
    }

    protected void performLogin(String perfektiveServerUrl, String perfektiveUsername, String perfektivePassword)
            throws CouldNotLoginException {
        // Set whenever a message has already been shown, so the outer catch does not show a second
        // one for the same failure.
        boolean hasExceptionMessage = false;
        try {
            // Normalizes the URL before login; this value, not the caller's argument, is stored as
            // the default server URL.
            perfektiveServerUrl = GipsyIntegrationService.getInstance()
                    .normalizeServerNameAndPort(perfektiveServerUrl);
            try {
                cookie = GipsyIntegrationService.getInstance().loginToPerfektive(perfektiveServerUrl,
                        perfektiveUsername, perfektivePassword);
            } catch (AuthorizationException e) {
                // Wrong credentials and network failures show their message here and are rethrown,
                // so the outer catch only wraps them in CouldNotLoginException.
                hasExceptionMessage = true;
                showAlert("Kullanıcı bulunamadı veya kullanıcı Adı - Şifre hatalıdır. Lütfen kontrol ediniz.");
                throw e;
            } catch (NetworkException e) {
                hasExceptionMessage = true;
                showAlert(e.getMessage());
                throw e;
            }
            // Date, URL and e-mail are stored only after a successful login, so a failed attempt
            // never overwrites the previous values.
            UserConfiguration.getInstance().setLastLoginDate(new Date());
            UserConfiguration.getInstance().setDefaultServerUrl(perfektiveServerUrl);
            UserConfiguration.getInstance().setUserEmail(perfektiveUsername);
            // Failures while fetching permissions show a message but do not stop the login. The
            // flag still suppresses messages from any later failure in this method.
            try {
                UserConfiguration.getInstance()
                        .setPermittedActions(GipsyIntegrationService.getInstance().getPermittedActions());
            } catch (AuthorizationException e) {
                hasExceptionMessage = true;
                showAlert("Kullanıcı bulunamadı veya kullanıcı Adı - Şifre hatalıdır. Lütfen kontrol ediniz.");
            } catch (ServerSideException e) {
                hasExceptionMessage = true;
                showAlert(e.getMessage());
            } catch (NetworkException e) {
                hasExceptionMessage = true;
                showAlert(e.getMessage());
            }
            footerController.usernameSurname.setVisible(true);
            footerController.usernameSurname.setText(UserConfiguration.getInstance().getUsernameSurname());
            // The returned version is discarded, but the call still contacts the server, and a
            // failure there aborts the login through the outer catch.
            GipsyIntegrationService.getInstance().getPerSignVersion();
            PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
            // Reference data is loaded for exactly the permitted actions just stored; this is the
            // final step, and success means the caller continues with the version check.
            ReferenceDataService.getInstance().prepareAllData(UserConfiguration.getInstance().getPermittedActions());
        } catch (Exception e) {
            if (!hasExceptionMessage) {
                // Only the cause is inspected. A RegistrarException wrapping another
                // RegistrarException with a message gets showError and field highlighting. An
                // exception thrown directly, or one whose cause has no message, falls to showAlert
                // with the outer message.
                if (e.getCause() != null && e.getCause() instanceof RegistrarException
                        && e.getCause().getMessage() != null) {
                    Paint alertColor = Color.RED;
                    showError(e.getCause().getMessage(), (Exception) e.getCause());
                    if (e.getCause() instanceof RegistrarException
                            && ((RegistrarException) e.getCause()).isWrongServer()) {
                        serverUrl.setVisible(true);
                        changeUrlButton.setVisible(false);
                        serverUrl.setUnFocusColor(alertColor);
                    }
                    if (e.getCause() instanceof AuthorizationException
                            && ((AuthorizationException) e.getCause()).isWrongPassword()) {
                        passwordField.setUnFocusColor(alertColor);
                    }
                    if (e.getCause() instanceof AuthorizationException
                            && ((AuthorizationException) e.getCause()).isWrongUsername()) {
                        usernameField.setUnFocusColor(alertColor);
                    }
                } else {
                    showAlert(e.getMessage());
                }
            }
            // Every failure leaves as CouldNotLoginException, whether or not a message was shown,
            // so callers treat all login failures alike.
            throw new CouldNotLoginException(e);
        }
    }

    @Override
    public void showAlert(String alertMessage) {
        // Fades the alert box in over one second and raises it above the other panes.
        FadeTransition ft = new FadeTransition(Duration.millis(1000), alertBox);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.play();
        alertBox.toFront();
        alertBox.setVisible(true);
        alertTextArea.setVisible(true);
        alertTextArea.setText(alertMessage);
        hideAlert.setVisible(true);
        // The details button is always hidden here, so a currentException left from an earlier
        // showError is not offered for a plain alert.
        errorDetailsButton.setVisible(false);
    }

    protected void preparePasswordsCache(String perfektivePassword) {
        // presence of medula password is not guaranteed
        PasswordsCache.getInstance().setPerfektivePassword(perfektivePassword);
        try {
            // The login password is the key. The encrypted Medula password is optional and is
            // decrypted only when stored, while the PIN is always decrypted and cached.
            EncryptionService encryptionService = EncryptionService.getInstance(perfektivePassword);
            if (UserConfiguration.getInstance().getEncryptedMedulaPassword() != null) {
                String encryptedMedulaPassword = UserConfiguration.getInstance().getEncryptedMedulaPassword();
                String medulaPassword = encryptionService.decrypt(encryptedMedulaPassword);
                PasswordsCache.getInstance().setMedulaPassword(medulaPassword);
            }
            String encryptedPin = UserConfiguration.getInstance().getEncryptedPin();
            String decryptedPinCode = encryptionService.decrypt(encryptedPin);
            PasswordsCache.getInstance().setPinCode(decryptedPinCode);
        } catch (Exception e) {
            // fall back to the Base64-encoded password as key
            try {
                // Second attempt uses the Base64 of the password's UTF-8 bytes as the key,
                // matching the fallback key in handleSaveAdditionalProperties. For example "abc"
                // becomes the key "YWJj".
                byte[] passwordBytes = perfektivePassword.getBytes("UTF-8");
                String perfektivePasswordBase64 = Base64Utility.encode(passwordBytes);
                String encryptedPin = UserConfiguration.getInstance().getEncryptedPin();
                EncryptionService encryptionBase64Service = EncryptionService.getInstance(perfektivePasswordBase64);
                String decryptPassword = encryptionBase64Service.decrypt(encryptedPin);
                if (UserConfiguration.getInstance().getEncryptedMedulaPassword() != null) {
                    String encryptedMedulaPassword = UserConfiguration.getInstance().getEncryptedMedulaPassword();
                    String medulaPassword = encryptionBase64Service.decrypt(encryptedMedulaPassword);
                    PasswordsCache.getInstance().setMedulaPassword(medulaPassword);
                }
                PasswordsCache.getInstance().setPinCode(decryptPassword);
            } catch (Exception ex) {
                ex.printStackTrace();
                // When neither key decrypts the stored values, the cache is reset and the user is
                // sent to the additional-data form to enter them again.
                PasswordsCache.getInstance().reset();
                proceedToAdditionalDataPage();
            }
        }
    }

    /**
     * After a remember-me auto-login the password field is empty, so the stored copy is decrypted
     * with the public key. If that fails, the error is logged and the empty field text is
     * returned.
     */
    protected String getPerfektivePassword() {
        if (passwordField.getText() == null || passwordField.getText().length() == 0) {
            try {
                return EncryptionService.getInstance(EncryptionService.getPublicKeyForPerSign())
                        .decrypt(UserConfiguration.getInstance().getPasswordPublicEncrypted());
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("Error retrieving password", e);
            }
        }
        return passwordField.getText();
    }

    public void proceedToManualPrescription() {
        try {
            // List loading is the only step that can fail here; on failure the current screen
            // stays unchanged and the error is shown.
            manualPrescriptionController.initializeLists();
        } catch (ServerSideException | AuthorizationException | NetworkException e) {
            handleException(e);
            return;
        }
        if (mainPane != null) {
            mainPane.setVisible(false);
        }
        // The action bar is set up for the form: back and save are shown, renew is hidden.
        // compactFooterAndActions then anchors the bar at the bottom and hides the footer.
        renewButton.setVisible(false);
        actionBar.setVisible(true);
        goToMainActionsButton.setVisible(true);
        saveButton.setVisible(true);
        compactFooterAndActions();
        if (manualPrescriptionsTable != null) {
            manualPrescriptionsTable.setVisible(false);
        }
        manualPrescriptionScrollPane.setVisible(true);
        // The form controller is initialized after the scroll pane is shown, so each visit starts
        // from its initialized state.
        manualPrescriptionController.initialize();
    }

    public void proceedToManualPrescription(EreceteBilgisi ereceteBilgisi) {
        // The form is prepared first, then filled from the given prescription.
        proceedToManualPrescription();
        manualPrescriptionController.createFromPrescription(ereceteBilgisi);
    }

    public void proceedToAdditionalDataPage() {
        try {
            // User info is refreshed before the form is built because the needs-Medula-password
            // flag and the prefilled values both come from it.
            UserConfiguration.getInstance().setUserInfo(GipsyIntegrationService.getInstance().getUserInfo());
        } catch (ServerSideException | AuthorizationException | NetworkException e) {
            handleException(e);
            return;
        }
        FadeTransition ft = new FadeTransition(Duration.millis(1000), alertBox);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.play();
        // Swapping default buttons makes Enter trigger the save of this form instead of sign-in.
        signInButton.setDefaultButton(false);
        saveAdditionalProperties.setDefaultButton(true);
        alertBox.toFront();
        alertBox.setVisible(true);
        alertTextArea.setVisible(true);
        // The alert text is scaled to 70% on this page, and the scale is not reset by showAlert
        // later.
        alertTextArea.setScaleX(0.7);
        alertTextArea.setScaleY(0.7);
        String alertText = "Sistemin çalışması için ek bilgiler gerekmektedir. Şifreleriniz sizin bilgisayarınızda şifrelenmiş (kriptolanmış) olarak tutulmaktadır.";
        // When no Medula password is needed the field is hidden, and isAdditionalInfoValid skips
        // its check because it tests visibility.
        if (UserConfiguration.getInstance().getUserInfo().isNeedsMedulaPassword()) {
            alertText += "İlk ekranda girdiğiniz şifre bilinmeden medula şifreniz hiçbir şekilde çözülemez / okunamaz.";
        } else {
            medulaPassword.setVisible(false);
        }
        alertTextArea.setText(alertText);
        loginBox.setVisible(false);
        // Values already known to the server are prefilled so the user only fills in what is
        // missing.
        if (!StringUtils.isEmpty(UserConfiguration.getInstance().getUserInfo().getMedulaPassword())) {
            medulaPassword.setText(UserConfiguration.getInstance().getUserInfo().getMedulaPassword());
        }
        if (!StringUtils.isEmpty(UserConfiguration.getInstance().getUserInfo().getUniqueId())) {
            tckimlikField.setText(UserConfiguration.getInstance().getUserInfo().getUniqueId());
        }
        additionalInfoBox.setVisible(true);
        if (mainPane != null) {
            mainPane.setVisible(false);
        }
    }

    /**
     * Shows the saved manual prescriptions from PersistenceService in a new table added directly
     * to rootPane, with renew and back enabled and save hidden.
     */
    public void proceedToManualPrescriptionTable() {
        if (mainPane != null) {
            mainPane.setVisible(false);
        }
        actionBar.setVisible(true);
        renewButton.setVisible(true);
        saveButton.setVisible(false);
        goToMainActionsButton.setVisible(true);
        manualPrescriptionScrollPane.setVisible(false);
        List<EreceteBilgisiWrapper> prescriptions = PersistenceService.getInstance().getSavedManualPrescriptions();
        manualPrescriptionsTable = new ManualPrescriptionTable(this);
        changeUser.setVisible(true);
        manualPrescriptionsTable.setPrescriptions(prescriptions);
        manualPrescriptionsTable.setPrefHeight(510);
        // Reading the window requires rootPane to be in a shown stage; the scroll pane's width is
        // bound to the window while the table follows rootPane.
        Stage stage = ((Stage) rootPane.getScene().getWindow());
        manualPrescriptionsTable.prefWidthProperty().bind(rootPane.widthProperty());
        manualPrescriptionScrollPane.prefWidthProperty().bind(stage.widthProperty());
        rootPane.getChildren().add(manualPrescriptionsTable);
    }

    /**
     * Rebuilds the tile screen from scratch on every call, so permission changes and tile renames
     * from getMainActions take effect each time.
     */
    public void proceedToMainPage() {
        actionBar.setVisible(true);
        renewButton.setVisible(false);
        saveButton.setVisible(false);
        restoreFooterAndActions();
        goToMainActionsButton.setVisible(false);
        changeUser.setVisible(true);
        // Removing the previous pane first stops tile grids from stacking; on the first call
        // mainPane is null, nothing is removed and the call returns false.
        rootPane.getChildren().remove(mainPane);
        mainPane = new VBox();
        loginBox.setVisible(false);
        additionalInfoBox.setVisible(false);
        manualPrescriptionScrollPane.setVisible(false);
        GridPane gridPane = new GridPane();
        gridPane.setLayoutY(70);
        gridPane.setPrefHeight(400);
        gridPane.setPrefWidth(700);
        int columnCount = 0;
        int rowCount = 0;
        int totalColumns = 2;
        // Tiles fill two columns row by row: five tiles land at (0,0), (1,0), (0,1), (1,1), (0,2),
        // because the row grows whenever columnCount reaches a multiple of two.
        for (Node node : getMainActionNodes()) {
            gridPane.add(node, columnCount % totalColumns, rowCount);
            columnCount++;
            if (columnCount % totalColumns == 0) {
                rowCount++;
            }
        }
        mainPane.getChildren().add(gridPane);
        rootPane.getChildren().add(mainPane);
        // Without the signature USB an overlay blocks the screen and a Timer polls every 500 ms,
        // first after 300 ms. The version check in the other branch is skipped on this path.
        if (!AssertionService.getInstance().isUSBPresent()) {
            // block the screen and poll until the signature USB is plugged in
            FadeTransition ft = new FadeTransition(Duration.millis(2000), alertBox);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
            overlay.toFront();
            overlay.setVisible(true);
            alertBox.toFront();
            alertboxIcon.setIconLiteral("mdi-usb");
            alertboxIcon.setIconSize(80);
            alertBox.setVisible(true);
            alertTextArea.setVisible(true);
            alertTextArea.setScaleX(0.7);
            alertTextArea.setScaleY(0.7);
            alertTextArea.setText(
                    "Elektronik imzanın olduğu USB cihazı bulunamamıştır. Lütfen devam etmeden önce USB yi takınız. Bu uyarı, USB algılandığı zaman kapanacaktır.");
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, so the poll cancels the timer itself and
                    // posts every node change through Platform.runLater onto the JavaFX thread.
                    if (AssertionService.getInstance().isUSBPresent()) {
                        timer.cancel();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                alertboxIcon.setIconLiteral("mdi-alert-circle-outline");
                                alertboxIcon.setIconSize(80);
                                alertBox.setVisible(false);
                                overlay.setVisible(false);
                                TrayNotification tray = new TrayNotification();
                                tray.setTitle("İmza USB");
                                tray.setMessage("USB takılmıştır. İşlemlere devam edebilirsiniz.");
                                tray.setNotification(Notifications.SUCCESS);
                                tray.showAndDismiss(new Duration(1500));
                                // The test signature bypasses the five-minute throttle because the
                                // device has only just been connected.
                                performTestSignAndShowAlerts(true);
                            }
                        });
                    }
                }
            }, 300, 500);
        } else {
            alertBox.setVisible(false);
            // With the USB present, the test signature (subject to its throttle) runs before the
            // version check, and an error from the version check is only shown.
            performTestSignAndShowAlerts(false);
            try {
                isVersionOk();
            } catch (ServerSideException | AuthorizationException | NetworkException e) {
                handleException(e);
            }
        }
    }

    /**
     * Time of the last successful test signature; a failed test leaves it unchanged, so the next
     * call tests again.
     */
    DateTime latestTestSign;

    protected boolean performTestSignAndShowAlerts(boolean bypassLastCheckDate) {
        // Skips the test when the last success is at most five minutes old: a pass at 10:00 skips
        // calls at 10:03, while at 10:06 the limit is 10:01, 10:00 is before it and the test runs
        // again.
        if (!bypassLastCheckDate && latestTestSign != null && !latestTestSign.isBefore(new DateTime().minusMinutes(5))) {
            return true;
        }
        // The notifications are queued with runLater while the test runs synchronously on the
        // calling thread. When the caller is the JavaFX thread, the "testing" notice appears only
        // after this method returns.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                TrayNotification tray = new TrayNotification();
                tray.setTitle("USB E-İmza testi");
                tray.setMessage("İmza test ediliyor.");
                tray.setNotification(Notifications.INFORMATION);
                tray.showAndDismiss(new Duration(1500));
            }
        });
        // The result decides which notification follows and is also the return value; only success
        // updates latestTestSign.
        boolean testSignResult = AssertionService.getInstance().isTestSignSuccessful();
        if (!testSignResult) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    TrayNotification tray = new TrayNotification();
                    tray.setTitle("İmza testi başarısız.");
                    tray.setMessage("İmza atılamamıştır. PIN numarası hatalı olabilir.");
                    tray.setNotification(Notifications.ERROR);
                    tray.showAndDismiss(new Duration(1500));
                }
            });
        } else {
            latestTestSign = new DateTime();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    TrayNotification tray = new TrayNotification();
                    tray.setTitle("E-İmza testi başarılı");
                    tray.setMessage("Test imzası atılmıştır. İşlemlerinize devam edebilirsiniz.");
                    tray.setNotification(Notifications.SUCCESS);
                    tray.showAndDismiss(new Duration(1000));
                }
            });
        }
        return testSignResult;
    }

    protected List<Node> getMainActionNodes() {
        // Builds one clickable tile per action, in the order getMainActions returns them, with a
        // header, optional icon and a one-second fade-in.
        List<Node> nodes = new ArrayList<>();
        List<MainAction> mainActions = getMainActions();
        for (MainAction mainAction : mainActions) {
            VBox vBox = new VBox();
            // Actions without a callback still get a tile but ignore clicks.
            if (mainAction.actionCallBack != null) {
                vBox.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler() {
                    @Override
                    public void handle(Event event) {
                        mainAction.actionCallBack.run();
                    }
                });
            }
            vBox.setPadding(new Insets(20, 2, 2, 10));
            vBox.setPrefWidth(400);
            vBox.setPrefHeight(200);
            vBox.setAlignment(Pos.CENTER);
            vBox.getStyleClass().add("mainaction");
            // Each tile carries the shared "mainaction" style class plus its own, so stylesheets
            // can colour tiles individually.
            vBox.getStyleClass().add(mainAction.getCssClass());
            Text mainActionHeader = new Text();
            mainActionHeader.setTextAlignment(TextAlignment.CENTER);
            mainActionHeader.setWrappingWidth(370);
            mainActionHeader.setText(mainAction.getActionName());
            mainActionHeader.getStyleClass().add("mainaction-headertext");
            vBox.getChildren().add(mainActionHeader);
            if (mainAction.getIconId() != null) {
                FontIcon icon = new FontIcon(mainAction.getIconId());
                icon.setIconSize(100);
                icon.getStyleClass().add("mainaction-icon");
                icon.setTextAlignment(TextAlignment.CENTER);
                vBox.getChildren().add(icon);
            }
            nodes.add(vBox);
            FadeTransition ft = new FadeTransition(Duration.millis(1000), vBox);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
        }
        return nodes;
    }

    protected List<MainAction> getMainActions() {
        // Captured because inside the anonymous Runnable below "this" would refer to the Runnable,
        // not the controller the table needs.
        LoginController loginController = this;
        Runnable perfektiveOfflineCallback = new Runnable() {
            @Override
            public void run() {
                // Switches the action bar to table mode before fetching, then adds a new offline
                // table bound to rootPane's width.
                try {
                    if (mainPane != null) {
                        mainPane.setVisible(false);
                    }
                    actionBar.setVisible(true);
                    renewButton.setVisible(true);
                    saveButton.setVisible(false);
                    goToMainActionsButton.setVisible(true);
                    List<EreceteBilgisiWrapper> prescriptions = GipsyIntegrationService.getInstance()
                            .getPrescriptions(UserConfiguration.getInstance().getDefaultServerUrl());
                    offlinePrescriptionsTable = new OfflinePerfektivePrescriptionTable(loginController);
                    changeUser.setVisible(true);
                    offlinePrescriptionsTable.prefWidthProperty().bind(rootPane.widthProperty());
                    offlinePrescriptionsTable.setPrescriptions(prescriptions);
                    offlinePrescriptionsTable.setPrefHeight(510);
                    rootPane.getChildren().add(offlinePrescriptionsTable);
                } catch (Exception e) {
                    // RegistrarExceptions get their mapped message; any other failure shows its
                    // raw message in the alert box scaled to 70%.
                    if (e instanceof RegistrarException) {
                        handleException((RegistrarException) e);
                    } else {
                        alertBox.toFront();
                        alertBox.setVisible(true);
                        alertTextArea.setVisible(true);
                        alertTextArea.setScaleX(0.7);
                        alertTextArea.setScaleY(0.7);
                        alertTextArea.setText(e.getMessage());
                    }
                    // Rebuilding the main page restores the tiles hidden at the start of this
                    // callback.
                    proceedToMainPage();
                }
            }
        };
        Runnable manualPrescriptionTableCallback = new Runnable() {
            @Override
            public void run() {
                proceedToManualPrescriptionTable();
            }
        };
        Runnable manualPrescriptionCreateCallback = new Runnable() {
            @Override
            public void run() {
                proceedToManualPrescription();
            }
        };
        Runnable openPerfektiveCallback = new Runnable() {
            @Override
            public void run() {
                // Failures in opening the embedded web view are only logged, so a click can
                // silently do nothing.
                try {
                    openPerfektive();
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error(e.getMessage());
                }
            }
        };
        Runnable openNotImplementedCallback = new Runnable() {
            @Override
            public void run() {
                FadeTransition ft = new FadeTransition(Duration.millis(1000), alertBox);
                ft.setFromValue(0.0);
                ft.setToValue(1.0);
                ft.play();
                alertBox.toFront();
                alertBox.setVisible(true);
                alertTextArea.setVisible(true);
                alertTextArea.setText("Bu fonksiyon henüz tamamlanmamıştır.");
            }
        };

        MainAction offline = new MainAction();
        offline.setActionName("Perfektive Offline Gönderim");
        offline.setIconId("mdi-wifi-off");
        offline.setCssClass("mainaction-offline");
        offline.setActionCallBack(perfektiveOfflineCallback);

        MainAction online = new MainAction();
        online.setActionName("Perfektive Online Gönderim");
        online.setIconId("mdi-web");
        online.setCssClass("mainaction-online");
        // The online tile reuses the websocketAndMinimizeConnect field, the same runnable the
        // automatic connection below runs.
        online.setActionCallBack(websocketAndMinimizeConnect);

        MainAction manualPresc = new MainAction();
        manualPresc.setActionName("Manuel Reçete Yaz");
        manualPresc.setActionCallBack(manualPrescriptionCreateCallback);
        manualPresc.setIconId("mdi-pencil");
        manualPresc.setCssClass("mainaction-inputpresc");

        MainAction prescList = new MainAction();
        prescList.setActionName("Manuel Reçete Listesi");
        prescList.setActionCallBack(manualPrescriptionTableCallback);
        prescList.setIconId("mdi-book-open");
        prescList.setCssClass("mainaction-listprescs");

        MainAction openPerfektive = new MainAction();
        openPerfektive.setActionName("Perfektive Geç");
        openPerfektive.setActionCallBack(openPerfektiveCallback);
        openPerfektive.setIconId("mdi-laptop");
        openPerfektive.setCssClass("mainaction-openperfektive");

        List<MainAction> actions = new ArrayList<>();
        // Set by the online permissions, and by the manual-only combination below, to request an
        // automatic websocket connection.
        boolean shouldEstablishWebSocketConnection = false;

        // Tiles are added in this order: manual write and list, offline and online, then the
        // embedded web tile, which is always added last.
        if (UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.ManualPrescription)) {
            actions.add(manualPresc);
            actions.add(prescList);
        }
        if (UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.PerfektivePrescription)) {
            actions.add(offline);
            if (!actions.contains(online)) {
                actions.add(online);
            }
            shouldEstablishWebSocketConnection = true;
        }
        // When both online-capable permissions are present the online tile is added once and gets
        // the shorter "Anlık Gönderim" name from this branch.
        if (UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.PerfektiveOnlineIbys)) {
            if (!actions.contains(online)) {
                actions.add(online);
            }
            shouldEstablishWebSocketConnection = true;
            online.setActionName("Anlık Gönderim");
        }

        // Renames depend on the mix: the offline tile is renamed when manual prescriptions are not
        // allowed, and both manual tiles are renamed when the offline permission is missing.
        if (UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.PerfektivePrescription)
                && !UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.ManualPrescription)) {
            offline.setActionName("Offline Reçeteler");
        } else if (!UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.PerfektivePrescription)
                && UserConfiguration.getInstance().getPermittedActions().contains(PerSignAction.ManualPrescription)) {
            manualPresc.setActionName("Reçete Yaz");
            prescList.setActionName("Reçete Listele");
            shouldEstablishWebSocketConnection = true;
        }
        actions.add(openPerfektive);

        // The connection is deferred with runLater so it starts after the tiles are built, and is
        // skipped when initialize already connected because of fromUrl.
        if (!websocketConnectedFromUrl && shouldEstablishWebSocketConnection) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    websocketAndMinimizeConnect.run();
                }
            });
        }
        return actions;
    }

    /**
     * Connects the websocket using the stored server URL and e-mail, logging in again first when
     * the session is invalid, then minimizes the window. It runs both from the online tile and
     * from the automatic connection scheduled by getMainActions and initialize.
     */
    Runnable websocketAndMinimizeConnect = new Runnable() {
        @Override
        public void run() {
            // Listeners are keyed by request class; only StateWebSocketRequest is registered here,
            // and it just shows a notice.
            Map<Class<? extends AbstractPerSignRequest>, Runnable> listeners = new HashMap<>();
            Runnable stateIsBeingCheckedNotificationListener = new Runnable() {
                public void run() {
                    // The tray notice is posted through runLater so it is built on the JavaFX
                    // thread whichever thread invokes the listener.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            TrayNotification tray = new TrayNotification();
                            tray.setTitle("Perfektive Kontrol");
                            tray.setMessage("USB ve İmza kontrol ediliyor.");
                            tray.setNotification(Notifications.INFORMATION);
                            tray.showAndDismiss(new Duration(1500));
                        }
                    });
                }
            };
            listeners.put(StateWebSocketRequest.class, stateIsBeingCheckedNotificationListener);
            try {
                // A new login uses the password held in PasswordsCache, so the cache must have
                // been filled by sign-in or preparePasswordsCache first.
                if (!GipsyIntegrationService.getInstance().isLoginValid()) {
                    cookie = GipsyIntegrationService.getInstance().loginToPerfektive(
                            UserConfiguration.getInstance().getDefaultServerUrl(),
                            UserConfiguration.getInstance().getUserEmail(),
                            PasswordsCache.getInstance().getPerfektivePassword());
                }
                GipsyIntegrationService.getInstance().establishWebSocketConnection(UserConfiguration.getInstance().getDefaultServerUrl(),
                        UserConfiguration.getInstance().getUserEmail(), listeners);
                // Minimizing needs rootPane to be in a shown stage; the success notice is shown
                // for three seconds.
                Stage stage = ((Stage) rootPane.getScene().getWindow());
                stage.setIconified(true);
                TrayNotification tray = new TrayNotification();
                tray.setTitle("Sisteme giriş yapılmıştır.");
                tray.setMessage("Elektronik imza işlemlerinizi yapabilirsiniz.");
                tray.setNotification(Notifications.SUCCESS);
                tray.showAndDismiss(new Duration(3000));
            } catch (IOException e) {
                FadeTransition ft = new FadeTransition(Duration.millis(1000), alertBox);
                ft.setFromValue(0.0);
                ft.setToValue(1.0);
                ft.play();
                alertBox.setVisible(true);
                alertTextArea.setVisible(true);
                alertTextArea.setText(e.getMessage());
                TrayNotification tray = new TrayNotification();
                tray.setTitle("Sistemle iletişim esnasında bir problem oluşmuştur.");
                tray.setMessage(e.getMessage());
                tray.setNotification(Notifications.ERROR);
                tray.showAndDismiss(new Duration(3000));
            } catch (AuthorizationException e) {
                FadeTransition ft = new FadeTransition(Duration.millis(1000), alertBox);
                ft.setFromValue(0.0);
                ft.setToValue(1.0);
                ft.play();
                alertBox.setVisible(true);
                alertTextArea.setVisible(true);
                alertTextArea.setText(e.getMessage());
                // On an authorization failure the window is restored first so the message is
                // visible, and the exception is then rethrown unchecked to the caller of run.
                Stage stage = ((Stage) rootPane.getScene().getWindow());
                stage.setIconified(false);
                TrayNotification tray = new TrayNotification();
                tray.setTitle("Sistemle iletişim esnasında bir problem oluşmuştur.");
                tray.setMessage(e.getMessage());
                tray.setNotification(Notifications.ERROR);
                tray.showAndDismiss(new Duration(3000));
                throw new RuntimeException(e);
            } catch (NetworkException e) {
                // Network failures go through handleException, which shows the mapped message with
                // a details button.
                handleException(e);
            }
        }
    };

    protected Node getManualPrescriptionPane() {
        return manualPrescriptionScrollPane;
    }

    @FXML
    void handleSaveAdditionalProperties(ActionEvent event) {
        // Nothing happens unless validation passes; isAdditionalInfoValid has already marked the
        // faulty fields.
        if (isAdditionalInfoValid()) {
            // The key comes from the password field, or from the public-key copy after an
            // auto-login, since the same password must decrypt these values later.
            String perfektivePassword = getPerfektivePassword();
            String encryptedPinCode = null;
            try {
                // Identity number and Medula password are checked by the server before anything is
                // encrypted or saved locally.
                UserUpdateResult updateResult = GipsyIntegrationService.getInstance().updateTckimlikAndMedulaPassword(
                        tckimlikField.getText(), medulaPassword.getText());
                if (!updateResult.isFailed()) {
                    UserConfiguration.getInstance().setUserInfo(updateResult.getUserInfo());
                    footerController.usernameSurname.setText(UserConfiguration.getInstance().getUsernameSurname());
                    // Server-side user info is persisted right away, and again once the encrypted
                    // values are set.
                    PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
                    String medulaPasswordText = medulaPassword.getText();
                    // The Medula password is encrypted only when non-empty, while the PIN is
                    // always encrypted; both use the login password as key.
                    try {
                        if (!StringUtils.isEmpty(medulaPasswordText)) {
                            UserConfiguration.getInstance().setEncryptedMedulaPassword(
                                    EncryptionService.getInstance(perfektivePassword).encrypt(medulaPasswordText));
                        }
                        encryptedPinCode = EncryptionService.getInstance(perfektivePassword)
                                .encrypt(pinCode.getText());
                    } catch (Exception e) {
                        // fall back to the Base64-encoded password as key
                        try {
                            // Fallback key is the Base64 of the password's UTF-8 bytes, the same
                            // second key preparePasswordsCache tries, so whatever is written here
                            // can be read back there.
                            byte[] passwordBytes = perfektivePassword.getBytes("UTF-8");
                            String perfektiveBase64Password = Base64Utility.encode(passwordBytes);
                            encryptedPinCode = EncryptionService.getInstance(perfektiveBase64Password)
                                    .encrypt(pinCode.getText());
                            if (!StringUtils.isEmpty(medulaPasswordText)) {
                                EncryptionService encryptionService = EncryptionService
                                        .getInstance(perfektiveBase64Password);
                                String encryptedMedulaPassword = encryptionService.encrypt(medulaPasswordText);
                                UserConfiguration.getInstance().setEncryptedMedulaPassword(encryptedMedulaPassword);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // encryptedPinCode stays null when both encryption attempts fail, and that
                    // null is what gets stored.
                    UserConfiguration.getInstance().setEncryptedPin(encryptedPinCode);
                    // Filling the cache from the just-stored values confirms they decrypt;
                    // preparePasswordsCache redirects to this form if they do not.
                    preparePasswordsCache(getPerfektivePassword());
                    PersistenceService.getInstance().updateData(UserConfiguration.getInstance());
                    proceedToMainPage();
                } else {
                    // Server errors starting with "MSIF" are shown as the wrong-Medula-password
                    // message with details; any other error text is shown as it is.
                    if (updateResult.getErrorMessage().startsWith("MSIF")) {
                        showError(messages.getString("WRONG_MEDULA_PASSWORD_HEADER"),
                                new MedulaPasswordException(messages.getString("WRONG_MEDULA_PASSWORD_HEADER"),
                                        messages.getString("WRONG_MEDULA_PASSWORD_DETAIL")));
                    } else {
                        showAlert(updateResult.getErrorMessage());
                    }
                    // Show medula password in plain text if not already shown
                    if (!medulaPasswordVisible.isVisible()) {
                        toggleMedulaPasswordVisibility();
                    }
                }
            } catch (ServerSideException | AuthorizationException | NetworkException e) {
                handleException(e);
                return;
            }
        }
    }

    @FXML
    void handleHideAlertAction(ActionEvent event) {
        // Hides the overlay together with the alert, which also lifts the USB block set up by
        // proceedToMainPage.
        alertBox.setVisible(false);
        overlay.setVisible(false);
    }

    @FXML
    void handleChangeUser(ActionEvent event) {
        // A fresh configuration replaces the current one and is persisted through
        // updateDataAfterCrash before initialize runs again.
        UserConfiguration.setInstance(UserConfiguration.getNewInstance());
        PersistenceService.getInstance().updateDataAfterCrash(UserConfiguration.getInstance());
        // initialize resets buttons and tables. It also runs its auto-login branch again if the
        // fresh configuration reports isRememberMe, and repeats the admin and registry checks.
        initialize();
        if (offlinePrescriptionsTable != null) {
            offlinePrescriptionsTable.setVisible(false);
            offlinePrescriptionsTable = null;
        }
        if (manualPrescriptionsTable != null) {
            manualPrescriptionsTable.setVisible(false);
            manualPrescriptionsTable = null;
        }
        // Credential and additional-data fields are cleared, and the URL field is shown open, so
        // the next user starts from an empty form.
        usernameField.setText("");
        passwordField.setText("");
        signInButton.setVisible(true);
        restoreFooterAndActions();
        footerController.usernameSurname.setVisible(false);
        serverUrl.setVisible(true);
        changeUrlButton.setVisible(false);
        pinCode.setText("");
        tckimlikField.setText("");
        medulaPassword.setText("");
        if (mainPane != null) {
            mainPane.setVisible(false);
        }
        loginBox.setVisible(true);
        additionalInfoBox.setVisible(false);
    }

    public void compactFooterAndActions() {
        // Anchoring the action bar to the bottom edge and hiding the footer sets the layout used
        // by the manual prescription form.
        AnchorPane.setBottomAnchor(actionBar, 0D);
        footerController.hide();
    }

    public void restoreFooterAndActions() {
        // Clearing the anchors lets setLayoutY(510) place the bar again; restoreFooterAndActions
        // reverses compactFooterAndActions.
        AnchorPane.clearConstraints(actionBar);
        actionBar.setLayoutY(510);
        footerController.show();
    }

    @FXML
    void handleCloseApp(ActionEvent event) {
        // Ends the JVM directly with status 0 rather than going through Platform.exit.
        System.exit(0);
    }

    @FXML //  This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        // These asserts run only when assertions are enabled with -ea; otherwise a missing fx:id
        // shows up later as a NullPointerException.
        assert rootPane != null : "fx:id=\"rootPane\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert loginBox != null : "fx:id=\"loginBox\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert usernameField != null : "fx:id=\"usernameField\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert passwordField != null : "fx:id=\"passwordField\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert rememberMe != null : "fx:id=\"rememberMe\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert signInButton != null : "fx:id=\"signInButton\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert forgotPasswordButton != null : "fx:id=\"forgotPasswordButton\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert changeUrlButton != null : "fx:id=\"changeUrlButton\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert serverUrl != null : "fx:id=\"serverUrl\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert alertBox != null : "fx:id=\"alertBox\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert alertTextArea != null : "fx:id=\"alertTextArea\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert additionalInfoBox != null : "fx:id=\"additionalInfoBox\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert pinCode != null : "fx:id=\"passwordField1\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert saveAdditionalProperties != null : "fx:id=\"saveAdditionalProperties\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert medulaPassword != null : "fx:id=\"medulaPassword\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert closeApplication != null : "fx:id=\"closeApplication\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert changeUser != null : "fx:id=\"changeUser\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert hideAlert != null : "fx:id=\"hideAlert\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert errorDetailsButton != null : "fx:id=\"errorDetailsButton\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert manualPrescriptionScrollPane != null : "fx:id=\"manualPrescriptionPane\" was not injected: check your FXML file 'Login-alt.fxml'.";
        assert tckimlikField != null : "fx:id=\"tckimlikField\" was not injected: check your FXML file 'Login-alt.fxml'.";

        // Synchronize Medula password fields for additional info box
        medulaPassword.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each listener copies only from the field that is currently visible. Typing into the
            // masked field updates the hidden twin, and that twin's listener sees itself hidden
            // and does not copy back, which stops the echo.
            if (!medulaPasswordVisible.isVisible()) {
                medulaPasswordVisible.setText(newValue);
            }
        });

        medulaPasswordVisible.textProperty().addListener((observable, oldValue, newValue) -> {
            if (medulaPasswordVisible.isVisible()) {
                medulaPassword.setText(newValue);
            }
        });

        // Synchronize main password fields
        passwordField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!passwordFieldVisible.isVisible()) {
                passwordFieldVisible.setText(newValue);
            }
        });

        passwordFieldVisible.textProperty().addListener((observable, oldValue, newValue) -> {
            if (passwordFieldVisible.isVisible()) {
                passwordField.setText(newValue);
            }
        });
        // Puts the screen in its logged-out state; handleChangeUser relies on this when it calls
        // initialize again.
        actionBar.setVisible(false);
        saveButton.setVisible(false);
        manualPrescriptionScrollPane.setVisible(false);
        manualPrescriptionScrollPane.setFocusTraversable(false);
        manualPrescriptionScrollPane.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                manualPrescriptionController.setFocus();
            }
        });
        manualPrescriptionController.setParent(this);
        footerController.setParent(this);
        restoreFooterAndActions();
        renewButton.setVisible(false);
        goToMainActionsButton.setVisible(false);
        changeUser.setVisible(false);
        signInButton.setDefaultButton(true);
        saveAdditionalProperties.setDefaultButton(false);
        // Tables left from an earlier session are hidden and dropped, since initialize can run
        // again after a user change.
        if (offlinePrescriptionsTable != null) {
            offlinePrescriptionsTable.setVisible(false);
            offlinePrescriptionsTable = null;
        }
        if (manualPrescriptionsTable != null) {
            manualPrescriptionsTable.setVisible(false);
            manualPrescriptionsTable = null;
        }
        // Remember-me login: decrypt the stored password with the public key, log in with the
        // stored URL and e-mail, then route to the additional-data form or the main page just as
        // handleSignInAction does.
        if (UserConfiguration.getInstance().isRememberMe()) {
            try {
                String userPassword = EncryptionService.getInstance(EncryptionService.getPublicKeyForPerSign())
                        .decrypt(UserConfiguration.getInstance().getPasswordPublicEncrypted());
                performLogin(UserConfiguration.getInstance().getDefaultServerUrl(),
                        UserConfiguration.getInstance().getUserEmail(), userPassword);
                if (!UserConfiguration.getInstance().isAdditionalDataPresent()) {
                    proceedToAdditionalDataPage();
                } else {
                    try {
                        // The password is decrypted a second time so preparePasswordsCache gets
                        // the key that protects the stored PIN and Medula password.
                        String publicEncryptedPassword = UserConfiguration.getInstance().getPasswordPublicEncrypted();
                        preparePasswordsCache(EncryptionService.getInstance(EncryptionService.getPublicKeyForPerSign())
                                .decrypt(publicEncryptedPassword));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    proceedToMainPage();
                }
            } catch (Exception e) {
                // Authorization failures, failed logins and null pointers all reset to the login
                // form through handleChangeUser and show a message; the first two show the cause's
                // message.
                if (e instanceof AuthorizationException) {
                    handleChangeUser(new ActionEvent());
                    showAlert(e.getCause().getMessage());
                    LoggerFactory.getLogger(getClass()).error("exception in login", e);
                } else if (e instanceof CouldNotLoginException) {
                    handleChangeUser(new ActionEvent());
                    showAlert(e.getCause().getMessage());
                    LoggerFactory.getLogger(getClass()).error("exception in login", e);
                } else if (e instanceof NullPointerException) {
                    handleChangeUser(new ActionEvent());
                    showAlert("Sistemde bir hata oluştu lütfen yeniden giriş yapmayı deneyiniz.");
                    LoggerFactory.getLogger(getClass()).error("exception in login", e);
                } else {
                    // For any other failure a tray notice stays for eight seconds, then a Timer
                    // task rethrows the exception, which surfaces on the Timer's own thread, not
                    // the JavaFX thread.
                    TrayNotification tray = new TrayNotification();
                    tray.setTitle("Sistem erişim hatası");
                    tray.setMessage(e.getCause().getMessage());
                    tray.setNotification(Notifications.ERROR);
                    tray.showAndDismiss(new Duration(8000));
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            throw new RuntimeException(e);
                        }
                    }, 8000);
                }
            }
        } else {
            // Server URL precedence: the stored default, kept hidden behind the change button;
            // then the defaultServerUrl system property; then the built-in host, both of which are
            // shown as open fields.
            serverUrl.setVisible(false);
            if (UserConfiguration.getInstance().getDefaultServerUrl() != null) {
                serverUrl.setText(UserConfiguration.getInstance().getDefaultServerUrl());
            } else if (System.getProperty("defaultServerUrl") != null) {
                serverUrl.setText(System.getProperty("defaultServerUrl"));
                serverUrl.setVisible(true);
                changeUrlButton.setVisible(false);
            } else {
                serverUrl.setText("cloud-server.example");
                serverUrl.setVisible(true);
                changeUrlButton.setVisible(false);
            }
            // The last e-mail is prefilled so a returning user only needs the password.
            if (UserConfiguration.getInstance().getUserEmail() != null) {
                usernameField.setText(UserConfiguration.getInstance().getUserEmail());
            }
            additionalInfoBox.setVisible(false);
            alertBox.setVisible(false);
            signInButton.setDefaultButton(true);
        }
        // A URL launch connects immediately once initialize has finished, and the flag stops
        // getMainActions from connecting a second time.
        if (fromUrl) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    websocketAndMinimizeConnect.run();
                    websocketConnectedFromUrl = true;
                }
            });
        }

        // Without admin rights the screen is blocked. With them, a changed install directory only
        // triggers an alert; otherwise the URL-protocol keys are written when missing, and any
        // failure there is only printed.
        if (!hasAdminPrivileges()) {
            openAdminPrivelegesMessage();
        } else {
            if (isPathChanged()) {
                showAlert(PATH_CHANGED_ALERT_MESSAGE);
            } else {
                try {
                    if (!hasPersignReg()) {
                        addToRegeditPersign();
                    }
                } catch (Exception e) {
                    System.out.println("Error ocured!");
                }
            }
        }

    }


    protected boolean isAdditionalInfoValid() {
        // A PIN of 4 to 12 characters passes, so "123" fails, "1234" passes and a 13-character PIN
        // fails.
        boolean pinCodeIsValid = pinCode.getText() != null && pinCode.getText().length() >= 4 && pinCode.getText().length() <= 12;
        
        // Check Medula password validity
        boolean medulaPasswordIsValid = true;
        // The Medula password is checked only while its field is visible, since
        // proceedToAdditionalDataPage hides it for users who need none.
        if (medulaPassword.isVisible()) {
            medulaPasswordIsValid = medulaPassword.getText() != null && medulaPassword.getText().length() > 0;
        }
        
        // The identity number is checked by length alone: exactly 11 characters.
        boolean tckimlikIsValid = tckimlikField.getText() != null && tckimlikField.getText().length() == 11;
        Paint alertColor = Color.RED;
        
        // Update visual feedback
        if (!pinCodeIsValid) {
            pinCode.setUnFocusColor(alertColor);
        } else {
            pinCode.setUnFocusColor(Color.DARKGRAY);
        }
        
        if (!medulaPasswordIsValid) {
            medulaPassword.setUnFocusColor(alertColor);
        } else {
            medulaPassword.setUnFocusColor(Color.DARKGRAY);
        }
        
        if (!tckimlikIsValid) {
            tckimlikField.setUnFocusColor(alertColor);
        } else {
            tckimlikField.setUnFocusColor(Color.DARKGRAY);
        }
        
        boolean result = pinCodeIsValid && medulaPasswordIsValid && tckimlikIsValid;
        // The shared warning text is shown when any check fails and hidden when all pass.
        if (!result) {
            faultyAdditionalPropsAlertText.setVisible(true);
        } else {
            faultyAdditionalPropsAlertText.setVisible(false);
        }
        
        return result;
    }

    @FXML
    void handleGoToMainActions(ActionEvent event) {
        // Both tables are dropped before the tiles are rebuilt, so handleRenewAction no longer
        // targets a screen that is closed.
        if (offlinePrescriptionsTable != null) {
            offlinePrescriptionsTable.setVisible(false);
            offlinePrescriptionsTable = null;
        }
        if (manualPrescriptionsTable != null) {
            manualPrescriptionsTable.setVisible(false);
            manualPrescriptionsTable = null;
        }
        proceedToMainPage();
    }

    @FXML
    void handleRenewAction(ActionEvent event) throws Exception {
        // Refreshes whichever table is active, checking the offline table first; the offline list
        // is fetched from the server again.
        if (offlinePrescriptionsTable != null) {
            offlinePrescriptionsTable.setPrescriptions(GipsyIntegrationService.getInstance()
                    .getPrescriptions(UserConfiguration.getInstance().getDefaultServerUrl()));
        } else if (manualPrescriptionsTable != null) {
            manualPrescriptionsTable.setPrescriptions(manualPrescriptionsTable.refreshData());
        }
    }

    public void handleException(RegistrarException e) {
        // Maps the exception type to a message and passes the exception to showError, so the
        // details button can show its description; any other type is also logged.
        if (e instanceof AuthorizationException) {
            showError("Kullanıcı adı/şifre veya yetki hatası. Sisteme tekrar giriş yapınız.", e);
        } else if (e instanceof NetworkException) {
            showError("Erişim hatası alınmıştır. İnternet bağlantınızı kontrol ediniz.", e);
        } else if (e instanceof ServerSideException) {
            showError("Sunucu hatası. Lütfen Örnek Yazılım ile iletişime geçiniz.", e);
        } else if (e instanceof MedulaException) {
            showError("Medula'ya erişim hatası. Örnek Yazılım ile iletişime geçiniz.", e);
        } else {
            LoggerFactory.getLogger(getClass()).error("unknown exception", e);
            showError("Bilinmeyen bir hata oluştu.", e);
        }
    }

    private void openAdminPrivelegesMessage() {
        // The alert is shown without its hide button and the login, main and action panes are
        // hidden, leaving only the privileges bar and its video link.
        showAlert(ADMIN_PRIVILEGES_ALERT_MESSAGE);
        hideAlert.setVisible(false);
        if (mainPane != null) {
            mainPane.setVisible(false);
        }
        if (loginBox != null) {
            loginBox.setVisible(false);
        }
        if (actionBar != null) {
            actionBar.setVisible(false);
        }
        if (privilegesActionBar != null) {
            privilegesActionBar.setVisible(true);
            privilegesActionBar.toFront();
        }
        // Clicking the video image opens the help video in its own window; each call of this
        // method adds another handler to it.
        if (privilegesVideoPlayButton != null) {
            privilegesVideoPlayButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    showAdminPrivilegesVideo();

                }
            });
        }
    }

    /**
     * Show error message with optional exception details
     * 
     * @param errorMessage The error message to display
     * @param exception Optional exception for details (can be null)
     */
    public void showError(String errorMessage, Exception exception) {
        FadeTransition ft = new FadeTransition(Duration.millis(1000), alertBox);
        ft.setFromValue(0.0);
        ft.setToValue(1.0);
        ft.play();
        alertBox.toFront();
        alertBox.setVisible(true);
        alertTextArea.setVisible(true);
        alertTextArea.setText(errorMessage);
        
        // With an exception the details button is shown, and the hide button keeps its current
        // state. Without one, the hide button is shown and currentException is kept from the
        // earlier call.
        if (exception != null) {
            currentException = exception;
            errorDetailsButton.setVisible(true);
        } else {
            errorDetailsButton.setVisible(false);
            hideAlert.setVisible(true);
        }
    }

    @FXML
    private void showErrorDetails() {
        // Details exist only for RegistrarExceptions with a non-empty detailed description;
        // otherwise the click does nothing.
        if (currentException != null && currentException instanceof RegistrarException) {
            RegistrarException regExc = (RegistrarException) currentException;
            
            if (StringUtils.isEmpty(regExc.getDetailedDescription())) {
                return;
            }
            
            // A full-size StackPane is added as the dialog host, since JFXDialog needs a StackPane
            // container; the dialog's close button removes it again.
            StackPane dialogContainer = new StackPane();
            dialogContainer.setPrefSize(rootPane.getWidth(), rootPane.getHeight());
            
            rootPane.getChildren().add(dialogContainer);
            dialogContainer.toFront();
            
            String htmlContent = displayExceptionHelp(regExc);
            String title = "Lütfen aşağıdaki adımları kontrol ediniz.";
            
            showHtmlExceptionDialog(dialogContainer, title, htmlContent);
        }
    }
    
    private void showHtmlExceptionDialog(StackPane container, String title, String htmlContent) {
        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(new Text(title));
        
        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        // The HTML is rendered in a WebView inside a scroll pane, so long descriptions remain
        // readable in the fixed 500x300 area.
        webEngine.loadContent(htmlContent);
        webView.setPrefWidth(500);
        webView.setPrefHeight(300);
        
        ScrollPane scrollPane = new ScrollPane(webView);
        scrollPane.setFitToWidth(true);
        
        layout.setBody(scrollPane);
        
        JFXDialog dialog = new JFXDialog(container, layout, JFXDialog.DialogTransition.CENTER);
        
        JFXButton closeButton = new JFXButton("Kapat");
        closeButton.setStyle("-fx-background-color: #2196f3; -fx-text-fill: white;");
        closeButton.setOnAction(event -> {
            dialog.close();
            rootPane.getChildren().remove(container);
        });
        layout.setActions(closeButton);
        
        dialog.show();
    }
    
    private String displayExceptionHelp(RegistrarException exception) {
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html><body style='font-family: Arial, sans-serif;'>");
        // Only the exception message is escaped; "N/A" stands in when the message is null.
        htmlBuilder.append("<h2 style='color: #D32F2F;'>").append(exception.getMessage() != null ? escapeHtml(exception.getMessage()) : "N/A").append("</h2>");

        // The detailed description is appended as-is, so it is rendered as HTML markup.
        htmlBuilder.append(exception.getDetailedDescription());

        htmlBuilder.append("</body></html>");
        return htmlBuilder.toString();
    }

    private static String escapeHtml(String text) {
        // Replaces the five HTML-special characters with entities and copies every other
        // character, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". The text must not be null.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @FXML
    public void showAdminPrivilegesVideo() {
        // Runs later on the JavaFX thread and opens a separate 1000x700 window with autoplaying
        // video; any failure is only logged.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Media media = new Media("http://media.example/admin_privileges_tr.mp4");
                    MediaPlayer mediaPlayer = new MediaPlayer(media);
                    mediaPlayer.setAutoPlay(true);
                    VBox layout = new VBox(10);
                    layout.setAlignment(Pos.CENTER);
                    MediaView mediaView = new MediaView(mediaPlayer);
                    mediaView.setPreserveRatio(true);
                    layout.getChildren().add(mediaView);
                    Stage stage = new Stage();
                    // The window icon is loaded from the classpath resource logo/Orange-md.png.
                    InputStream logo = getClass().getClassLoader().getResourceAsStream("logo/Orange-md.png");
                    stage.getIcons().add(new Image(logo));
                    stage.setScene(new Scene(layout, 1000, 700));
                    stage.setTitle("VİDEOLU ANLATIM: Yönetici yetkileri isteme işlemi.");
                    stage.setX(100);
                    stage.show();
                    if (mediaPlayer != null) {
                        mediaPlayer.play();
                    }
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("Error opening video password", e);
                }
            }
        });
    }

    public void openPerfektive() {
        WebView webView = new WebView();
        webView.setPrefWidth(1280);
        WebEngine engine = webView.getEngine();
        try {
            // The cached password is used first, but a stored public-key copy, when present, is
            // decrypted and takes precedence.
            String password = null;
            String passwordPublicEncrypted = UserConfiguration.getInstance().getPasswordPublicEncrypted();
            String cachedPassword = PasswordsCache.getInstance().getPerfektivePassword();
            if (cachedPassword != null) {
                password = cachedPassword;
            }
            if (passwordPublicEncrypted != null) {
                password = EncryptionService.getInstance(EncryptionService.getPublicKeyForPerSign())
                        .decrypt(passwordPublicEncrypted);
            }
            if (password != null) {
                // The password is sent as a lowercase hex MD5 digest in the login request query
                // string.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(password.getBytes());
                byte[] digest = md.digest();
                String passwordMd5 = DatatypeConverter.printHexBinary(digest).toLowerCase();
                // the main page once the login has finished: a load started earlier would cancel it
                engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
                        // Runs once when the login request ends, successfully or not, and then
                        // removes itself, so the app root is loaded only after the login load has
                        // finished.
                        if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED) {
                            observable.removeListener(this);
                            engine.load(UserConfiguration.getInstance().getDefaultServerUrl() + "/#/");
                        }
                    }
                });
                engine.load(UserConfiguration.getInstance().getDefaultServerUrl() + "/rest/login?AccountName="
                        + UserConfiguration.getInstance().getUserEmail() + "&Password=" + passwordMd5);
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(LoginController.class).error(e.getMessage());
        }
        // The worker is still READY only when no login request was started (no password, or an
        // error before loading), in which case the app root is loaded directly.
        if (engine.getLoadWorker().getState() == Worker.State.READY) {
            engine.load(UserConfiguration.getInstance().getDefaultServerUrl() + "/#/");
        }
        // The embedded session opens in a new window each time this runs.
        Stage perfektiveWebview = new Stage();
        InputStream logo = getClass().getClassLoader().getResourceAsStream("logo/Orange-md.png");
        perfektiveWebview.getIcons().add(new Image(logo));
        perfektiveWebview.setScene(new Scene(webView));
        perfektiveWebview.setTitle("Perfektive | İSG Yazılımı");
        perfektiveWebview.show();
    }

    public static boolean hasAdminPrivileges() {
        // Only Windows is checked; every other system counts as having the rights.
        if (!System.getProperty("os.name").contains("Windows")) {
            return true;
        }
        try {
            // An existing URL-protocol key counts as proof of rights, since writing it needs them;
            // a failing query is only logged.
            if (hasPersignReg()) {
                return true;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(LoginController.class).error(e.getMessage());
        }
        // Writing and removing a value under the system preferences root needs elevated rights on
        // Windows, so success is recorded in settings and taken as having them, and any exception
        // means no rights.
        Preferences prefs = Preferences.systemRoot();
        try {
            prefs.put("root", "test");
            prefs.remove("root");
            prefs.flush();
            SettingsService.getInstance().saveSetting("hasAdminPrivileges", "true");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always returns false when the application was started from a URL.
     */
    public static boolean isPathChanged() {
        // Returns false on other systems. On the first run it saves the current directory and
        // returns false. A later start from another directory, compared ignoring case, saves the
        // new one and returns true, so the start after that returns false again.
        if (fromUrl) {
            return false;
        }
        if (!System.getProperty("os.name").contains("Windows")) {
            return false;
        }
        String installationPath = SettingsService.getInstance().getSetting("installationPath");
        Path currentRelativePath = Paths.get("");
        String appPath = currentRelativePath.toAbsolutePath().toString();
        if (installationPath != null) {
            if (appPath.equalsIgnoreCase(installationPath)) {
                return false;
            } else {
                SettingsService.getInstance().saveSetting("installationPath", appPath);
                return true;
            }
        } else {
            SettingsService.getInstance().saveSetting("installationPath", appPath);
            return false;
        }
    }

    private static boolean hasPersignReg() throws Exception {
        // Runs "reg query" for the HKCR key and treats any non-empty line on its standard output
        // as proof that the key exists.
        ProcessBuilder builder = new ProcessBuilder("reg", "query", "HKCR\\persign");
        Process reg = builder.start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(reg.getInputStream()))) {
            Stream<String> keys = output.lines().filter(l -> !l.isEmpty());
            Optional<String> key = keys.findFirst();
            if (key.isPresent()) {
                // The process is waited for only once a line was found; any read error is logged
                // and the result is false.
                reg.waitFor();
                return true;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(LoginController.class).error(e.getMessage());
        }
        return false;
    }

    private static void addToRegeditPersign() throws IOException, InterruptedException {
        Properties p = new Properties();
        // The version comes from /config.properties on the classpath and forms the executable
        // name: with app.version "X" the path is the working directory plus the executable name
        // ending in "-X.exe".
        try (InputStream is = LoginController.class.getResourceAsStream("/config.properties")) {
            p.load(is);
        }
        String version = p.getProperty("app.version");
        LoggerFactory.getLogger(LoginController.class).info("App version:" + version);
        Path currentRelativePath = Paths.get("");
        String appPath = currentRelativePath.toAbsolutePath().toString();
        LoggerFactory.getLogger(LoginController.class).info("App folder:" + appPath);
        String persignPath = appPath + "\\PerSign-" + version + ".exe";
        LoggerFactory.getLogger(LoginController.class).info("Persign path:" + persignPath);

        // Registers the "platform" URL protocol: a default "URL:platform" value, an empty "URL
        // Protocol" value, and an open command that passes the clicked URL to the executable as
        // %1. The /f flag overwrites existing values without asking.
        Process addPlatformKey = Runtime.getRuntime().exec("REG ADD HKCR\\platform /t REG_SZ /d \"URL:platform\" /f");
        // Each REG ADD is waited for before the next starts, so the keys are created in order,
        // parent first.
        addPlatformKey.waitFor();
        addPlatformKey.destroy();

        Process addPlatformProtocol = Runtime.getRuntime().exec("REG ADD HKCR\\platform /v \"URL Protocol\" /t REG_SZ /f");
        addPlatformProtocol.waitFor();
        addPlatformProtocol.destroy();

        String platformRegCommand = "REG ADD HKCR\\platform\\shell\\open\\command /t REG_SZ /d \"" + persignPath + " %1\" /f";
        LoggerFactory.getLogger(LoginController.class).info("Platform Register Command:" + platformRegCommand);
        Process addPlatformCommand = Runtime.getRuntime().exec(platformRegCommand);
        addPlatformCommand.waitFor();
        addPlatformCommand.destroy();

        // The same three writes repeat for the key that hasPersignReg queries, so after this
        // method the registry check in initialize finds it.
        Process addPersignKey = Runtime.getRuntime().exec("REG ADD HKCR\\persign /t REG_SZ /d \"URL:persign\" /f");
        addPersignKey.waitFor();
        addPersignKey.destroy();

        Process addPersignProtocol = Runtime.getRuntime().exec("REG ADD HKCR\\persign /v \"URL Protocol\" /t REG_SZ /f");
        addPersignProtocol.waitFor();
        addPersignProtocol.destroy();

        String persignRegCommand = "REG ADD HKCR\\persign\\shell\\open\\command /t REG_SZ /d \"" + persignPath + " %1\" /f";
        LoggerFactory.getLogger(LoginController.class).info("Persign Register Command:" + persignRegCommand);
        Process addPersignCommand = Runtime.getRuntime().exec(persignRegCommand);
        addPersignCommand.waitFor();
        addPersignCommand.destroy();
    }
}
