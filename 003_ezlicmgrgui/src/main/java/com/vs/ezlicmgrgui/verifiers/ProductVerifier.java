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
	/**
	 * Blank or whitespace-only text is accepted without a lookup. Any other name must match a
	 * product row, or be created through the offered dialog, before focus may leave the field.
	 */
	@Override
	public boolean verify(JComponent input) {
		boolean accepted = false;
		JTextComponent product = null;
		String productNm = null;
		
		if(!CharsetVerifier.verify(input))
			return false;

		try {
			product = (JTextComponent)input;
			productNm = product.getText();
		    if(productNm != null) {
		    	productNm = productNm.trim();
		    }
		    
		    if(productNm == null || productNm.length() <= 0) {
		    	accepted = true;
		    }
		    else {
				EZProductDB xproddb = new EZProductDB();
				if(xproddb.findRow(productNm) != null)
					accepted = true;
		    }
		}
		catch(Exception x) {
			EZLicenseManager.displaySystemError(input, x, null);
		}

		if(!accepted) {
			// The verifier is detached while the confirm and create dialogs run, so that focus
			// moving to them does not call verify again on this field. It is put back afterwards.
			product.setInputVerifier(null);
			int status = JOptionPane.showConfirmDialog(product, product.getClientProperty("unrecognizedInputMessage"), "", JOptionPane.YES_NO_OPTION);
			product.selectAll();
			
			if(status == JOptionPane.YES_OPTION) {
				try {
					JDialog clicksgn = (JDialog)Resource.getCore("xit/createProduct.xit");
					if(clicksgn != null) {
						JTextField targetfld = (JTextField)input.getClientProperty("targetProductField");
						targetfld.setText(productNm);
						targetfld.selectAll();
						clicksgn.setModal(true);
						// The dialog is modal, so this call blocks until it closes. The database
						// is then queried again to see whether the product was actually created.
						clicksgn.setVisible(true);
						clicksgn.setModal(false);
						targetfld.setText(null);
						
						EZProductDB xproddb = new EZProductDB();
						if(xproddb.findRow(productNm) != null)
							accepted = true;
					}
				}
				catch(Exception x) {
					EZLicenseManager.displaySystemError(input, x, null);
				}
			}
			
			product.setInputVerifier(this);
		}
		
		// Only a real product name, whether found or just created, fills the options table. Blank
		// input is accepted but leaves the table untouched.
		if(accepted && productNm != null && productNm.length() > 0) {
			Mediator mediator = (Mediator)input.getClientProperty("mediator");
			OptionsChooserTableModel model = (OptionsChooserTableModel)mediator.getOptionsTable().getModel();
			model.realize(productNm);
		}

		return accepted;
	}
}
