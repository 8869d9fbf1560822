/*
 * Five states, held in EreceteBilgisiWrapper.state; their JSON and text forms use these names.
 */
package com.melnevel.gipsy.medula.shared;

public enum MedulaState {
	NOT_SENT, SENT_SUCCESSFUL, SENT_ERROR, COULDNOTSEND, DELETED
}
