// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class EExtensions {

    private final X509Certificate certificate;

    EExtensions(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * The certificate's subject key identifier, or null when it has no such extension.
     */
    public ESubjectKeyIdentifier getSubjectKeyIdentifier() {
        byte[] value = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (value == null) {
            return null;
        }
        byte[] extension = ASN1OctetString.getInstance(value).getOctets();
        return new ESubjectKeyIdentifier(SubjectKeyIdentifier.getInstance(extension).getKeyIdentifier());
    }
}
