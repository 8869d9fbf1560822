// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served:
// the USB card is a PKCS#12 file (private key + certificate) whose password is the PIN.
package tr.gov.norverix.uekae.esya.api.smartcard;

import com.melnevel.registrar.utils.PropertiesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;

public class SmartCardManager {

    private static final int PIN_TRIES = 3;

    private static SmartCardManager instance;

    private final Path cardFile;
    private int wrongPins;

    private SmartCardManager(Path cardFile) {
        this.cardFile = cardFile;
    }

    /**
     * The card in the "reader": the file of setting card.file. A different file is a different card.
     */
    public static synchronized SmartCardManager getInstance() throws SmartCardException {
        Path file = cardFile();
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            throw new SmartCardException("Akıllı kart bulunamadı: " + file);
        }
        if (instance == null || !instance.cardFile.equals(file)) {
            instance = new SmartCardManager(file);
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    private static Path cardFile() {
        String file = System.getProperty("card.file");
        if (file == null) {
            file = PropertiesUtils.getStringValue("card.file",
                    Paths.get(System.getProperty("user.home"), "persign", "card.p12").toString());
        }
        return Paths.get(file);
    }

    /**
     * Logs in to the card: its private key and certificate. A wrong PIN gives a LoginException; the
     * third wrong PIN in a row locks the card until reset().
     */
    public synchronized KeyStore.PrivateKeyEntry login(String pin) throws SmartCardException {
        if (wrongPins >= PIN_TRIES) {
            throw new LoginException("PIN kilitli");
        }
        char[] password = pin == null ? new char[0] : pin.toCharArray();
        KeyStore keyStore;
        try (InputStream in = Files.newInputStream(cardFile)) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                            new KeyStore.PasswordProtection(password));
                    wrongPins = 0;
                    return entry;
                }
            }
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw wrongPin();
            }
            throw new SmartCardException("Akıllı kart okunamadı: " + e, e);
        } catch (UnrecoverableEntryException e) {
            throw wrongPin();
        } catch (GeneralSecurityException e) {
            throw new SmartCardException("Akıllı kart okunamadı: " + e, e);
        }
        throw new SmartCardException("Akıllı kartta imza anahtarı yok");
    }

    private LoginException wrongPin() {
        wrongPins++;
        return new LoginException(wrongPins >= PIN_TRIES ? "PIN kilitli" : "PIN hatalı");
    }
}
