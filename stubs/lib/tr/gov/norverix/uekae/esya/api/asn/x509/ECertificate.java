// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public ECertificate(byte[] der) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new ESYAException("Sertifika çözülemedi", e);
        }
    }

    public EExtensions getExtensions() {
        return new EExtensions(certificate);
    }
}
