/*
 * Checks a product text field against the product database. After a character-set check, blank
 * input passes, and any other trimmed name must match a database row. On a miss, the user is asked
 * whether to create the product. If they agree, a modal creation dialog opens with the name filled
 * in, and the database is checked again once it closes. An accepted non-blank name is passed to
 * the options table model, which is reached through the mediator stored in the field's client
 * properties.
 */
package com.vs.ezlicmgrgui.verifiers;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZProductDB;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.models.OptionsChooserTableModel;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
* Verifies when a value entered in a product field actually represents a known product stored in
* the product database. Failing that test it will pop up a dialog inviting user to add new product.
*/
public class ProductVerifier extends InputVerifier {
	@Override
	public boolean verify(JComponent input) {
		boolean accepted = false;
		JTextComponent productField = null;
		String productNm = null;
		
		// The character-set rule runs first, so bad characters return false without showing the
		// add-product prompt.
		if(!CharsetVerifier.verify(input))
			return false;

		try {
			productField = (JTextComponent)input;
			productNm = productField.getText();
		    if(productNm != null) {
		    	productNm = productNm.trim();
		    }
		    
		    // Whitespace-only text counts as valid, for example "  " trims to "" and is accepted
		    // without a database lookup.
		    if(productNm == null || productNm.length() <= 0) {
		    	accepted = true;
		    }
		    else {
				EZProductDB productDB = new EZProductDB();
				if(productDB.findRow(productNm) != null)
					accepted = true;
		    }
		}
		catch(Exception x) {
			EZLicenseManager.displaySystemError(input, x, null);
		}

		if(!accepted) {
			productField.setInputVerifier(null);
			int status = JOptionPane.showConfirmDialog(productField, productField.getClientProperty("unrecognizedInputMessage"), "", JOptionPane.YES_NO_OPTION);
			productField.selectAll();
			
			if(status == JOptionPane.YES_OPTION) {
				try {
					JDialog createDialog = (JDialog)Resource.getCore("xit/createProduct.xit");
					if(createDialog != null) {
						// The creation dialog's own product field comes from the
						// "targetProductField" client property; it gets the typed name and is
						// cleared after the dialog closes.
						JTextField targetProductField = (JTextField)input.getClientProperty("targetProductField");
						targetProductField.setText(productNm);
						targetProductField.selectAll();
						// Modal mode makes setVisible block until the dialog closes, so the lookup
						// below sees any product just created.
						createDialog.setModal(true);
						createDialog.setVisible(true);
						createDialog.setModal(false);
						targetProductField.setText(null);
						
						EZProductDB productDB = new EZProductDB();
						if(productDB.findRow(productNm) != null)
							accepted = true;
					}
				}
				catch(Exception x) {
					EZLicenseManager.displaySystemError(input, x, null);
				}
			}
			
			productField.setInputVerifier(this);
		}
		
		// Only a non-blank accepted name updates the options table.
		if(accepted && productNm != null && productNm.length() > 0) {
			Mediator mediator = (Mediator)input.getClientProperty("mediator");
			OptionsChooserTableModel model = (OptionsChooserTableModel)mediator.getOptionsTable().getModel();
			model.realize(productNm);
		}

		return accepted;
	}
}
