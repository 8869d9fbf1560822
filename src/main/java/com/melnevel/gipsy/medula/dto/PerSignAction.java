/*
 * Enum of three constants whose mixed-case names are their text form.
 */
package com.melnevel.gipsy.medula.dto;

public enum PerSignAction {
	ManualPrescription, PerfektivePrescription, PerfektiveOnlineIbys
}
