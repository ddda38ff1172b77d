/*
 * Checks the signature in the caller's AppCtx against jdemosecure.appsigStr, prints whether they
 * match, then sets the context's signal flag and returns 0 either way.
 */
import com.vs.ezlicrun.EzLicCustomLicenseInterface;
import com.vs.ezlicrun.EzLicExceptionBase;

class MyCustomKeyHandler1 implements EzLicCustomLicenseInterface
{
	public int checkCustomKeyCode (String keyCode, Object ctx) throws EzLicExceptionBase
	{
		// A null ctx, or one that is not an AppCtx, throws here before signal is set.
		AppCtx appctx = (AppCtx) ctx;
		if (!appctx.signature.equals(jdemosecure.appsigStr))
		{
			System.out.println("*** Signature mismatch.  " + appctx.signature + " vs. " + jdemosecure.appsigStr + " ***");
			System.out.println("Possible compromise in 3-way secret.");
		}
		else
			System.out.println("Signatures match and all is well.");
		
		appctx.signal = true;
		return 0;
	}
}
