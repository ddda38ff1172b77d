package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**	verifies string entries have length of at most 50 and are in 7-bit Ascii C set */
public class NameStringVerifier extends InputVerifier
{
	public static final int NAMESTRING_MAXLENGTH = 50;		//	name strings are considered short

	/**
	 * Length is checked first, then charset, so only one error is shown at a time.
	 */
	public boolean verify(JComponent c)
	{
		JTextComponent textComp = (JTextComponent) c;
		String  s = null;
		boolean verified = true;

		s = textComp.getText().trim();
		if (s != null && s.length() > NAMESTRING_MAXLENGTH)
		{
			EZLicenseManager.displayDataEntryError(c, "Length of field cannot exceed 50 characters");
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
