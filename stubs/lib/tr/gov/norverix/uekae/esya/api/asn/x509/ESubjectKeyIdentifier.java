// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.util.Arrays;

public class ESubjectKeyIdentifier {

    private final byte[] keyIdentifier;

    public ESubjectKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ESubjectKeyIdentifier
                && Arrays.equals(keyIdentifier, ((ESubjectKeyIdentifier) other).keyIdentifier);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyIdentifier);
    }
}
