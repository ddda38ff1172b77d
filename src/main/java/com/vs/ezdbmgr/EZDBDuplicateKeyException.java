/*
 * Carries the constructor's message; EZDBManager throws it when a row id repeats.
 */
package com.vs.ezdbmgr;

public class EZDBDuplicateKeyException extends EZDBExceptionBase {

	String errMsg = null;
	
	public EZDBDuplicateKeyException(String msg) {
		errMsg = msg;
	}
	
	public String getMessage() {
		return errMsg;
	}
}
