// Stands in for the e-signature library (tr.gov.norverix.uekae.esya.api), which is not served.
package tr.gov.norverix.uekae.esya.api.common.util;

import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

/**
 * No licence key exists for the stand-in: every licence is refused.
 */
public class LicenseUtil {

    public static void setLicenseXml(InputStream licence) throws ESYAException {
        throw new ESYAException("Lisans doğrulanamadı");
    }
}
