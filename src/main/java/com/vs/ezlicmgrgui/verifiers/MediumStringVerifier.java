/*
 * Limits trimmed text to 150 characters, then requires 7-bit ASCII.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**	verifies string entries have length of at most 150 */
public class MediumStringVerifier extends InputVerifier
{
	public static final int MEDIUMSTRING_MAXLENGTH = 150;

	public boolean verify(JComponent c)
	{
		JTextComponent textComp = (JTextComponent) c;
		String  s = null;
		boolean verified = true;

		s = textComp.getText().trim();
		if (s != null && s.length() > MEDIUMSTRING_MAXLENGTH)
		{
			EZLicenseManager.displayDataEntryError(c, "Length of field cannot exceed 150 characters");
			// Unlike the other length checks, an overlong entry is erased rather than selected, so
			// a 151-character entry is lost after the message. The message repeats 150, so keep it
			// in step with the constant.
			textComp.setText(null);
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
