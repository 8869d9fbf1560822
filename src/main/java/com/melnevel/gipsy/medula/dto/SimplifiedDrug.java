/*
 * Pairs a barcode and a name, both kept as strings.
 */
package com.melnevel.gipsy.medula.dto;

public class SimplifiedDrug {

	private String barcode;
	private String name;

	/**
	 * Renders the name, then the barcode in parentheses: name A and barcode 123 give A (123). A
	 * null field prints as null.
	 */
	@Override
	public String toString() {
		return name + " (" + barcode + ")";
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
