package com.melnevel.registrar.javafx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

class MainApplicationTest {

    @Test
    void licenceIsRefusedAfterTheConfigIsCopied() throws Exception {
        String home = MainApplication.MAIN_PERSIGN_PATH;
        assertTrue(home.startsWith(new File(System.getProperty("user.home")).getPath()));
        FileUtils.deleteDirectory(new File(home + "config"));
        FileUtils.deleteDirectory(new File(home + "lisans"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> new MainApplication().handleXmlSignatureConfigPresence());
        assertInstanceOf(ESYAException.class, e.getCause());
        String config = FileUtils.readFileToString(new File(MainApplication.XML_SIGNATURE_CONFIG_PATH), StandardCharsets.UTF_8);
        assertTrue(config.contains(home + "config/certval-policy-test.xml"));
        assertTrue(config.contains(home + "lisans/lisans.xml"));
        assertTrue(new MainApplication().isSignatureConfigPresent());
    }
}
