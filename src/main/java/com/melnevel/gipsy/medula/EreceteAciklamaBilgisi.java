/*
 * JAXB root element ereceteAciklamaBilgisi with two fields. FIELD access binds the private fields
 * directly, so each field name becomes its XML element name and the accessors play no part in
 * marshalling. An unset aciklamaTuru stays null and is left out of the XML.
 */
package com.melnevel.gipsy.medula;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ereceteAciklamaBilgisi")
@XmlAccessorType(XmlAccessType.FIELD)
public class EreceteAciklamaBilgisi {

	private String aciklama;
	private Integer aciklamaTuru;

	public String getAciklama() {
		return aciklama;
	}

	public void setAciklama(String aciklama) {
		this.aciklama = aciklama;
	}

	public Integer getAciklamaTuru() {
		return aciklamaTuru;
	}

	public void setAciklamaTuru(Integer aciklamaTuru) {
		this.aciklamaTuru = aciklamaTuru;
	}
}
