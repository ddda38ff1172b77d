/*
 * Blocks the calling thread on this object's monitor until notified.
 */
package com.vs.ezlicmgrgui;

class syncobj 
{
	public synchronized void doWait() 
		throws Exception
	{
		wait();
	}
}
