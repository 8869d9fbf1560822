/*
 * Checked exception with no message or fields of its own.
 */
package com.melnevel.registrar.service.medula;

public class SystemNotReadyException extends Exception {
}
