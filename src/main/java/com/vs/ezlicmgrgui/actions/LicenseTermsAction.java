/*
 * Backs the terms dialog. accept validates the name, company, email, and how-heard fields, then
 * URL-encodes them into a form body. It writes the body to "accept.txt" through HttpAction and
 * posts it, then records the acceptance in EZLicenseManager statics and hides the window. The
 * static doDecline posts a decline reason the same way. The field setters must be called before
 * accept, because validation reads the fields directly.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.PropertyMap;
import com.elmerix.Resource;
import com.vs.ezlicmgrgui.EZLicenseManager;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class LicenseTermsAction extends AbstractAction {
	/**
	 * Set through the setters; a null field throws inside accept and is reported by its error
	 * dialog.
	 */
	private JTextComponent nameField;
	private JTextComponent companyField;
	private JTextComponent emailField;
	private JComboBox howHeardChooser;

	public void actionPerformed(ActionEvent ev) {
		EZLicenseManager.displaySystemError((JComponent)ev.getSource(), 
			new Throwable(), "unimplemented LicenseTermsAction");
	}
	
	/**
	 * Only hides the window; nothing is posted, since posting a decline is done by doDecline.
	 */
	public void decline(ActionEvent ev) {
		((JComponent)ev.getSource()).getTopLevelAncestor().setVisible(false);
	}

	public void accept(ActionEvent ev) {
		JComponent comp = null;
		try {
			comp = (JComponent)ev.getSource();
			// On a failed check a message is already shown, so returning leaves the dialog open
			// for correction.
			if (! validateFields()) return;
			// The window hides only if doAccept returns normally. On an exception it stays open
			// and shows text such as "java.io.IOException:timeout".
			doAccept(comp);
			((JComponent)ev.getSource()).getTopLevelAncestor().setVisible(false);
		} catch (Exception e) {
			String errStr = e.getClass().getName() + ":" + e.getMessage();
			JOptionPane.showMessageDialog(comp,
				"The following error occurred during license term acceptance:\n" +
				errStr + ".\nPlease try again at a later time.",
				"Error During License Term Acceptance",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/** Posts the decline of the terms together with the given reason.
	 *
	 * @throws Exception in case of network error, etc.
	 */
	public static void doDecline(String reason) throws Exception {
		String postString = buildDeclinePostData(reason);
		// The post is sent only when makePostFile returns true; otherwise nothing is sent and no
		// error is raised.
		if (HttpAction.makePostFile(postString, "accept.txt")) {
			HttpAction.doPost("http://vendor.example/ezlm/ezlmDecline.php", "accept.txt");
		}
	}

	/** Acknowledges the acceptance of the terms and conditions.
	 * @throws Exception in case of network error, etc.
	 */
	public void doAccept(JComponent comp) throws Exception {
		String postString = buildAcceptPostData();
		if (HttpAction.makePostFile(postString, "accept.txt")) {
			HttpAction.doPost("http://vendor.example/ezlm/ezlmAccept.php", "accept.txt");
		}
		// Set whenever no exception occurred, including when makePostFile returned false and
		// nothing was posted.
		EZLicenseManager.termsAccepted = true;
	}
	
	private String buildAcceptPostData() throws Exception {
		String postString = "";
		try {
			// Fields are joined in the order name, email, company, howheard, licenseAcceptDate.
			// URLEncoder turns spaces into '+', so the name "Ann Lee" becomes "name=Ann+Lee". The
			// date uses the yyyy-MM-dd pattern in the default time zone.
			postString = "name" + "=" + 
				URLEncoder.encode(getNameField().getText().trim(), "UTF-8") + "&" +
				"email" + "=" + 
				URLEncoder.encode(getEmailField().getText().trim(), "UTF-8") + "&" +
				"company" + "=" +
				URLEncoder.encode(getCompanyField().getText().trim(), "UTF-8") + "&" +
				"howheard" + "=" + URLEncoder.encode(
					((PropertyMap)getHowHeardChooser().getSelectedItem()).getKey(),
					"UTF-8") + "&" +
				"licenseAcceptDate" + "=" + URLEncoder.encode(new 
					SimpleDateFormat("yyyy-MM-dd").format(new Date()),
					"UTF-8");
			// The trimmed values are stored only after the whole post string has been built.
			EZLicenseManager.licAcceptName = getNameField().getText().trim();
			EZLicenseManager.licAcceptCompany = getCompanyField().getText().trim();
			EZLicenseManager.licAcceptEmail = getEmailField().getText().trim();
		} catch (UnsupportedEncodingException e) {}
		// If encoding throws, the assignment never completes and the empty string is returned.
		return postString;
	}

	/**
	 * Only UnsupportedEncodingException is caught, so a null reason's failure in URLEncoder
	 * propagates to doDecline's caller.
	 */
	private static String buildDeclinePostData(String reason) throws Exception {
		String postString = "";
		try {
			postString = "reason" + "=" + 
				URLEncoder.encode(reason, "UTF-8") + "&" +
				"licenseDeclineDate" + "=" + URLEncoder.encode(new 
					SimpleDateFormat("yyyy-MM-dd").format(new Date()),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return postString;
	}
	
	/**
	 * Checks run in the order name, company, email, how-heard and stop at the first failure. That
	 * failure shows one message and focuses its field, and the method returns true only when no
	 * message was set.
	 */
	private boolean validateFields() {
		JDialog jd = (JDialog)Resource.getCore("xit/terms.xit");
		String str = null;
		if (nameField.getText().trim().length() <= 0) {
			str = "Please provide us with your name";
			JOptionPane.showMessageDialog(jd,
				str, "Data Entry Error", JOptionPane.ERROR_MESSAGE);
			nameField.requestFocus();
		} else if (companyField.getText().trim().length() <= 0) {
			str = "Please provide us with your company name";
			JOptionPane.showMessageDialog(jd,
				str, "Data Entry Error", JOptionPane.ERROR_MESSAGE);
			companyField.requestFocus();
		} else if ((emailField.getText().trim().length() <= 0) ||
		! CustomerCRUDAction.isValidEMail(emailField.getText().trim())) {
			str = "Please provide us with a valid email address";
			JOptionPane.showMessageDialog(jd,
				str, "Data Entry Error", JOptionPane.ERROR_MESSAGE);
			emailField.requestFocus();
		} else if (((PropertyMap)getHowHeardChooser().getSelectedItem()).getKey()
			.equals("select")) {
			str = "Please tell us how you heard about us?";
			JOptionPane.showMessageDialog(jd, str, 
				"Item not selected", JOptionPane.ERROR_MESSAGE);
			getHowHeardChooser().requestFocus();
		} 
		return (str == null)? true : false;
	}
	
	public JTextComponent getNameField() {
		return nameField;
	}

	public void setNameField(JTextComponent nameField) {
		this.nameField = nameField;
	}

	public JTextComponent getCompanyField() {
		return companyField;
	}

	public void setCompanyField(JTextComponent companyField) {
		this.companyField = companyField;
	}

	public JTextComponent getEmailField() {
		return emailField;
	}

	public void setEmailField(JTextComponent emailField) {
		this.emailField = emailField;
	}

	public void setHowHeardChooser(JComboBox howHeardChooser) {
		this.howHeardChooser = howHeardChooser;
	}

	public JComboBox getHowHeardChooser() {
		return howHeardChooser;
	}
}
