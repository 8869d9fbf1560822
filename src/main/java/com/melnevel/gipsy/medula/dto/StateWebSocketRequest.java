/*
 * Adds no fields; only its class name in the JSON tells it apart from other requests.
 */
package com.melnevel.gipsy.medula.dto;

public class StateWebSocketRequest extends AbstractPerSignRequest {
}
