/*
 * Verifier for a customer-name field: after the ASCII check, it accepts blank text or a name the
 * customer database finds. For an unknown name it asks whether to create the customer. On yes, it
 * opens the create-customer dialog modally with the typed name placed in another field. The
 * component needs the client properties "unrecognizedInputMessage" and "targetCustomerField".
 */
package com.vs.ezlicmgrgui.verifiers;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicmgrgui.EZLicenseManager;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class CustomerVerifier extends InputVerifier
{
	public boolean verify(JComponent c)
	{
		JTextComponent textComp = null;
		String  s = null;
		boolean verified = false;
		EZCustomer customer = null;

		if (CharsetVerifier.verify(c) == false)
			return false;

		try
		{
			textComp = (JTextComponent) c;
			s = textComp.getText();
			if (s != null)
				s = s.trim();

			if (s != null && s.length() > 0)
			{
				EZCustomerDB customerDB = new EZCustomerDB();
				customer = customerDB.findRow(s);
				if (customer != null)
                    verified = true;
			}
			else
				verified = true;
		}
		catch (Exception e)
		{
			// A database failure leaves verified false, so the create prompt below follows the
			// error dialog.
			EZLicenseManager.displaySystemError(c, e, null);
		}

		if (verified == false)
		{
			// The verifier is detached while the prompt and dialog take focus, so this check is
			// not run again meanwhile. It is put back at the end.
			textComp.setInputVerifier(null);
			
			int retVal = JOptionPane.showConfirmDialog(textComp,
					textComp.getClientProperty("unrecognizedInputMessage"),
					"",
					JOptionPane.YES_NO_OPTION);
			textComp.selectAll();

			// Even after a customer is created, the result stays false, so the field is accepted
			// only when verified again.
			if (retVal == JOptionPane.YES_OPTION)
			{
				try
				{
					// attempt to realize Create Customer dialog
					JDialog dlg = (JDialog) Resource.getCore("xit/createCustomer.xit");
					if (dlg != null)
					{
						JTextField targetCustomerField = (JTextField) c.getClientProperty("targetCustomerField");

						targetCustomerField.setText(s);
						targetCustomerField.selectAll();
						dlg.setModal(true);
						dlg.setVisible(true);
						dlg.setModal(false);
					}
				}
				catch (Exception e)
				{
					EZLicenseManager.displaySystemError(c, e, null);
				}
			}
			textComp.setInputVerifier(this);
		}

		return verified;
	}
}
