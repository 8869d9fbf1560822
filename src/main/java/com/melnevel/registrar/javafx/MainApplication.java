/*
 * Starts the desktop signing application: main reads the launch arguments, then JavaFX calls
 * start, which shows a preloader scene, prepares files under the user's persign folder, sets JVM
 * properties, initialises persistence and then swaps in the login scene. Three of the handle*
 * methods pair with an is*Present check and, when it fails, copy bundled classpath resources into
 * MAIN_PERSIGN_PATH; for the trust store the copy may instead be a download. Their order in start
 * matters: the signature config step also installs the licence, and the trust store file is
 * prepared before javax.net.ssl.trustStore is pointed at it. Any exception between file
 * preparation and loading the login scene becomes an error dialog that carries the stack trace.
 */
package com.melnevel.registrar.javafx;

import com.melnevel.registrar.javafx.controller.LoginController;
import com.melnevel.registrar.javafx.scene.LoginScene;
import com.melnevel.registrar.javafx.scene.PreloaderScene;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.ProxyException;
import com.melnevel.registrar.service.UserConfiguration;
import com.melnevel.registrar.utils.EncryptedEntityRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.mapdb.DBException;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.util.LicenseUtil;

public class MainApplication extends Application {

    /**
     * Base folder for every file this class writes, read from user.home when the class is
     * initialised, and it always ends in a slash; for user.home "/home/u" it is
     * "/home/u/persign/". Every other path here is built by appending to it.
     */
    static String MAIN_PERSIGN_PATH = System.getProperty("user.home") + "/persign/";
    /**
     * Checked by isSignatureConfigPresent and written by handleXmlSignatureConfigPresence, so both
     * use the same location.
     */
    static String XML_SIGNATURE_CONFIG_PATH = MAIN_PERSIGN_PATH + "config/xmlsignature-config.xml";

    /**
     * Runs before JavaFX starts, so settings it makes here are in place when start and
     * LoginController run; the unchanged args are then handed to launch.
     */
    public static void main(String[] args) throws IOException {

        if (args != null && args.length > 0) {
            LoggerFactory.getLogger(MainApplication.class).info("URL CONNECTED");
            for (int i = 0; i < args.length; i++) {
                String urlArg = args[i];

                // Each matching argument replaces the UserConfiguration singleton with a fresh
                // one, so when several arguments match, the last one's server URL wins.
                if (urlArg.contains("platform://") || urlArg.contains("persign://")) {
                    UserConfiguration.setInstance(UserConfiguration.getNewInstance());
                    String serverUrlArray[] = urlArg.split("//");
                    String serverUrl = serverUrlArray[1];
                    serverUrl = serverUrl.replaceAll("%7C%7C", "//");
                    UserConfiguration.getInstance().setDefaultServerUrl(serverUrl);
                    LoggerFactory.getLogger(MainApplication.class).info(urlArg);
                    // Lets the login controller know that the server came from a launch URL rather
                    // than from stored settings.
                    LoginController.fromUrl = true;
                }

                // The value that follows the flag is encrypted and printed to standard output, so
                // an encrypted proxy password can be produced from the terminal; the application
                // still goes on to launch afterwards. The bounds check skips a trailing flag that
                // has no value.
                if (urlArg.contains("proxypassword") && i + 1 < args.length) {
                    String proxyPasswordFromTerminal = args[i + 1];
                    try {
                        System.out.println(EncryptedEntityRef.encrypt(proxyPasswordFromTerminal));
                    } catch (Exception e) {
                        LoggerFactory.getLogger(MainApplication.class).error(e.getMessage());
                    }
                }
            }
        }

        // Blocks until the JavaFX application exits; start is called on the JavaFX application
        // thread.
        launch(args);
    }

    /**
     * Shows the preloader at once so the window appears while the slower file checks, the possible
     * network calls and the persistence initialisation run on the same thread. On success the
     * scene is replaced by the login scene. On failure an alert explains the error and the
     * application exits when the user confirms.
     */
    @Override
    public void start(Stage stage) throws Exception {
        stage.setTitle("PerSign E-İmza Uygulaması - Örnek Bilişim A.Ş.");

        // Registers the bundled Open Sans faces so that scenes and stylesheets can refer to them
        // by family name; the size only applies to the returned Font, which is not kept.
        Font.loadFont(getClass().getResourceAsStream("/fonts/OpenSans-Regular.ttf"), 12);
        Font.loadFont(getClass().getResourceAsStream("/fonts/OpenSans-Bold.ttf"), 12);
        Font.loadFont(getClass().getResourceAsStream("/fonts/OpenSans-ExtraBold.ttf"), 12);
        Font.loadFont(getClass().getResourceAsStream("/fonts/OpenSans-Light.ttf"), 12);
        Font.loadFont(getClass().getResourceAsStream("/fonts/OpenSans-Semibold.ttf"), 12);

        InputStream logo = getClass().getClassLoader().getResourceAsStream("logo/Orange-md.png");
        stage.getIcons().add(new Image(logo));

        // Shown first so the window is visible during the setup steps below; it stays on the stage
        // if setup fails and the dialog is not confirmed with OK.
        stage.setScene(new PreloaderScene());

        stage.show();

        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        try {
            LoggerFactory.getLogger(MainApplication.class).info("Locale is " + Locale.getDefault().toString());

            // The order matters: this step also loads the licence, and handleSslFilePresence must
            // create the cacerts file before the trustStore property below points at it. Any
            // IOException here aborts the setup and reaches the catch block.
            handleXmlSignatureConfigPresence();
            handleWsdlFilePresence();
            handleSslFilePresence();
            // Only on macOS is the bundled PKCS#11 library copied out of the jar. The smart card
            // library property is then pointed at that copy, which is the same path
            // handleTurkTrustDyLib writes to.
            if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                handleTurkTrustDyLib();
                System.setProperty("sun.security.smartcardio.library", System.getProperty("user.home") + "/persign/libakisp11.dylib");
            }

            // Set after handleSslFilePresence, so any download of cacerts in that step still used
            // the JVM's default trust store, and later HTTPS connections use the local file.
            System.setProperty("javax.net.ssl.trustStore", MAIN_PERSIGN_PATH + "ssl_certificates/cacerts");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

            // A DBException.FileLocked thrown here is reported as another running instance of the
            // application in the catch block below.
            PersistenceService.getInstance().initialize();

            stage.setScene(new LoginScene(FXMLLoader.load(MainApplication.class.getClassLoader().getResource("Login-alt.fxml"))));
        } catch (Exception e) {
            alert.setTitle("Hata oluştu!");
            alert.setHeaderText("Sistemde bir hata oluştu.");

            // Picks the header and content by exception type; every case falls through to the same
            // expandable stack-trace view built below.
            if (e instanceof DBException.FileLocked) {
                alert.setHeaderText("Başka bir Persign açık");
                alert.setContentText("Başka bir Persign uygulaması açık. Yenisini açmak için mevcut olanı kapatmanız gerekmektedir.");
            }
            else if (e instanceof ProxyException) {
                alert.setHeaderText("Proxy ayarlarıyla ilgili bir hata oluştu!");
                String proxyFilePath = "";
                if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                    proxyFilePath = "%HOMEPATH%\\persign\\proxy.properties";
                }
                else {
                    proxyFilePath = "~/persign/proxy.properties";
                }
                alert.setContentText("Sistemde proxy ayarları ile ilgili bir hata oluştu. Lütfen " + proxyFilePath + " dosyasını kontrol ediniz.");
            }
            else {
                alert.setHeaderText("Sistemde beklenmeyen bir hata oluştu");
            }


            // Writes the full stack trace into a string so the user can read or copy it from the
            // expandable area of the dialog.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String exceptionText = sw.toString();

            Label label = new Label("Hata bilgisi:");

            TextArea textArea = new TextArea(exceptionText);
            textArea.setEditable(false);
            textArea.setWrapText(true);

            textArea.setMaxWidth(Double.MAX_VALUE);
            textArea.setMaxHeight(Double.MAX_VALUE);
            GridPane.setVgrow(textArea, Priority.ALWAYS);
            GridPane.setHgrow(textArea, Priority.ALWAYS);

            GridPane expContent = new GridPane();
            expContent.setMaxWidth(Double.MAX_VALUE);
            expContent.add(label, 0, 0);
            expContent.add(textArea, 0, 1);

            // Set expandable Exception into the dialog pane.
            alert.getDialogPane().setExpandableContent(expContent);
            // Only an OK answer ends the process. If the dialog is closed another way, execution
            // continues, the stage is shown with the preloader scene still on it, and the close
            // handler is installed.
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK){
                Platform.exit();
                System.exit(0);
            }
        }

        stage.show();
        Platform.setImplicitExit(true);
        // Closing the window exits JavaFX and then calls System.exit, which ends the JVM even when
        // non-daemon threads are still running.
        stage.setOnCloseRequest((WindowEvent event) -> {

                Platform.exit();
                System.exit(0);

        });
    }

    /**
     * Returns true only when all five files exist. A single missing file, including the licence,
     * makes handleXmlSignatureConfigPresence rewrite the whole config set.
     */
    protected boolean isSignatureConfigPresent() {
        File signature = new File(XML_SIGNATURE_CONFIG_PATH);
        File certval = new File(MAIN_PERSIGN_PATH + "config/certval-policy-test.xml");
        File mali = new File(MAIN_PERSIGN_PATH + "config/certval-policy-malimuhur.xml");
        File lisans = new File(MAIN_PERSIGN_PATH + "lisans/lisans.xml");
        File smartCardATRPath = new File(MAIN_PERSIGN_PATH + "config/smartcard-config.xml");

        return signature.exists() && certval.exists() && mali.exists() && lisans.exists() && smartCardATRPath.exists();
    }

    protected boolean isWsdlFilePresent() {
        File wsdl = new File(MAIN_PERSIGN_PATH + "wsdl/saglikTesisiReceteIslemleriWS.wsdl");
        return wsdl.exists();
    }

    /**
     * Decides whether the local cacerts matches a reference copy by comparing byte lengths only.
     * It first creates the ssl_certificates folder, so that the copy step later has a place to
     * write to. Offline, the reference is the bundled resource; online, it is the Content-Length
     * of a HEAD request to the download URL.
     */
    protected boolean isSslFilePresent() {
        boolean isSslFilePresent = false;
        File sslCertificatesFolder = new File(MAIN_PERSIGN_PATH + "ssl_certificates");
        if (!sslCertificatesFolder.exists()) {
            try {
                FileUtils.forceMkdir(sslCertificatesFolder);
            } catch (IOException e) {
                LoggerFactory.getLogger(MainApplication.class).error(e.getMessage());
            }
        }
        if (!GipsyIntegrationService.getInstance().hasInternetAccess()) {
            File sslLocalFile = new File(MAIN_PERSIGN_PATH + "ssl_certificates/cacerts");
            long sslLocalFileLength = sslLocalFile.length();
            File sslInCodeFile = new File(MainApplication.class.getClassLoader().getResource("ssl_certificates/cacerts").getFile());
            long sslInCodeFileLength = sslInCodeFile.length();
            // A missing local file has length 0, so when both lengths are 0 the result stays
            // false. For example, a local length of 0 and a bundled length of 1000 also gives
            // false, and the caller then copies the file.
            if (sslLocalFileLength > 0 || sslInCodeFileLength > 0) {
                isSslFilePresent = sslLocalFileLength == sslInCodeFileLength;
            }
        }
        else {
            File sslLocalFile = new File(MAIN_PERSIGN_PATH + "ssl_certificates/cacerts");
            long sslLocalFileLength = sslLocalFile.length();
            long sslFileRemoteLength = 0;
            try {
                URL url = new URL("https://downloads.vendor.example/cacerts");
                URLConnection conn = url.openConnection();

                // A HEAD request fetches only the headers, so the length is known without
                // downloading the file.
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).setRequestMethod("HEAD");
                }

                conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, and the value stays
                // 0 if the request failed. Either way, a local file longer than 0 then compares
                // unequal and is downloaded again.
                sslFileRemoteLength = conn.getContentLength();
            } catch (Exception e) {
                LoggerFactory.getLogger(MainApplication.class).error(e.getMessage());
            }
            if (sslLocalFileLength > 0 || sslFileRemoteLength > 0) {
                isSslFilePresent = sslLocalFileLength == sslFileRemoteLength;
            }
        }
        return isSslFilePresent;
    }

    // cacerts
    protected void handleSslFilePresence() throws IOException {
        // The online and offline branches below repeat the hasInternetAccess test used inside
        // isSslFilePresent. The copy source therefore follows the same choice as the reference
        // used in the comparison.
        boolean isPresent = isSslFilePresent();
        if (isPresent) {
            LoggerFactory.getLogger(this.getClass()).info("ssl file is present.");
        }
        else if (!GipsyIntegrationService.getInstance().hasInternetAccess()){
            // Offline, the bundled cacerts overwrites the local file. An IOException here is only
            // logged, so startup continues with whatever file is there.
            try {
                InputStream sslCertificates = MainApplication.class.getClassLoader().getResourceAsStream("ssl_certificates/cacerts");
                File fileLocalCacerts = new File(MAIN_PERSIGN_PATH + "ssl_certificates/cacerts");
                FileUtils.copyInputStreamToFile(sslCertificates, fileLocalCacerts);
                LoggerFactory.getLogger(this.getClass()).info("ssl file copied from inner code.");
            } catch (IOException e) {
                LoggerFactory.getLogger(MainApplication.class).error(e.getMessage());
            }
        }
        else {
            LoggerFactory.getLogger(this.getClass()).info("ssl is not present.");
            // Unlike the offline branch, a failure to open or copy the download is not caught
            // here. It propagates to start and is shown as an unexpected error.
            URL url = new URL("https://downloads.vendor.example/cacerts");
            InputStream cacertsInputStreamFromRemoteUrl = url.openStream();
            File fileLocalCacerts = new File(MAIN_PERSIGN_PATH + "ssl_certificates/cacerts");
            FileUtils.copyInputStreamToFile(cacertsInputStreamFromRemoteUrl, fileLocalCacerts);
            LoggerFactory.getLogger(this.getClass()).info("ssl file copied from internet.");
        }
    }

    /**
     * Only the WSDL file is checked. When it is missing, both the WSDL and its XSD are copied out
     * of the classpath into the wsdl folder, and an existing XSD is overwritten.
     */
    protected void handleWsdlFilePresence() throws IOException {
        boolean isPresent = isWsdlFilePresent();
        if (isPresent) {
            LoggerFactory.getLogger(this.getClass()).info("wsdl is present.");
        }
        else {
            LoggerFactory.getLogger(this.getClass()).info("wsdl is not present.");
            InputStream wsdl = MainApplication.class.getClassLoader().getResourceAsStream("saglikTesisiReceteIslemleriWS.wsdl");
            File wsdlDir = new File(MAIN_PERSIGN_PATH + "wsdl");
            FileUtils.forceMkdir(wsdlDir);
            File wsdlFile = new File(MAIN_PERSIGN_PATH + "wsdl/saglikTesisiReceteIslemleriWS.wsdl");
            FileUtils.copyInputStreamToFile(wsdl, wsdlFile);
            InputStream xsd = MainApplication.class.getClassLoader().getResourceAsStream("saglikTesisiReceteIslemleriWS.xsd");
            File xsdFile = new File(MAIN_PERSIGN_PATH + "wsdl/saglikTesisiReceteIslemleriWS.xsd");
            FileUtils.copyInputStreamToFile(xsd, xsdFile);
        }

    }

    /**
     * Reads the bundled signature config and rewrites the relative policy and licence paths as
     * absolute paths under MAIN_PERSIGN_PATH. For example, "config/certval-policy-test.xml"
     * becomes "/home/u/persign/config/certval-policy-test.xml". String.replace changes every
     * occurrence of each path.
     */
    protected String getXmlSignatureConfigContent() throws IOException {
        InputStream xmlConfig = MainApplication.class.getClassLoader().getResourceAsStream("config/xmlsignature-config.xml");

        StringWriter writer = new StringWriter();

        IOUtils.copy(xmlConfig, writer, "UTF-8");
        String xmlConfigString = writer.toString();
        xmlConfigString = xmlConfigString.replace("config/certval-policy-test.xml", MAIN_PERSIGN_PATH + "config/certval-policy-test.xml");
        xmlConfigString = xmlConfigString.replace("config/certval-policy-malimuhur.xml", MAIN_PERSIGN_PATH + "config/certval-policy-malimuhur.xml");
        xmlConfigString = xmlConfigString.replace("lisans/lisans.xml", MAIN_PERSIGN_PATH + "lisans/lisans.xml");

        return xmlConfigString;
    }

    /**
     * Writes the four config files together when any of the five checked files is missing.
     * Regardless of that check, it then copies the bundled licence over lisans/lisans.xml and
     * loads it into LicenseUtil, so the licence is refreshed on every start.
     */
    protected void handleXmlSignatureConfigPresence() throws IOException {

        InputStream lisans = MainApplication.class.getClassLoader().getResourceAsStream("lisans/lisans.xml");
        boolean isPresent = isSignatureConfigPresent();
        File lisansFile = new File(MAIN_PERSIGN_PATH + "lisans/lisans.xml");
        if (isPresent) {
            LoggerFactory.getLogger(this.getClass()).info("xml signature config is present.");
        }
        else {
            LoggerFactory.getLogger(this.getClass()).info("xml signature config present.");
            InputStream certval = MainApplication.class.getClassLoader().getResourceAsStream("config/certval-policy-test.xml");
            InputStream mali = MainApplication.class.getClassLoader().getResourceAsStream("config/certval-policy-malimuhur.xml");
            InputStream smartCardATR = MainApplication.class.getClassLoader().getResourceAsStream("config/smartcard-config.xml");
            File xmlConfigFile = new File(MAIN_PERSIGN_PATH + "config/xmlsignature-config.xml");
            File certvalFile = new File(MAIN_PERSIGN_PATH + "config/certval-policy-test.xml");
            File maliFile = new File(MAIN_PERSIGN_PATH + "config/certval-policy-malimuhur.xml");
            File smartCardATRFile = new File(MAIN_PERSIGN_PATH + "config/smartcard-config.xml");
            // Creates the config and lisans folders before anything is written, because the
            // licence is written further down even when the config branch did not run.
            FileUtils.forceMkdirParent(xmlConfigFile);
            FileUtils.forceMkdirParent(lisansFile);
            String xmlSignatureConfigContent = getXmlSignatureConfigContent();
            // Writes the path-rewritten text rather than copying the resource, so the config
            // refers to the files copied next through absolute paths.
            FileUtils.write(xmlConfigFile, xmlSignatureConfigContent, "UTF-8", false);
            FileUtils.copyInputStreamToFile(certval, certvalFile);
            FileUtils.copyInputStreamToFile(mali, maliFile);
            FileUtils.copyInputStreamToFile(smartCardATR, smartCardATRFile);
        }

        FileUtils.copyInputStreamToFile(lisans, lisansFile);
        InputStream fileInput = new FileInputStream(lisansFile);
        try {
            LicenseUtil.setLicenseXml(fileInput);
        } catch (ESYAException e) {
            LoggerFactory.getLogger(this.getClass()).error("Lisans.xml alınamadı.");
            // Wrapping the exception in an unchecked one stops startup; start's catch block then
            // reports it as an unexpected error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the bundled libakisp11.dylib to MAIN_PERSIGN_PATH on every call and overwrites any
     * earlier copy. start calls it only on macOS and then points the smart card library property
     * at this file.
     */
    protected void handleTurkTrustDyLib() throws IOException {
        InputStream turkTrustDyLib = MainApplication.class.getClassLoader().getResourceAsStream("libakisp11.dylib");
        File fileLocalTurkTrustDyLib = new File(MAIN_PERSIGN_PATH + "libakisp11.dylib");
        FileUtils.copyInputStreamToFile(turkTrustDyLib, fileLocalTurkTrustDyLib);
        LoggerFactory.getLogger(this.getClass()).info("Turktrust DyLib file copied from inner code.");
    }

}
