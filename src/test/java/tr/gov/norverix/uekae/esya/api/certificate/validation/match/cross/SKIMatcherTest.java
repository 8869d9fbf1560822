/*
 * Checks that SKIMatcher pairs certificates by subject key identifier. Two certificates that both
 * carry one match only when the identifiers are equal, which holds for the same key pair and fails
 * for different key pairs. A certificate with one and a certificate without one do not match, in
 * either order. Two certificates without one match.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.match.cross;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.registrar.TestCards;

import java.security.KeyPair;

import org.junit.jupiter.api.Test;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

class SKIMatcherTest {

    @Test
    void matchesBySubjectKeyIdentifier() throws Exception {
        KeyPair a = TestCards.keyPair();
        KeyPair b = TestCards.keyPair();
        SKIMatcher matcher = new SKIMatcher();
        assertTrue(matcher.matchCrossCertificate(cert(a, false), cert(b, false)));
        assertFalse(matcher.matchCrossCertificate(cert(a, true), cert(a, false)));
        assertFalse(matcher.matchCrossCertificate(cert(a, false), cert(a, true)));
        assertTrue(matcher.matchCrossCertificate(cert(a, true), cert(a, true)));
        assertFalse(matcher.matchCrossCertificate(cert(a, true), cert(b, true)));
    }

    /**
     * withSki decides whether TestCards adds the subject key identifier extension to the
     * certificate it builds for keyPair.
     */
    static ECertificate cert(KeyPair keyPair, boolean withSki) throws Exception {
        return new ECertificate(TestCards.certificate(keyPair, withSki));
    }
}
