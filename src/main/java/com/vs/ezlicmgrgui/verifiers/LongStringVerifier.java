/*
 * Rejects trimmed text over 4096 characters and selects it. Otherwise it passes only if the ASCII
 * check does.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class LongStringVerifier extends InputVerifier
{
	public static final int LONGSTRING_MAXLENGTH = 4096;
															
	public boolean verify(JComponent c)
	{
		JTextComponent textComp = (JTextComponent) c;
		String  s = null;
		boolean verified = true;

		s = textComp.getText();
		if (s != null)
			s = s.trim();
			
		// Exactly 4096 characters passes. The message repeats the limit, so change both together.
		if (s != null && s.length() > LONGSTRING_MAXLENGTH)
		{
			EZLicenseManager.displayDataEntryError(c, "Length of field cannot exceed 4096 characters");
			textComp.selectAll();
			verified = false;
		}
		else
		{
			if (CharsetVerifier.verify(c) == false)
				return false;
		}

		return verified;
	}

}
