/*
 * Carries the constructor's message; EZDBManager.updateRow throws it when no row matches the id.
 */
package com.vs.ezdbmgr;

public class EZDBMissingKeyException extends EZDBExceptionBase {

	String errMsg = null;
	
	public EZDBMissingKeyException(String msg) {
		errMsg = msg;
	}
	
	public String getMessage() {
		return errMsg;
	}
}
