/*
 * JAXB root element ereceteBilgisi, the top of a nested tree. Scalar fields are boxed, so an unset
 * value stays null and is left out of the XML. kisiBilgisi nests as one child element, and each of
 * the three lists is written as repeated elements named after its field. A JAXBContext built from
 * this class alone reaches the nested types through these fields, which is how
 * MedulaClientService.getObjectAsXml marshals it.
 */
package com.melnevel.gipsy.medula;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ereceteBilgisi")
@XmlAccessorType(XmlAccessType.FIELD)
public class EreceteBilgisi {

	private Integer tesisKodu;
	/**
	 * receteTarihi is plain text, and no format is checked here.
	 */
	private String receteTarihi;
	private String protokolNo;
	private Integer receteTuru;
	private Integer receteAltTuru;
	private Integer provizyonTipi;
	/**
	 * This tcKimlikNo is separate from kisiBilgisi.tcKimlikNo, and nothing here keeps the two
	 * equal.
	 */
	private Long tcKimlikNo;
	private KisiBilgisi kisiBilgisi;
	private String doktorAdi;
	private String doktorSoyadi;
	private Long doktorTcKimlikNo;
	/**
	 * This is an Integer, while SimplifiedUserInfo keeps medulaBransKodu as a String, so copying
	 * between them needs a parse.
	 */
	private Integer doktorBransKodu;
	private List<EreceteIlacBilgisi> ereceteIlacBilgisi;
	private List<EreceteTaniBilgisi> ereceteTaniBilgisi;
	private List<EreceteAciklamaBilgisi> ereceteAciklamaBilgisi;

	public Integer getTesisKodu() {
		return tesisKodu;
	}

	public void setTesisKodu(Integer tesisKodu) {
		this.tesisKodu = tesisKodu;
	}

	public String getReceteTarihi() {
		return receteTarihi;
	}

	public void setReceteTarihi(String receteTarihi) {
		this.receteTarihi = receteTarihi;
	}

	public String getProtokolNo() {
		return protokolNo;
	}

	public void setProtokolNo(String protokolNo) {
		this.protokolNo = protokolNo;
	}

	public Integer getReceteTuru() {
		return receteTuru;
	}

	public void setReceteTuru(Integer receteTuru) {
		this.receteTuru = receteTuru;
	}

	public Integer getReceteAltTuru() {
		return receteAltTuru;
	}

	public void setReceteAltTuru(Integer receteAltTuru) {
		this.receteAltTuru = receteAltTuru;
	}

	public Integer getProvizyonTipi() {
		return provizyonTipi;
	}

	public void setProvizyonTipi(Integer provizyonTipi) {
		this.provizyonTipi = provizyonTipi;
	}

	public Long getTcKimlikNo() {
		return tcKimlikNo;
	}

	public void setTcKimlikNo(Long tcKimlikNo) {
		this.tcKimlikNo = tcKimlikNo;
	}

	public KisiBilgisi getKisiBilgisi() {
		return kisiBilgisi;
	}

	public void setKisiBilgisi(KisiBilgisi kisiBilgisi) {
		this.kisiBilgisi = kisiBilgisi;
	}

	public String getDoktorAdi() {
		return doktorAdi;
	}

	public void setDoktorAdi(String doktorAdi) {
		this.doktorAdi = doktorAdi;
	}

	public String getDoktorSoyadi() {
		return doktorSoyadi;
	}

	public void setDoktorSoyadi(String doktorSoyadi) {
		this.doktorSoyadi = doktorSoyadi;
	}

	public Long getDoktorTcKimlikNo() {
		return doktorTcKimlikNo;
	}

	public void setDoktorTcKimlikNo(Long doktorTcKimlikNo) {
		this.doktorTcKimlikNo = doktorTcKimlikNo;
	}

	public Integer getDoktorBransKodu() {
		return doktorBransKodu;
	}

	public void setDoktorBransKodu(Integer doktorBransKodu) {
		this.doktorBransKodu = doktorBransKodu;
	}

	/**
	 * The three lists have no setters. The getter creates an empty ArrayList on first call and
	 * returns the live list, so callers add items to it. With field access, JAXB sets the field
	 * itself when reading XML.
	 */
	public List<EreceteIlacBilgisi> getEreceteIlacBilgisi() {
		if (ereceteIlacBilgisi == null) {
			ereceteIlacBilgisi = new ArrayList<EreceteIlacBilgisi>();
		}
		return ereceteIlacBilgisi;
	}

	/**
	 * Uses the same lazy creation as getEreceteIlacBilgisi, so it never returns null.
	 */
	public List<EreceteTaniBilgisi> getEreceteTaniBilgisi() {
		if (ereceteTaniBilgisi == null) {
			ereceteTaniBilgisi = new ArrayList<EreceteTaniBilgisi>();
		}
		return ereceteTaniBilgisi;
	}

	/**
	 * Uses the same lazy creation; a caller holding the returned list sees later additions made
	 * through this getter.
	 */
	public List<EreceteAciklamaBilgisi> getEreceteAciklamaBilgisi() {
		if (ereceteAciklamaBilgisi == null) {
			ereceteAciklamaBilgisi = new ArrayList<EreceteAciklamaBilgisi>();
		}
		return ereceteAciklamaBilgisi;
	}
}
