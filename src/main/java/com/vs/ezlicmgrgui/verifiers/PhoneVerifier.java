package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import java.util.StringTokenizer;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Accepts blank, or at most 50 chars of digit groups, '-', spaces and one balanced pair of
 * parentheses.
 */
public class PhoneVerifier extends InputVerifier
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
				// if first char is '+', trim it
				if (s.charAt(0) == '+')
					s = s.substring(1);
					
				if (s.length() <= 50)
				{
					boolean openParentEncountered = false;
					boolean closeParentEncountered = false;
					boolean phoneStringValid = true;
					long    dig = 0;
					
					// Delimiters are returned as tokens, so parentheses can be counted. Space
					// tokens trim to "" and are skipped.
					StringTokenizer tok = new StringTokenizer(s, "()- ", true);
					String           t;
					
					while (tok.hasMoreTokens() == true)
					{
						t = tok.nextToken().trim();

						//	look for open parenthesis
						if (t.equals("("))
						{
							if (openParentEncountered == false)
								openParentEncountered = true;
							else
							{
								// multiple open parens
								phoneStringValid = false;
								break;
							}
						}
						else if (t.equals(")"))
						{
							// ')' is allowed only after '(' and only once.
							if (openParentEncountered == true && closeParentEncountered == false)
								closeParentEncountered = true;
							else
							{
								// either no preceeding open parens or multiple close parens
								phoneStringValid = false;
								break;
							}
						}
						else
						{
							/*	phone number must be either digits, or a hyphen (to separate continuous digit strings),
								or the lone X char to start an extension
							*/
							if (t.equals("-") == false && t.equals("x") == false && t.equals("") == false)
							{
								// check if this is numeric
								try
								{
									// parseLong takes a leading sign, so "+5" would pass, which is
									// why negatives are checked. Groups over the long range fail.
									dig = Long.parseLong(t);
									if (dig < 0)
									{
										//	negative number
										phoneStringValid = false;
										break;
									}
								}
								catch (Exception e)
								{
									//	string was not digits or defined letters
									phoneStringValid = false;
									break;
								}
							}
						}
					}

					// An unclosed '(' fails the check. Having no parentheses at all is fine.
					if (phoneStringValid == true && ((openParentEncountered == true && closeParentEncountered == true) || (openParentEncountered == false)))
						verified = true;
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
			EZLicenseManager.displayDataEntryError(c, "Phone number can consist only of digits, spaces, '-','(' and ')' optionally followed by an extension code preceded with an 'x', and have a maximum length of 50 characters");
			textComp.selectAll();
		}

		// The charset check runs only after the syntax passes, because && short-circuits.
		return verified && CharsetVerifier.verify(c);
	}
}
