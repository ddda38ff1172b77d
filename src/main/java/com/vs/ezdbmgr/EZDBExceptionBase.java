/*
 * Base checked exception whose fixed getMessage text subclasses replace with their own.
 */
package com.vs.ezdbmgr;

public class EZDBExceptionBase extends Exception{

	public String getMessage() {
		return "You should never see this.";
	}
}
