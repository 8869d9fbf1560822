// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.cmssignature;

public class CMSSignatureException extends Exception {

    public CMSSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
