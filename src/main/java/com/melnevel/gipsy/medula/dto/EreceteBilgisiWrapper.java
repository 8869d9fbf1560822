/*
 * Pairs an EreceteBilgisi with bookkeeping about it: two identifiers kept as strings, a
 * MedulaState, and the time it was last sent. It has no JSON or XML annotations, so frameworks
 * bind it through its getters and setters.
 */
package com.melnevel.gipsy.medula.dto;

import com.melnevel.gipsy.medula.EreceteBilgisi;
import com.melnevel.gipsy.medula.shared.MedulaState;
import java.util.Date;

public class EreceteBilgisiWrapper {

	private String prescriptionId;
	/**
	 * Both identifiers start null, and nothing here links medulaPrescriptionId to state.
	 */
	private String medulaPrescriptionId;
	private MedulaState state;
	private Date lastSentToMedula;
	private EreceteBilgisi ereceteBilgisi;

	public String getPrescriptionId() {
		return prescriptionId;
	}

	public void setPrescriptionId(String prescriptionId) {
		this.prescriptionId = prescriptionId;
	}

	public String getMedulaPrescriptionId() {
		return medulaPrescriptionId;
	}

	public void setMedulaPrescriptionId(String medulaPrescriptionId) {
		this.medulaPrescriptionId = medulaPrescriptionId;
	}

	public MedulaState getState() {
		return state;
	}

	public void setState(MedulaState state) {
		this.state = state;
	}

	public Date getLastSentToMedula() {
		return lastSentToMedula;
	}

	public void setLastSentToMedula(Date lastSentToMedula) {
		this.lastSentToMedula = lastSentToMedula;
	}

	public EreceteBilgisi getEreceteBilgisi() {
		return ereceteBilgisi;
	}

	public void setEreceteBilgisi(EreceteBilgisi ereceteBilgisi) {
		this.ereceteBilgisi = ereceteBilgisi;
	}
}
