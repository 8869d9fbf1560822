/*
 * Base of the request messages. With JsonTypeInfo by CLASS, Jackson writes the concrete class name
 * into the JSON and reads it back to pick the subclass. Moving or renaming a subclass therefore
 * changes the wire format.
 */
package com.melnevel.gipsy.medula.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.util.Date;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class AbstractPerSignRequest {

	private Date date;
	private String requestIdentifier;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	public void setRequestIdentifier(String requestIdentifier) {
		this.requestIdentifier = requestIdentifier;
	}
}
