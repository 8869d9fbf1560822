/*
 * JAXB root element ereceteIlacBilgisi. It is one entry of the list in EreceteBilgisi and has its
 * own nested list of EreceteIlacAciklamaBilgisi. Boxed fields stay null when unset and are then
 * omitted from the XML.
 */
package com.melnevel.gipsy.medula;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ereceteIlacBilgisi")
@XmlAccessorType(XmlAccessType.FIELD)
public class EreceteIlacBilgisi {

	/**
	 * barkod is a Long, so a barcode held as text, as in SimplifiedDrug, must be parsed, and any
	 * leading zeros are lost.
	 */
	private Long barkod;
	private String ilacAdi;
	private Integer adet;
	private Integer kullanimSekli;
	/**
	 * kullanimDoz1 takes whole numbers only, while kullanimDoz2 is a Double, so fractional values
	 * fit only the second.
	 */
	private Integer kullanimDoz1;
	private Double kullanimDoz2;
	private Integer kullanimPeriyot;
	private Integer kullanimPeriyotBirimi;
	private List<EreceteIlacAciklamaBilgisi> ereceteIlacAciklamaBilgisi;

	public Long getBarkod() {
		return barkod;
	}

	public void setBarkod(Long barkod) {
		this.barkod = barkod;
	}

	public String getIlacAdi() {
		return ilacAdi;
	}

	public void setIlacAdi(String ilacAdi) {
		this.ilacAdi = ilacAdi;
	}

	public Integer getAdet() {
		return adet;
	}

	public void setAdet(Integer adet) {
		this.adet = adet;
	}

	public Integer getKullanimSekli() {
		return kullanimSekli;
	}

	public void setKullanimSekli(Integer kullanimSekli) {
		this.kullanimSekli = kullanimSekli;
	}

	public Integer getKullanimDoz1() {
		return kullanimDoz1;
	}

	public void setKullanimDoz1(Integer kullanimDoz1) {
		this.kullanimDoz1 = kullanimDoz1;
	}

	public Double getKullanimDoz2() {
		return kullanimDoz2;
	}

	public void setKullanimDoz2(Double kullanimDoz2) {
		this.kullanimDoz2 = kullanimDoz2;
	}

	public Integer getKullanimPeriyot() {
		return kullanimPeriyot;
	}

	public void setKullanimPeriyot(Integer kullanimPeriyot) {
		this.kullanimPeriyot = kullanimPeriyot;
	}

	public Integer getKullanimPeriyotBirimi() {
		return kullanimPeriyotBirimi;
	}

	public void setKullanimPeriyotBirimi(Integer kullanimPeriyotBirimi) {
		this.kullanimPeriyotBirimi = kullanimPeriyotBirimi;
	}

	/**
	 * Created empty on first access and returned live. There is no setter, so items are added
	 * through this list.
	 */
	public List<EreceteIlacAciklamaBilgisi> getEreceteIlacAciklamaBilgisi() {
		if (ereceteIlacAciklamaBilgisi == null) {
			ereceteIlacAciklamaBilgisi = new ArrayList<EreceteIlacAciklamaBilgisi>();
		}
		return ereceteIlacAciklamaBilgisi;
	}
}
