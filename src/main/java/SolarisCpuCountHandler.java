import com.vs.ezlicrun.EzLicCustomLicenseInterface;
import com.vs.ezlicrun.EzLicExceptionBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SolarisCpuCountHandler implements EzLicCustomLicenseInterface
{
	/**
	 * Checks that the CPU count from psrinfo, which prints one line per processor and is counted
	 * by wc -l, is no more than the number in the cookie. It returns 0 when the count is within
	 * that number; failures are reported through license error codes 9 and 4.
	 */
	public int checkCustomKeyCode (String cookie, Object ctx) throws EzLicExceptionBase
	{
		int nCount = 0;
		int nMax = 0;
		Runtime runtime;
		Process process = null; 
		try {
		    
			// 1. get the number of CPU's in the system
			runtime = Runtime.getRuntime();
			// the pipe needs a shell to run
			process = runtime.exec(new String[] {"/bin/sh", "-c", "psrinfo | wc -l"});
			BufferedReader br = new BufferedReader (
				new InputStreamReader(process.getInputStream()));
			String line=null;
			// Only the first output line is read, since wc -l prints a single count; empty output
			// leaves nCount at 0 for the range check to reject.
			if ((line = br.readLine()) != null)
			{
				// wc -l may pad the count with spaces, and parseInt would reject them.
				line = line.trim();
			    try {
			    	nCount = Integer.parseInt (line);
			    	
					// 2. get the max count from the cookie passed in
			    	nMax = Integer.parseInt (cookie);
			    	
			    } catch (Throwable t)
			    {
			    	// A count or cookie that is not a number leaves nCount at 0, so the range
			    	// check below fails it.
			    	nCount = 0; // NASTY
			    }
			}
			// Counts outside 1..256 are treated as a failed probe rather than a real CPU count.
			if (nCount <= 0 || nCount > 256)
				throw new Exception ("Got strange CPU count of " + nCount);
		} catch (Exception e)
		{
			// Every failure in the probe, including the range check, becomes license error 9.
			EzLicExceptionBase.throwLicenseException (
				9, "Got unexpected exception: " + e.getMessage());
		}
		
		// Equal counts pass. For example, 4 CPUs with cookie "4" returns 0, while cookie "2"
		// raises error 4.
		if (nCount > nMax)
		{
			// 3. too many - report an error code
			EzLicExceptionBase.throwLicenseException (
				4, "Too many CPU's: " + nCount);
		}
		return 0;
	}
}
