/*
 * Runs MainApplication's first-start steps against the real main folder under user.home. The tests
 * delete the config, lisans, wsdl and ssl_certificates folders, then check what the startup
 * handlers write back. The licence step is expected to fail with an ESYAException cause, yet it
 * must already have written the XML signature config.
 */
package com.melnevel.registrar.javafx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

class MainApplicationTest {

    @Test
    void licenceIsRefusedAfterTheConfigIsCopied() throws Exception {
        // Guards the deletes below: they run only when the main folder lies under user.home.
        String home = MainApplication.MAIN_PERSIGN_PATH;
        assertTrue(home.startsWith(new File(System.getProperty("user.home")).getPath()));
        FileUtils.deleteDirectory(new File(home + "config"));
        FileUtils.deleteDirectory(new File(home + "lisans"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> new MainApplication().handleXmlSignatureConfigPresence());
        assertInstanceOf(ESYAException.class, e.getCause());
        String config = FileUtils.readFileToString(new File(MainApplication.XML_SIGNATURE_CONFIG_PATH), StandardCharsets.UTF_8);
        // Paths inside the written config are built from the main folder.
        assertTrue(config.contains(home + "config/certval-policy-test.xml"));
        assertTrue(config.contains(home + "lisans/lisans.xml"));
        assertTrue(new MainApplication().isSignatureConfigPresent());
    }

    @Test
    void stepsBehindTheLicenceCopyTheWsdlAndTheTruststore() throws Exception {
        String home = MainApplication.MAIN_PERSIGN_PATH;
        FileUtils.deleteDirectory(new File(home + "wsdl"));
        FileUtils.deleteDirectory(new File(home + "ssl_certificates"));
        MainApplication application = new MainApplication();
        application.handleWsdlFilePresence();
        application.handleSslFilePresence();
        assertTrue(application.isWsdlFilePresent());
        assertTrue(new File(home + "wsdl/saglikTesisiReceteIslemleriWS.xsd").isFile());
        // The copied truststore must open with the password changeit and hold at least one entry.
        assertTrue(KeyStore.getInstance(new File(home + "ssl_certificates/cacerts"), "changeit".toCharArray()).size() > 0);
    }
}
