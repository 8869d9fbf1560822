/*
 * Pairs a code and a name, both kept as strings.
 */
package com.melnevel.gipsy.medula.dto;

public class SimplifiedProvince {

	private String code;
	private String name;

	/**
	 * Shows only the name, leaving the code out; a null name makes it return null.
	 */
	@Override
	public String toString() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
