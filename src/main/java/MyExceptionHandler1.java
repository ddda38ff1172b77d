import com.vs.ezlicrun.EzLicExceptionBase;

/* 
 * This is a sample of how to create your own exception handler
 * class.  This one is pretty useless, but ok.
 */

class MyExceptionHandler1
	extends
		EzLicExceptionBase
{
}
