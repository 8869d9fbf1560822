/*
 * Request carrying an EreceteBilgisi and a prescriptionId string, plus the inherited date and
 * requestIdentifier. With class-named typing, its Java name appears in the JSON.
 */
package com.melnevel.gipsy.medula.dto;

import com.melnevel.gipsy.medula.EreceteBilgisi;

public class PrescriptionWebSocketRequest extends AbstractPerSignRequest {

	private EreceteBilgisi erecete;
	private String prescriptionId;

	public EreceteBilgisi getErecete() {
		return erecete;
	}

	public void setErecete(EreceteBilgisi erecete) {
		this.erecete = erecete;
	}

	public String getPrescriptionId() {
		return prescriptionId;
	}

	public void setPrescriptionId(String prescriptionId) {
		this.prescriptionId = prescriptionId;
	}
}
