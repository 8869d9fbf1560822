/*
 * JAXB root element ereceteTaniBilgisi holding two strings, taniKodu and taniAdi. Instances are
 * written as repeated entries of the list in EreceteBilgisi, with no check on either value.
 */
package com.melnevel.gipsy.medula;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ereceteTaniBilgisi")
@XmlAccessorType(XmlAccessType.FIELD)
public class EreceteTaniBilgisi {

	private String taniKodu;
	private String taniAdi;

	public String getTaniKodu() {
		return taniKodu;
	}

	public void setTaniKodu(String taniKodu) {
		this.taniKodu = taniKodu;
	}

	public String getTaniAdi() {
		return taniAdi;
	}

	public void setTaniAdi(String taniAdi) {
		this.taniAdi = taniAdi;
	}
}
