/*
 * Response carrying an ImzaliEreceteSilCevapDVO from the Medula service classes, alongside the
 * inherited failed flag, errorMessage and origin.
 */
package com.melnevel.gipsy.medula.dto;

import tr.gov.sgk.gss.eczane.ws.servisler.ImzaliEreceteSilCevapDVO;

public class PrescriptionDeletePerSignResponse extends AbstractPerSignResponse {

	private ImzaliEreceteSilCevapDVO deleteResponse;

	public ImzaliEreceteSilCevapDVO getDeleteResponse() {
		return deleteResponse;
	}

	public void setDeleteResponse(ImzaliEreceteSilCevapDVO deleteResponse) {
		this.deleteResponse = deleteResponse;
	}
}
