/*
 * Drives a Swing customer form and customer search table, saving through EZCustomerDB. Form text
 * flows from the injected fields through validateFields and createCustomerFromFields into
 * insertRow or updateRow. It flows back through populateFields when details loads a row. Table
 * operations reach the results table, record-count field and buttons through the
 * FilterCustomersMediator held as the event source's "mediator" client property. A shared dirty
 * flag is set by document events on listened fields and cleared after saves, loads and full
 * resets, so close can ask before discarding edits. All field setters must run before create,
 * update, clear, close or details, because those methods dereference every field.
 */
package com.vs.ezlicmgrgui.actions;

import com.elmerix.Resource;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicmgrgui.CustImpExpImpl;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.FilterCustomersMediator;
import com.vs.ezlicmgrgui.FilterKeysMediator;
import com.vs.ezlicmgrgui.UIImportExport;
import com.vs.ezlicmgrgui.models.CustomersTableModel;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * actionPerformed only reports an error, so each operation must be wired to its own named method
 * taking the ActionEvent. As a DocumentListener, it observes the documents of the fields
 * registered through the setters.
 */
public class CustomerCRUDAction extends AbstractAction
	implements DocumentListener
{
	/**
	 * True once any listened document has changed since the last successful save, load or full
	 * reset. Only close reads it, to decide whether to ask before discarding. Edits to the
	 * creation and modification date fields never set it.
	 */
	private boolean dirty;
	/**
	 * Optional for resetForm, which skips the tab switch when this is null. populateFields selects
	 * the first tab without a null check, so details needs it set.
	 */
	private JTabbedPane customerTabbedPane;

	private JTextComponent companyNameField;
	/**
	 * Read back by update to keep the original creation date, so it must hold text in the
	 * yyyy-MM-dd pattern or the parse fails. No document listener is attached, and resetForm never
	 * clears it.
	 */
	private JTextComponent creationDateField;
	/**
	 * Display only: populateFields fills it, while saves always stamp the current time instead of
	 * reading it.
	 */
	private JTextComponent modificationDateField;
	private JTextComponent address1Field;
	private JTextComponent address2Field;
	private JTextComponent cityField;
	private JTextComponent stateField;
	private JTextComponent zipField;
	private JTextComponent countryField;
	private JTextComponent companyPhoneField;
	private JTextComponent companyFaxField;
	private JTextComponent companyEmailField;
	private JTextComponent webSiteField;
	private JTextComponent companyCustom1Field;
	private JTextComponent companyCustom2Field;
	private JTextComponent companyCustom3Field;
	private JTextComponent companyCustom4Field;
	private JTextComponent firstNameField;
	private JTextComponent lastNameField;
	private JTextComponent contactPhoneField;
	private JTextComponent alternatePhoneField;
	private JTextComponent contactEmailField;
	private JTextComponent alternateEmailField;
	private JTextComponent contactCustom1Field;
	private JTextComponent contactCustom2Field;
	private JTextComponent contactCustom3Field;
	private JTextComponent contactCustom4Field;
	private JTextComponent isvStaffField; 
	private JTextComponent contactTitleField;
	private JTextComponent notesField;

	/**
	 * Stored and returned by its accessor only; the operation methods look the mediator up from
	 * the event source's "mediator" client property instead.
	 */
	private FilterCustomersMediator mediator;

	/**
	 * Every event routed here just reports a system error with a fresh Throwable; the real
	 * operations are the separately named methods below.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		EZLicenseManager.displaySystemError((JComponent)ae.getSource(), 
											new Throwable(), 
											"unimplemented customer CRUD action");
	}

	/**
	 * Validates the form, builds a new customer stamped with the current time as both creation and
	 * modification date, and inserts it. On success the user may add another, which clears the
	 * form and keeps the window. Declining hides the window and clears the form anyway. An insert
	 * failure shows the database message and leaves the form filled for correction.
	 */
	public void create(ActionEvent ae)
	{
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		JComponent comp = null;
		try {
			comp = (JComponent)ae.getSource();
			
			if (! validateFields(comp)) return;
			EZCustomer cust = createCustomerFromFields(true);

			try {
				EZCustomerDB db = new EZCustomerDB();
				// Insert failures are caught by the inner handler so the message can name the
				// customer. Earlier failures, such as a cast error on the event source, reach the
				// outer handler instead.
				db.insertRow(cust, true);
				this.dirty = false;
				JOptionPane.showMessageDialog(comp,
											  new StringBuffer("Added customer '").append(cust.getCustomerName()).append("'")
												   .toString(), 
											  "Message", JOptionPane.INFORMATION_MESSAGE);
		
				// prompt to create another customer
				int choice = JOptionPane.showConfirmDialog(comp, 
															new StringBuffer("Added customer '")
																   .append(cust.getCustomerName())
																   .append("'. ")
																   .append("Create another customer?")
																   .toString(),
															"Customer Added.  Add Another?", 
															JOptionPane.YES_NO_OPTION);
				// Any answer other than Yes, including closing the confirm dialog, hides the
				// window holding the form.
				if (choice != JOptionPane.YES_OPTION)
				{
					comp.getTopLevelAncestor().setVisible(false);
				}
				// Runs whichever way the user answered, so the form is empty when its window is
				// shown again.
				resetForm(true);
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(comp,
											  new StringBuffer("Error adding customer '")
													 .append(cust.getCustomerName())
													 .append("':\n")
													 .append(e.getMessage())
													 .toString(), 
											  "Message", JOptionPane.ERROR_MESSAGE);
			}
		}
		catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
	}

	/**
	 * Rebuilds the customer with isNew false, which parses the displayed creation date rather than
	 * stamping a new one, then updates the row. A blank or malformed creation date throws from
	 * that parse and reaches the outer handler as a system error, not the per-customer message.
	 */
	public void update(ActionEvent ae)
	{	
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		JComponent comp = null;
		try {
			comp = (JComponent)ae.getSource();
			
			if (!this.validateFields(comp)) return;
			EZCustomer cust = createCustomerFromFields(false);

			try {
				EZCustomerDB db = new EZCustomerDB();
				db.updateRow(cust);
				JOptionPane.showMessageDialog(comp,
					new StringBuffer("Updated customer '").append(cust.getCustomerName()).
														   append("'").
														   toString(), 
					"Message", JOptionPane.INFORMATION_MESSAGE);
				// Cleared only after the database update succeeded; on failure the edits still
				// count as unsaved.
				this.dirty = false;
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(comp,
					new StringBuffer("Error updating customer '")
							 .append(cust.getCustomerName())
							 .append("':\n")
							 .append(e.getMessage()).toString(), 
					"Message", JOptionPane.ERROR_MESSAGE);
			}
		}
		catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
    }

	/**
	 * Deletes the customer of every selected table row inside one transaction, asking for
	 * confirmation first when at least one row is selected. With no selection no prompt appears,
	 * the loop does nothing and the empty transaction is committed.
	 */
	public void delete(ActionEvent ae)
	{	
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		JComponent comp = null;
		EZCustomerDB db = null;
		try {

			comp = (JComponent)ae.getSource();
			FilterCustomersMediator m = (FilterCustomersMediator)comp.getClientProperty("mediator");
			JTable customersTable = m.getCustomersTable(); 
			CustomersTableModel customerModel = (CustomersTableModel)customersTable.getModel();
		
			// loop through the selected rows and delete each selected customer
			int deletedRows = 0;
			// Captured before any removal so the new record count can be derived: with 10 rows and
			// 3 selected, the count field afterwards shows 10 - 3 = 7.
			int rowCount = customersTable.getRowCount();
			int selectedRowCount = customersTable.getSelectedRowCount();
			if (selectedRowCount > 0)
			{
				// first prompt for deletion confirmation
				String customerStr = "customer";
				if (selectedRowCount > 1) customerStr += "s";
				int choice = JOptionPane.showConfirmDialog(comp, 
															new StringBuffer("Are you sure you want to delete the selected ")
																	.append(customerStr)
																	.append("?")
																	.toString(),
															"Are You Sure?", JOptionPane.YES_NO_OPTION);
				if (choice != JOptionPane.YES_OPTION) return;
			}

			// loop through selected rows, deleting each customer
			db = new EZCustomerDB();
			
			// first, turn autocommit off to wrap the operations in a single transaction
			db.getDbm().setAutoCommit(false);  
			// Every selected row is counted as deleted, including rows whose database delete
			// failed and only produced a warning.
			deletedRows = selectedRowCount;
			// getSelectedRow returns the lowest selected index. Removing that row in the finally
			// block shifts the remaining selection up, so each pass takes the next selected row
			// until the counter reaches zero.
			while (selectedRowCount > 0)
			{
				// get the customer name from the first column of the selected row
				int row = customersTable.getSelectedRow();
				String customer = (String)customersTable.getValueAt(row, 0);

				try {
					// delete the customer from the database
					db.deleteRow(customer);
				}	
				catch (Exception e)
				{
					// just alert the user
					JOptionPane.showMessageDialog(comp,
						new StringBuffer("Error deleting customer '")
								 .append(customer)
								 .append("':\n")
								 .append(e.getMessage())
								 .toString(), 
							"Message", JOptionPane.WARNING_MESSAGE);
				}
				finally {
					// In finally so the row leaves the table and the counter drops even after a
					// failed delete; without the decrement here the loop would never end.
					customerModel.removeRow(row);
					selectedRowCount--;
				}
			}
			// Commits every delete that succeeded; the per-row catch keeps one failure from
			// undoing the others.
			db.getDbm().commit();
			(m.getRecordCountField()).setText(String.valueOf(rowCount - deletedRows));
			m.disableActionButtons();
		}
		catch (Exception e) {
			// db is set only once the transaction setup begins, so failures before that point,
			// such as a missing mediator, skip the rollback. Failures after it, such as a failed
			// commit, undo the whole batch.
			if (db != null)
			{
				try {
					db.getDbm().rollback();  
				}
				// ignore any rollback exceptions
				catch (Exception e1) {
				}
			}
			EZLicenseManager.displaySystemError(comp, e, null);
		}
		finally { 
			// Restores autocommit whether the batch committed or rolled back, provided the
			// database object was created.
			if (db != null) db.getDbm().setAutoCommit(true);
		}
    }

    /**
     * Loads the first selected customer by the name in column 0, fills the form from it and shows
     * the details dialog. The dialog is modal, so the form is cleared only after the user closes
     * it.
     */
    public void details(ActionEvent ae)
	{	
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		JComponent comp = null;
		try {
			comp = (JComponent)ae.getSource();
			FilterCustomersMediator m = (FilterCustomersMediator)comp.getClientProperty("mediator");
			if (m == null) throw new Exception("Mediator is null!");
			JTable customersTable = m.getCustomersTable(); 
			CustomersTableModel customerModel = (CustomersTableModel)customersTable.getModel();
		
			int customerRow = customersTable.getSelectedRow();
			String customerName = (String)customersTable.getValueAt(customerRow, 0);
			EZCustomerDB db = new EZCustomerDB();
			EZCustomer cust = db.findRow(customerName);
			
			// A null result is turned into an exception so it reaches the system-error handler.
			javax.swing.JDialog dialog = (javax.swing.JDialog)Resource.getCore("xit/customerDetails.xit");
			if (dialog == null) 
				throw new Exception("Failure in launching customer details dialog.");

			// populate components with customer details and display dialog
			populateFields(cust);
			// Modality makes setVisible block until the dialog closes, so the reset below runs
			// only afterwards.
			dialog.setModal(true);
			dialog.setVisible(true);

			// reset fields
			resetForm(true);
			this.dirty = false;
		}
		catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
	}

	/**
	 * Empties the results table, reads the name, date-range and notes filters from the mediator's
	 * fields, and refills the table with the matching customers. Blank dates are passed as null. A
	 * date not in yyyy-MM-dd form makes the parse throw, leaving the table empty and showing a
	 * system error.
	 */
	public void find(ActionEvent ae)
	{	
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		JComponent comp = null;
		try {
			comp = (JComponent)ae.getSource();
			FilterCustomersMediator m = (FilterCustomersMediator)comp.getClientProperty("mediator");
			// Disabled before the table is emptied; nothing in this method re-enables them.
			m.disableActionButtons();
			JTable customersTable = m.getCustomersTable(); 
			if (customersTable == null) throw new Exception("customersTable is null!");
			CustomersTableModel customerModel = (CustomersTableModel)customersTable.getModel();
			if (customerModel == null) throw new Exception("customerModel is null!");
			// Setting zero rows empties the model before the new results are appended.
			customerModel.setRowCount(0);
		
			String customerName = (m.getCustomerField()).getText().trim();
			String fromDateStr = (m.getFromDateField()).getText().trim();
			String toDateStr = (m.getToDateField()).getText().trim();
			String notesFilter = (m.getNotesField()).getText().trim();

			Date fromDate = null;
			Date toDate = null;
			if ((fromDateStr != null) && (! fromDateStr.equals("")))
			{
				fromDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(fromDateStr);
			}
			if ((toDateStr != null) && (! toDateStr.equals("")))
			{
				toDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(toDateStr);
			}
			
			// get filtered customers collection and populate the table
			int counter = 0;
			EZCustomerDB db = new EZCustomerDB();
			Vector customers = db.getMatchingEZCustomers(customerName, fromDate, toDate, notesFilter);
			// The count comes from the returned vector, so it matches the rows added unless a null
			// element aborts the fill partway with a system error.
			counter = customers.size();
			for (Enumeration e = customers.elements(); e.hasMoreElements();)
			{
				EZCustomer cust = (EZCustomer)e.nextElement();
				if (cust == null) throw new Exception("cust is null!");
				customerModel.addData(cust); 
			}
			(m.getRecordCountField()).setText(String.valueOf(counter));

			// alert if no customers were found
			if (counter == 0) JOptionPane.showMessageDialog(comp,
					"No matching customer records were found!",
					"No Records Found", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
	}

	/**
	 * Delegates entirely to UIImportExport.exportRecords. It passes a CustImpExpImpl and the
	 * "mediator" client-property key, the same key the table operations use to find the mediator.
	 */
	public void export(ActionEvent ae)
	{
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		UIImportExport.exportRecords(new Boolean(false), 
									 ae, 
									 new CustImpExpImpl(),
									 "mediator", null);
	}

	/**
	 * Opens the key-management dialog filtered to the selected customer. The keys mediator comes
	 * from the event source's "fmediator" client property. Once the modal dialog closes, that
	 * mediator's fields are cleared.
	 */
	public void manageKeys(ActionEvent ae)
	{	
		// display informative error message if installation hasn't been validated
		if (! UninstAction.checkValidInstallation((JComponent)ae.getSource())) return;

		JComponent comp = null;
		try {
			comp = (JComponent)ae.getSource();
			FilterCustomersMediator m = (FilterCustomersMediator)comp.getClientProperty("mediator");
			FilterKeysMediator fkm = (FilterKeysMediator)comp.getClientProperty("fmediator");

			JTable customersTable = m.getCustomersTable(); 
			CustomersTableModel customerModel = (CustomersTableModel)customersTable.getModel();
		
			int customerRow = customersTable.getSelectedRow();
			String customerName = (String)customersTable.getValueAt(customerRow, 0);
			
			javax.swing.JDialog dialog = (javax.swing.JDialog)Resource.getCore("xit/manageKeys.xit");
			if (dialog == null) 
				throw new Exception("Failure in launching manage-keys dialog.");
			fkm.setRecursiveMode(true);
	
			// filter the keys by the selected customer and display dialog
			fkm.getCustomerField().setText(new StringBuffer("\"").append(customerName).append("\"").toString()); 
			fkm.getCustomerField().selectAll();
			// doClick fires the find button's listeners synchronously, so the key list is already
			// filled when the dialog appears.
			fkm.getFindButton().doClick();
			dialog.setModal(true);
			dialog.setVisible(true);
			fkm.clearFields();
		}
		catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
	}

    /**
     * Clears every listened field except the company name, which is kept and selected so it can be
     * retyped. The dirty flag is not reset, so a later close may still ask.
     */
    public void clear(ActionEvent ae)
	{	
		resetForm(false);
	}

    /**
     * Asks before discarding only when dirty; answering anything but Yes keeps the window open
     * with the edits. Otherwise the form is fully reset, which clears dirty, and the window
     * holding the source component is hidden.
     */
    public void close(ActionEvent ae)
	{	
		JComponent comp = (JComponent)ae.getSource();
		try {
			if (dirty && JOptionPane.showConfirmDialog(comp, 
						"You have edited the customer details.\nDo you want to discard the changes?",  
						"Discard changes?", JOptionPane.YES_NO_OPTION) != 
					JOptionPane.YES_OPTION) return ;
			resetForm(true);
			comp.getTopLevelAncestor().setVisible(false);
		}
		catch (Exception e) {
			EZLicenseManager.displaySystemError(comp, e, null);
		}
	}

	/**
	 * Copies every form field, trimmed, into a new EZCustomer and its contact record. isNew true
	 * stamps the current time as creation date. isNew false parses the creation date field as
	 * yyyy-MM-dd and throws ParseException if that fails. The modification date is always the
	 * current time.
	 */
	private EZCustomer createCustomerFromFields(boolean isNew) throws Exception
	{
		// now bind these values to an EZCustomer object
		EZCustomer cust = new EZCustomer();
		EZCustomer.EZContactInfo contact = new EZCustomer.EZContactInfo();

		cust.setCreationDate((isNew) ? new Date() : (new SimpleDateFormat("yyyy-MM-dd")).parse((this.getCreationDateField().getText().trim())));
		cust.setModificationDate(new Date());
		cust.setCustomerName(this.getCompanyNameField().getText().trim());
		cust.setAddress1(this.getAddress1Field().getText().trim());
		cust.setAddress2(this.getAddress2Field().getText().trim());
		cust.setCity(this.getCityField().getText().trim());
		cust.setState(this.getStateField().getText().trim());
		cust.setZip(this.getZipField().getText().trim());
		cust.setCountry(this.getCountryField().getText().trim());
		cust.setPhone(this.getCompanyPhoneField().getText().trim());
		cust.setFax(this.getCompanyFaxField().getText().trim());
		cust.setEMail(this.getCompanyEmailField().getText().trim());
		cust.setURL(this.getWebSiteField().getText().trim());
		cust.setCustom1(this.getCompanyCustom1Field().getText().trim());
		cust.setCustom2(this.getCompanyCustom2Field().getText().trim());
		cust.setCustom3(this.getCompanyCustom3Field().getText().trim());
		cust.setCustom4(this.getCompanyCustom4Field().getText().trim());

		// The staff, title and notes fields feed the customer's own Isv name, Isv title and notes,
		// not the contact record.
		cust.setIsvName(this.getIsvStaffField().getText().trim());
		cust.setIsvTitle(this.getContactTitleField().getText().trim());
		cust.setNotes(this.getNotesField().getText().trim());

		contact.setFirstName(this.getFirstNameField().getText().trim());
		contact.setLastName(this.getLastNameField().getText().trim());
		contact.setPhone(this.getContactPhoneField().getText().trim());
		contact.setAltPhone(this.getAlternatePhoneField().getText().trim());
		contact.setEMail(this.getContactEmailField().getText().trim());
		contact.setAltEMail(this.getAlternateEmailField().getText().trim());
		contact.setContact1(this.getContactCustom1Field().getText().trim());
		contact.setContact2(this.getContactCustom2Field().getText().trim());
		contact.setContact3(this.getContactCustom3Field().getText().trim());
		contact.setContact4(this.getContactCustom4Field().getText().trim());
		// The contact object is attached only after all its values are set.
		cust.setContactInfo(contact);

		return cust;
	}

	private void resetForm(boolean clearFields)
	{
		if (this.customerTabbedPane != null) 
			this.customerTabbedPane.setSelectedIndex(0);
	
		if (clearFields) this.getCompanyNameField().setText(null);
		else this.getCompanyNameField().selectAll();
		this.getAddress1Field().setText(null);
		this.getAddress2Field().setText(null);
		this.getCityField().setText(null);
		this.getStateField().setText(null);
		this.getZipField().setText(null);
		this.getCountryField().setText(null);
		this.getCompanyPhoneField().setText(null);
		this.getCompanyFaxField().setText(null);
		this.getCompanyEmailField().setText(null);
		this.getWebSiteField().setText("http://");
		this.getCompanyCustom1Field().setText(null);
		this.getCompanyCustom2Field().setText(null);
		this.getCompanyCustom3Field().setText(null);
		this.getCompanyCustom4Field().setText(null);

		this.getIsvStaffField().setText(null);
		this.getContactTitleField().setText(null);
		this.getNotesField().setText(null);

		this.getFirstNameField().setText(null);
		this.getLastNameField().setText(null);
		this.getContactPhoneField().setText(null);
		this.getAlternatePhoneField().setText(null);
		this.getContactEmailField().setText(null);
		this.getAlternateEmailField().setText(null);
		this.getContactCustom1Field().setText(null);
		this.getContactCustom2Field().setText(null);
		this.getContactCustom3Field().setText(null);
		this.getContactCustom4Field().setText(null);
		// Must follow all the setText calls above, since each one that changes text fires a
		// document event that sets dirty again.
		if (clearFields) this.dirty = false;
		// Focus returns to the company name, the only field validateFields requires.
		this.getCompanyNameField().requestFocus();
	}

	/**
	 * Copies a customer and its contact record into the form, formatting dates as yyyy-MM-dd and
	 * leaving a date field empty when its date is null. Fields are written directly, so the tabbed
	 * pane and every field must already be set.
	 */
	private void populateFields(EZCustomer cust)
		throws Exception
	{
		this.customerTabbedPane.setSelectedIndex(0);

		// first populate the company tab pane controls
		EZCustomer.EZContactInfo contact = cust.getContactInfo();
		
		this.companyNameField.setText(cust.getCustomerName());
		this.creationDateField.setText((cust.getCreationDate() == null) ? null : (new SimpleDateFormat("yyyy-MM-dd")).format(cust.getCreationDate()));
		this.modificationDateField.setText((cust.getModificationDate() == null) ? null : (new SimpleDateFormat("yyyy-MM-dd")).format(cust.getModificationDate()));
		this.address1Field.setText(cust.getAddress1());
		this.address2Field.setText(cust.getAddress2());
		this.cityField.setText(cust.getCity());
		this.stateField.setText(cust.getState());
		this.zipField.setText(cust.getZip());
		this.countryField.setText(cust.getCountry());
		this.companyPhoneField.setText(cust.getPhone());
		this.companyFaxField.setText(cust.getFax());
		this.companyEmailField.setText(cust.getEmail());
		this.webSiteField.setText(cust.getURL());
		this.companyCustom1Field.setText(cust.getCustom1());
		this.companyCustom2Field.setText(cust.getCustom2());
		this.companyCustom3Field.setText(cust.getCustom3());
		this.companyCustom4Field.setText(cust.getCustom4());

		// now populate the contact tab pane controls
		this.firstNameField.setText(contact.getFirstName());
		this.lastNameField.setText(contact.getLastName());
		this.contactPhoneField.setText(contact.getPhone());
		this.alternatePhoneField.setText(contact.getAltPhone());
		this.contactEmailField.setText(contact.getEMail());
		this.alternateEmailField.setText(contact.getAltEMail());
		this.contactCustom1Field.setText(contact.getContact1());
		this.contactCustom2Field.setText(contact.getContact2());
		this.contactCustom3Field.setText(contact.getContact3());
		this.contactCustom4Field.setText(contact.getContact4());
		
		// now populate the isv tab pane controls
		this.isvStaffField.setText(cust.getIsvName());
		this.contactTitleField.setText(cust.getIsvTitle());
		this.notesField.setText(cust.getNotes());
		// Placed after every setText, since each fires document events that set dirty; the loaded
		// values then count as unedited.
		this.dirty = false;
	}

	/**
	 * Checks run in order and stop at the first failure, which shows an error, focuses that field
	 * and returns false. The company name must be non-blank. The company, contact and alternate
	 * emails must each pass isValidEMail when non-blank. No other field, including the website, is
	 * checked.
	 */
	private boolean validateFields(JComponent comp)
	{
		JComponent c = comp;
		
		// company info tab pane: validate required fields
		if (this.getCompanyNameField().getText().trim().length() <= 0)
		{
			JOptionPane.showMessageDialog(c, 
										  "Please provide a value for the Company Name", 
										  "Data Entry Error", 
										  JOptionPane.ERROR_MESSAGE);
			this.getCompanyNameField().requestFocus();
			return false;
		}

		// validate that each of the email fields contain properly structured values
		if ((this.getCompanyEmailField().getText().trim().length() > 0) && (! CustomerCRUDAction.isValidEMail(this.companyEmailField.getText().trim())))
		{
			JOptionPane.showMessageDialog(c, 
										  "Please provide a valid value for the Company E-Mail Address", 
										  "Data Entry Error", 
										  JOptionPane.ERROR_MESSAGE);
			this.getCompanyEmailField().requestFocus();
			return false;
		}
		
		// contact info tab pane: validate the email fields
		if ((this.getContactEmailField().getText().trim().length() > 0) && (! CustomerCRUDAction.isValidEMail(this.getContactEmailField().getText().trim())))
		{
			JOptionPane.showMessageDialog(c, 
										  "Please provide a valid value for the Contact E-Mail Address", 
										  "Data Entry Error", 
										  JOptionPane.ERROR_MESSAGE);
			this.getContactEmailField().requestFocus();
			return false;
		}
		if ((this.getAlternateEmailField().getText().trim().length() > 0) && (! CustomerCRUDAction.isValidEMail(this.getAlternateEmailField().getText().trim())))
		{
			JOptionPane.showMessageDialog(c, 
										  "Please provide a valid value for the Alternate E-Mail Address", 
										  "Data Entry Error", 
										  JOptionPane.ERROR_MESSAGE);
			this.getAlternateEmailField().requestFocus();
			return false;
		}
		return true;
	}

	public static boolean isValidEMail(String email)
	{
		// strict requirements:
		// 1. one and only one @ sign
		// 2. no spaces or commas
		// 3. the last dot must be in the domain part
		// 4. the last dot can't be the first character in the domain part
		// 5. the last dot can't be the last character in the whole address

		int at = email.indexOf('@');
		int lastDot = email.lastIndexOf('.');
		int lastIndex = email.length() - 1;

		if ((at == -1)							// no @ sign
			|| (lastDot == -1)					// dotless string
			|| (at == 0)						// empty local name
			|| (email.lastIndexOf('@') != at)	// more than one '@'
			|| (email.indexOf(' ') != -1)		// contains spaces
			|| (email.indexOf(',') != -1)		// contains commas
			|| (lastDot < at)					// last dot is in local name 
			|| (lastDot == (at + 1))
			|| (lastDot == lastIndex))
		{
			return false;
		}
		return true;
	}

	public static boolean isValidUrl(String url)
	{
		if (! url.startsWith("http://"))
		{
			return false;
		}
		return true;
	}

	public void setCustomerTabbedPane(JTabbedPane customerTabbedPane)
	{
		this.customerTabbedPane = customerTabbedPane;
	}

	public JTabbedPane getCustomerTabbedPane()
	{
		return this.customerTabbedPane;
	}

	/**
	 * Like the other form-field setters apart from the two date fields, this also registers the
	 * action on the component's document so edits set dirty. Replacing the component leaves the
	 * listener on the old document in place.
	 */
	public void setCompanyNameField(JTextComponent companyNameField)
	{
		this.companyNameField = companyNameField; 
		this.companyNameField.getDocument().addDocumentListener(this);
	}

	/**
	 * No document listener is registered here, so edits to the creation date never mark the form
	 * dirty.
	 */
	public void setCreationDateField(JTextComponent creationDateField)
	{
		this.creationDateField = creationDateField;
	}

	public void setModificationDateField(JTextComponent modificationDateField)
	{
		this.modificationDateField = modificationDateField;
	}

	public void setMediator(FilterCustomersMediator mediator)
	{
		this.mediator = mediator;
	}

	public JTextComponent getCompanyNameField()
	{
		return this.companyNameField;
	}

	public JTextComponent getCreationDateField()
	{
		return this.creationDateField;
	}

	public JTextComponent getModificationDateField()
	{
		return this.modificationDateField;
	}

	public FilterCustomersMediator getMediator()
	{
		return this.mediator;
	}

	public void setAddress1Field(JTextComponent address1Field)
	{
		this.address1Field = address1Field;
		this.address1Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getAddress1Field()
	{
		return this.address1Field;
	}

	public void setAddress2Field(JTextComponent address2Field)
	{
		this.address2Field = address2Field;
		this.address2Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getAddress2Field()
	{
		return this.address2Field;
	}

	public void setCityField(JTextComponent cityField)
	{
		this.cityField = cityField;
		this.cityField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCityField()
	{
		return this.cityField;
	}

	public void setStateField(JTextComponent stateField)
	{
		this.stateField = stateField;
		this.stateField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getStateField()
	{
		return this.stateField;
	}

	public void setZipField(JTextComponent zipField)
	{
		this.zipField = zipField;
		this.zipField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getZipField()
	{
		return this.zipField;
	}

	public void setCountryField(JTextComponent countryField)
	{
		this.countryField = countryField;
		this.countryField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCountryField()
	{
		return this.countryField;
	}

	public void setCompanyPhoneField(JTextComponent companyPhoneField)
	{
		this.companyPhoneField = companyPhoneField;
		this.companyPhoneField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyPhoneField()
	{
		return this.companyPhoneField;
	}

	public void setCompanyFaxField(JTextComponent companyFaxField)
	{
		this.companyFaxField = companyFaxField;
		this.companyFaxField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyFaxField()
	{
		return this.companyFaxField;
	}

	public void setCompanyEmailField(JTextComponent companyEmailField)
	{
		this.companyEmailField = companyEmailField;
		this.companyEmailField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyEmailField()
	{
		return this.companyEmailField;
	}

	public void setWebSiteField(JTextComponent webSiteField)
	{
		this.webSiteField = webSiteField;
		this.webSiteField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getWebSiteField()
	{
		return this.webSiteField;
	}

	public void setCompanyCustom1Field(JTextComponent companyCustom1Field)
	{
		this.companyCustom1Field = companyCustom1Field;
		this.companyCustom1Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyCustom1Field()
	{
		return this.companyCustom1Field;
	}

	public void setCompanyCustom2Field(JTextComponent companyCustom2Field)
	{
		this.companyCustom2Field = companyCustom2Field;
		this.companyCustom2Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyCustom2Field()
	{
		return this.companyCustom2Field;
	}

	public void setCompanyCustom3Field(JTextComponent companyCustom3Field)
	{
		this.companyCustom3Field = companyCustom3Field;
		this.companyCustom3Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyCustom3Field()
	{
		return this.companyCustom3Field;
	}

	public void setCompanyCustom4Field(JTextComponent companyCustom4Field)
	{
		this.companyCustom4Field = companyCustom4Field;
		this.companyCustom4Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getCompanyCustom4Field()
	{
		return this.companyCustom4Field;
	}

	public void setFirstNameField(JTextComponent firstNameField)
	{
		this.firstNameField = firstNameField;
		this.firstNameField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getFirstNameField()
	{
		return this.firstNameField;
	}

	public void setLastNameField(JTextComponent lastNameField)
	{
		this.lastNameField = lastNameField;
		this.lastNameField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getLastNameField()
	{
		return this.lastNameField;
	}

	public void setContactPhoneField(JTextComponent contactPhoneField)
	{
		this.contactPhoneField = contactPhoneField;
		this.contactPhoneField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactPhoneField()
	{
		return this.contactPhoneField;
	}

	public void setAlternatePhoneField(JTextComponent alternatePhoneField)
	{
		this.alternatePhoneField = alternatePhoneField;
		this.alternatePhoneField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getAlternatePhoneField()
	{
		return this.alternatePhoneField;
	}

	public void setContactEmailField(JTextComponent contactEmailField)
	{
		this.contactEmailField = contactEmailField;
		this.contactEmailField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactEmailField()
	{
		return this.contactEmailField;
	}

	public void setAlternateEmailField(JTextComponent alternateEmailField)
	{
		this.alternateEmailField = alternateEmailField;
		this.alternateEmailField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getAlternateEmailField()
	{
		return this.alternateEmailField;
	}

	public void setContactCustom1Field(JTextComponent contactCustom1Field)
	{
		this.contactCustom1Field = contactCustom1Field;
		this.contactCustom1Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactCustom1Field()
	{
		return this.contactCustom1Field;
	}

	public void setContactCustom2Field(JTextComponent contactCustom2Field)
	{
		this.contactCustom2Field = contactCustom2Field;
		this.contactCustom2Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactCustom2Field()
	{
		return this.contactCustom2Field;
	}

	public void setContactCustom3Field(JTextComponent contactCustom3Field)
	{
		this.contactCustom3Field = contactCustom3Field;
		this.contactCustom3Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactCustom3Field()
	{
		return this.contactCustom3Field;
	}

	public void setContactCustom4Field(JTextComponent contactCustom4Field)
	{
		this.contactCustom4Field = contactCustom4Field;
		this.contactCustom4Field.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactCustom4Field()
	{
		return this.contactCustom4Field;
	}

	public void setContactTitleField(JTextComponent contactTitleField)
	{
		this.contactTitleField = contactTitleField;
		this.contactTitleField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getContactTitleField()
	{
		return this.contactTitleField;
	}

	public void setIsvStaffField(JTextComponent isvStaffField)
	{
		this.isvStaffField = isvStaffField;
		this.isvStaffField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getIsvStaffField()
	{
		return this.isvStaffField;
	}

	public void setNotesField(JTextComponent notesField)
	{
		this.notesField = notesField;
		this.notesField.getDocument().addDocumentListener(this);
	}

	public JTextComponent getNotesField()
	{
		return this.notesField;
	}

	// DocumentListener interface implementation
	public void changedUpdate(DocumentEvent e)
	{
		// Any insertion, removal or attribute change on a listened field marks the form dirty,
		// including programmatic setText from populateFields and resetForm; the event itself is
		// never inspected.
		this.dirty = true;
	}

	public void insertUpdate(DocumentEvent e)
	{
		this.dirty = true;
	}

	public void removeUpdate(DocumentEvent e)
	{
		this.dirty = true;
	}
}
