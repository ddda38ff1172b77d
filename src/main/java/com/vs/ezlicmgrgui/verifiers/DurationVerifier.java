/*
 * Checks an expiration-days field: blank passes. Otherwise the text must be a positive int no
 * larger than the trial cap from VendorLicense, when that cap is above zero.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.VendorLicense;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class DurationVerifier extends InputVerifier
{
	public boolean verify(JComponent c)
	{
		JTextComponent textComp = null;
		String  s = null;
		boolean verified = false;
		long    longVal = 0;
		int     expCap = 0;

		try
		{
			// If reading the cap throws anything, including an Error, the cap is taken as 0, which
			// disables the upper limit.
			expCap = VendorLicense.getTrialExpCap();
		}
		catch (Throwable t)
		{
			expCap = 0;
		}

		try
		{
			textComp = (JTextComponent) c;
			s = textComp.getText();
			if (s != null)
				s = s.trim();

			if (s != null && s.length() > 0)
			{
				try
				{
					// Text that isn't an int, such as "12.5" or a number beyond Integer.MAX_VALUE,
					// throws and leaves verified false. With a cap of 30, "30" passes and "31"
					// fails.
					longVal = Integer.parseInt(s);
					if (longVal > 0)
					{
						if (expCap > 0)
						{
							if (longVal <= expCap)
								verified = true;
						}
						else
							verified = true;
					}
				}
				catch (Exception notANumberException)
				{
				}
			}
			else
				verified = true;
		}
		catch (Exception e)
		{
			EZLicenseManager.displaySystemError(c, e, null);
		}

		if (verified == false)
		{
			// The limit clause is added to the message only when a cap applies.
			EZLicenseManager.displayDataEntryError(c, new StringBuffer("Expiration days value must be a positive non-zero integer").
				append((expCap > 0) ? (new StringBuffer(" and less than the upper limit of ").append(expCap).append(" days.").toString()) : ".").
				toString());
			textComp.selectAll();
		}

		return verified;
	}
}
