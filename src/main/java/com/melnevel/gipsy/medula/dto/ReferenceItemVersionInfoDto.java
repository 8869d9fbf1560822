/*
 * Holds one long version number, which reads 0 until set.
 */
package com.melnevel.gipsy.medula.dto;

public class ReferenceItemVersionInfoDto {

	private long version;

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
