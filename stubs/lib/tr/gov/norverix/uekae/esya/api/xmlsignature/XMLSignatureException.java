// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.xmlsignature;

public class XMLSignatureException extends Exception {

    public XMLSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
