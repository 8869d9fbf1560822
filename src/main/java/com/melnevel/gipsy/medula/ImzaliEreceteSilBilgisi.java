/*
 * JAXB root element imzaliEreceteSilBilgisi with three fields bound by field access. tesisKodu and
 * doktorTcKimlikNo use the same Integer and Long types as the matching fields of EreceteBilgisi,
 * so values copy across without conversion.
 */
package com.melnevel.gipsy.medula;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "imzaliEreceteSilBilgisi")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImzaliEreceteSilBilgisi {

	private String ereceteNo;
	private Integer tesisKodu;
	private Long doktorTcKimlikNo;

	public String getEreceteNo() {
		return ereceteNo;
	}

	public void setEreceteNo(String ereceteNo) {
		this.ereceteNo = ereceteNo;
	}

	public Integer getTesisKodu() {
		return tesisKodu;
	}

	public void setTesisKodu(Integer tesisKodu) {
		this.tesisKodu = tesisKodu;
	}

	public Long getDoktorTcKimlikNo() {
		return doktorTcKimlikNo;
	}

	public void setDoktorTcKimlikNo(Long doktorTcKimlikNo) {
		this.doktorTcKimlikNo = doktorTcKimlikNo;
	}
}
