// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public class LoginException extends SmartCardException {

    public LoginException(String message) {
        super(message);
    }
}
