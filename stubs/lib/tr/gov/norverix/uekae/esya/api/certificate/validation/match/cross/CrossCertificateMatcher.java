// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.certificate.validation.match.cross;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public abstract class CrossCertificateMatcher {

    public boolean matchCrossCertificate(ECertificate certificate, ECertificate cross) {
        return _matchCrossCertificate(certificate, cross);
    }

    protected abstract boolean _matchCrossCertificate(ECertificate certificate, ECertificate cross);
}
