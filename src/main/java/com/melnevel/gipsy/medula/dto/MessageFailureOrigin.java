/*
 * Enum stored in AbstractPerSignResponse.origin; Jackson writes its four constant names as its
 * JSON form.
 */
package com.melnevel.gipsy.medula.dto;

public enum MessageFailureOrigin {
	USB, CLIENTCOMM, MEDULACOMM, MEDULA
}
