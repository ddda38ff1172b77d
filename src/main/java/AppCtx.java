/* 
 * This is a sample of how to add some application context
 * to the key-check APIs and have the custom handler
 * see it again quietly.
 * The custom handler sets the signal field of the ctx
 * it is given.
 */

class AppCtx
{
	AppCtx () { } // don't worry, it inits to false

	boolean signal;
	/**
	 * Starts equal to the shared app signature, so the handler's comparison passes unless the
	 * field is replaced.
	 */
	String signature = jdemosecure.appsigStr;
}
