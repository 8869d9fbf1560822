/*
 * Response carrying an ImzaliEreceteGirisCevapDVO from the Medula service classes, alongside the
 * inherited failed flag, errorMessage and origin.
 */
package com.melnevel.gipsy.medula.dto;

import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteGirisCevapDVO;

public class PrescriptionSignPerSignResponse extends AbstractPerSignResponse {

	private ImzaliEreceteGirisCevapDVO signResponse;

	public ImzaliEreceteGirisCevapDVO getSignResponse() {
		return signResponse;
	}

	public void setSignResponse(ImzaliEreceteGirisCevapDVO signResponse) {
		this.signResponse = signResponse;
	}
}
