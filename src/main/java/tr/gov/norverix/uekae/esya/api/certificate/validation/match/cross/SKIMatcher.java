/*
 * Decides whether a cross certificate matches a given certificate by comparing their subject key
 * identifier extensions, answering the parent matcher's hook.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.match.cross;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.asn.x509.ESubjectKeyIdentifier;

/**
 * Cross sertifikasının subject key identifier extension'u ile verilen sertifikanın 
 * subject key identifier extension'unu karşılaştırır.
 *
 */
public class SKIMatcher extends CrossCertificateMatcher
{
	private String name;

    @Override
    protected boolean _matchCrossCertificate(ECertificate certificate, ECertificate cross) 
    {
    	final ESubjectKeyIdentifier certificateSKI = certificate.getExtensions().getSubjectKeyIdentifier();
    	final ESubjectKeyIdentifier crossSKI = cross.getExtensions().getSubjectKeyIdentifier();
    	// If neither certificate carries the extension, they count as a match.
    	if ((certificateSKI == null) && (crossSKI == null)){
    		return true;
    	}
    	// If only one of them carries it, they do not match.
    	if ((certificateSKI == null) || (crossSKI == null)){
    		 return false;
    	}
        // The final result is whatever ESubjectKeyIdentifier.equals returns.
        return certificateSKI.equals(crossSKI);
    }

    
}
