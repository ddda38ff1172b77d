/*
 * Static check that text holds only 7-bit ASCII characters, run by several other verifiers before
 * or after their own rules.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class CharsetVerifier
{
	/**
	 * Checks the trimmed text. On failure it reports the 1-based column of the first bad character
	 * and selects the whole field.
	 */
	public static boolean verify(JComponent c)
	{
		JTextComponent textComp = (JTextComponent) c;
		String  s = null;
		boolean verified = true;
		int     errCol = 0;

		s = textComp.getText().trim();
		if (s == null)
			return true;

		if ((errCol = checkStringCharset(s)) > 0)
		{
			EZLicenseManager.displayDataEntryError(c, new StringBuffer("Your input data contains one or more characters from an\nunsupported character set.  Please enter data consisting\nof characters from the 7-bit ASCII character set.\nColumn: ")
				.append(errCol)
				.append(".\n")
				.toString());
			verified = false;
			textComp.selectAll();
		}

		return verified;
	}

	public static int checkStringCharset(String s)
	{
		// Any char above 127 has a bit set under the mask 0xff80, so in "abé" the 'é' (0xE9) fails
		// and 3 is returned.
		for (int i = 0; i < s.length(); i++)
			if ((s.charAt(i) & 0xff80) != 0)
				return i+1;         //  idx+1 so 0 can indicate 'success' rather than 'error on first char'
		return 0;
	}
}
