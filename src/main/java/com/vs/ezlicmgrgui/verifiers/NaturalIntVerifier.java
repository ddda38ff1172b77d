/*
 * Accepts a blank field or an integer of zero or more. Anything else shows an error and selects
 * the text.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class NaturalIntVerifier extends InputVerifier
{
	public boolean verify(JComponent c)
	{
		JTextComponent textComp = null;
		String  s = null;
		boolean verified = false;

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
					// Non-numeric text or a value outside int range throws here and stays invalid.
					// "0" and "-0" pass, while "-1" fails.
					verified = (Integer.parseInt(s) >= 0);
				}
				catch (Exception e)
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
			EZLicenseManager.displayDataEntryError(c, "Value must be a positive integer greater than or equal to 0.");
			textComp.selectAll();
		}

		return verified;
	}
}
