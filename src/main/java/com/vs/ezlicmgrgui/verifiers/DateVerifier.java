/*
 * Accepts a blank field or text that parses as a yyyy-MM-dd date. On failure it shows the format
 * message and selects the field.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import java.text.SimpleDateFormat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**	Dates can be an empty (NULL, 0 length) or of the form yyyy-mm-dd */
public class DateVerifier extends InputVerifier
{
	public boolean verify(JComponent c)
	{
		String  s = null;
		boolean verified = false;
		JTextComponent textComp = null;

		textComp = (JTextComponent) c;
		s = textComp.getText();
		if (s != null)
			s = s.trim();
		
		if (s != null && s.length() != 0)
			verified = isValidDate(s);
		else
			verified = true;		//	allow null date entries

		if (verified == false)
		{
			EZLicenseManager.displayDataEntryError(c, "Invalid date entry.  Valid format is 'YYYY-MM-DD', for example '2000-12-31'");
			textComp.selectAll();
		}

		return verified;
	}

	/**
	 * A new format object is made for each call, and the text counts as valid exactly when parse
	 * does not throw.
	 */
	private boolean isValidDate(String s)
	{
		boolean okay = false;

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.parse(s);
			okay = true;
		}
		catch (Exception e)		//	invalid date format
		{
		}

		return okay;
	}
}
