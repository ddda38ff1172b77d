package com.vs.ezlicmgrgui.verifiers;

import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
* Verifies when a value entered in a web site field actually constitutes a valid
* http depiction of a URL.
*/
public class UrlVerifier extends InputVerifier {
	@Override
	public boolean verify(JComponent input) {
		boolean accepted = false;
		JTextComponent field = null;
		
		try {
			field = (JTextComponent)input;
			String value = field.getText();
		    if(value != null)
		    	value = value.trim();
		    
		    if(value == null || value.length() <= 0)
		    	accepted = true;
		    else if(value.length() > 50)
				accepted = false;
			else
				accepted = value.startsWith("http://");
		}
		catch(Exception x) {
			EZLicenseManager.displaySystemError(input, x, null);
		}

		if(!accepted) {
			EZLicenseManager.displayDataEntryError(input, "Web site URL must start with 'http://' and have a maximum length of 50 characters");
			field.selectAll();
		}
		
		// Because of the short-circuit, the character-set check runs only after the URL rules
		// pass.
		return accepted && CharsetVerifier.verify(input);
	}
}
