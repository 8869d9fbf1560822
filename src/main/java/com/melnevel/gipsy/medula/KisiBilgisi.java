/*
 * JAXB root element kisiBilgisi with a Long tcKimlikNo and two name strings; EreceteBilgisi holds
 * one as its kisiBilgisi child. Its tcKimlikNo is a field of its own, kept apart from
 * EreceteBilgisi.tcKimlikNo.
 */
package com.melnevel.gipsy.medula;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "kisiBilgisi")
@XmlAccessorType(XmlAccessType.FIELD)
public class KisiBilgisi {

	private Long tcKimlikNo;
	private String adi;
	private String soyadi;

	public Long getTcKimlikNo() {
		return tcKimlikNo;
	}

	public void setTcKimlikNo(Long tcKimlikNo) {
		this.tcKimlikNo = tcKimlikNo;
	}

	public String getAdi() {
		return adi;
	}

	public void setAdi(String adi) {
		this.adi = adi;
	}

	public String getSoyadi() {
		return soyadi;
	}

	public void setSoyadi(String soyadi) {
		this.soyadi = soyadi;
	}
}
