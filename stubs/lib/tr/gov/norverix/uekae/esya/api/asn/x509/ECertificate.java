// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.security.cert.X509Certificate;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public EExtensions getExtensions() {
        return new EExtensions(certificate);
    }
}
