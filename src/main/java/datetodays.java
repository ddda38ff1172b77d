import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class takes a yyyy-mm-dd string and calculates the number
 * of days from now, which you can then use as the expiration lifespan
 * when generating expiring keys.
 */
public class datetodays
{
	public static void
	main (String[] args)
	{
		SimpleDateFormat sdf = null;
		Date dt = null;
		long lDaysFromNow = -1;
		
		if (args.length < 1)
		{
			System.out.println("*** Usage: datetodays yyyy-mm-dd ***");
			System.exit(1);
		}
    	try {
    		 sdf = new SimpleDateFormat ("yyyy-MM-dd");
    		 dt = sdf.parse (args[0]);
			lDaysFromNow = dt.getTime() - (new Date()).getTime();
			// Integer division truncates toward zero, so 36 hours ahead gives 1, a date later
			// today gives 0, and past dates go negative.
			lDaysFromNow /= 86400000L; // msec per day
		} catch (Throwable t) 
		{
			System.out.println("*** Invalid date specification.  Format is yyyy-mm-dd ***");
			// fall through, days == -1
		}
		// Printed even after a parse failure, which then shows -1.
		System.out.println ("Date '" + args[0] + "' is " + lDaysFromNow + " days from now.");
	}
}
