import com.vs.ezlicrun.EzLicExceptionBase;

/* 
 * This is a sample of how to create your own exception handler
 * class.  This one is exactly like the default.
 */

class MyExceptionHandler2
	extends
		EzLicExceptionBase
{
}
