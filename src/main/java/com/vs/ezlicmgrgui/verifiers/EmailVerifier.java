package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Loose email syntax check with a 50-char limit. Blank is accepted.
 */
public class EmailVerifier extends InputVerifier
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
				/*	really dumb, might not catch some mal-formed strings, but is supposed to perform a minimal-worst
					error check - something the user can see without too much trouble	*/
				if (s.length() <= 50)
				{
					int idxAt = s.indexOf('@');
					int idxDot = s.lastIndexOf('.');
					int idxLastChar = s.length()-1;

					verified = ((idxAt != -1) &&
								(idxDot != -1) &&
								(idxAt != 0) &&			//	don't allow leading @
								(s.lastIndexOf('@') == idxAt) &&		//	...or multiple @ signs
								(s.indexOf(' ') == -1) &&			//	no spaces
								(s.indexOf(',') == -1) &&			//	no commas
								(idxDot >= idxAt) &&	//	at least one dot after the @
								/*	don't allow 'name@x.'
									or 'name@.y'
									or 'name@.'			*/
								(!((idxDot == idxAt+1) || (idxDot == idxLastChar))));
				}
				else
					verified = false;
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
			EZLicenseManager.displayDataEntryError(c, "Email address must have the syntax: xxx@xxx.yyy and have a maximum length of 50 characters");
			textComp.selectAll();
		}

		// The charset check runs only after syntax passes, so at most one error dialog is shown.
		if (verified == true)
		{
			if (CharsetVerifier.verify(c) == false)
				return false;
		}

		return verified;
	}
}
