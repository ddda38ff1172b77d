package com.vs.ezlicdb;

import java.util.Date;

/**
 * A customer (company), identified by its name, with its contact person and the vendor's
 * representative. Blank optional fields read back as null; the notes are never null.
 */
public class EZCustomer implements Comparable {

	/** The customer's contact person. */
	public static class EZContactInfo {
		/**
		 * Every setter stores blank text as null, so an unset and an empty field read the same.
		 */
		private String firstName;
		private String lastName;
		private String eMail;
		private String altEMail;
		private String phone;
		private String altPhone;
		private String contact1;
		private String contact2;
		private String contact3;
		private String contact4;

		public EZContactInfo() {
		}

		public String getFirstName() { return firstName; }
		public void setFirstName(String value) { firstName = EZDBUtil.blankToNull(value); }
		public String getLastName() { return lastName; }
		public void setLastName(String value) { lastName = EZDBUtil.blankToNull(value); }
		public String getEMail() { return eMail; }
		public void setEMail(String value) { eMail = EZDBUtil.blankToNull(value); }
		public String getAltEMail() { return altEMail; }
		public void setAltEMail(String value) { altEMail = EZDBUtil.blankToNull(value); }
		public String getPhone() { return phone; }
		public void setPhone(String value) { phone = EZDBUtil.blankToNull(value); }
		public String getAltPhone() { return altPhone; }
		public void setAltPhone(String value) { altPhone = EZDBUtil.blankToNull(value); }
		public String getContact1() { return contact1; }
		public void setContact1(String value) { contact1 = EZDBUtil.blankToNull(value); }
		public String getContact2() { return contact2; }
		public void setContact2(String value) { contact2 = EZDBUtil.blankToNull(value); }
		public String getContact3() { return contact3; }
		public void setContact3(String value) { contact3 = EZDBUtil.blankToNull(value); }
		public String getContact4() { return contact4; }
		public void setContact4(String value) { contact4 = EZDBUtil.blankToNull(value); }
	}

	private String customerName;
	private Date creationDate = new Date();
	/**
	 * A new customer's modification time equals its creation time; both fields share one Date
	 * object until either is set.
	 */
	private Date modificationDate = creationDate;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String phone;
	private String fax;
	private String url;
	private String email;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String isvName;
	private String isvTitle;
	/**
	 * Never null, because createNode and the notes filter call length() and toLowerCase() on it.
	 */
	private String notes = "";
	/**
	 * Never null; setContactInfo swaps a null for an empty object, and createNode reads this field
	 * without a check.
	 */
	private EZContactInfo contactInfo = new EZContactInfo();

	public EZCustomer() {
	}

	public String getCustomerName() { return customerName; }
	/**
	 * Kept as given, not blank-to-null, because this is the row id.
	 */
	public void setCustomerName(String value) { customerName = value; }
	public Date getCreationDate() { return creationDate; }
	/**
	 * This may be null, for example when a row has no create-date; createNode then omits the
	 * attribute.
	 */
	public void setCreationDate(Date value) { creationDate = value; }
	public Date getModificationDate() { return modificationDate; }
	public void setModificationDate(Date value) { modificationDate = value; }
	public String getAddress1() { return address1; }
	public void setAddress1(String value) { address1 = EZDBUtil.blankToNull(value); }
	public String getAddress2() { return address2; }
	public void setAddress2(String value) { address2 = EZDBUtil.blankToNull(value); }
	public String getCity() { return city; }
	public void setCity(String value) { city = EZDBUtil.blankToNull(value); }
	public String getState() { return state; }
	public void setState(String value) { state = EZDBUtil.blankToNull(value); }
	public String getZip() { return zip; }
	public void setZip(String value) { zip = EZDBUtil.blankToNull(value); }
	public String getCountry() { return country; }
	public void setCountry(String value) { country = EZDBUtil.blankToNull(value); }
	public String getPhone() { return phone; }
	public void setPhone(String value) { phone = EZDBUtil.blankToNull(value); }
	public String getFax() { return fax; }
	public void setFax(String value) { fax = EZDBUtil.blankToNull(value); }
	public String getURL() { return url; }
	public void setURL(String value) { url = EZDBUtil.blankToNull(value); }
	public String getEmail() { return email; }
	public void setEMail(String value) { email = EZDBUtil.blankToNull(value); }
	public String getCustom1() { return custom1; }
	public void setCustom1(String value) { custom1 = EZDBUtil.blankToNull(value); }
	public String getCustom2() { return custom2; }
	public void setCustom2(String value) { custom2 = EZDBUtil.blankToNull(value); }
	public String getCustom3() { return custom3; }
	public void setCustom3(String value) { custom3 = EZDBUtil.blankToNull(value); }
	public String getCustom4() { return custom4; }
	public void setCustom4(String value) { custom4 = EZDBUtil.blankToNull(value); }
	public String getIsvName() { return isvName; }
	public void setIsvName(String value) { isvName = EZDBUtil.blankToNull(value); }
	public String getIsvTitle() { return isvTitle; }
	public void setIsvTitle(String value) { isvTitle = EZDBUtil.blankToNull(value); }
	public String getNotes() { return notes; }
	public void setNotes(String value) { notes = value == null ? "" : value; }
	public EZContactInfo getContactInfo() { return contactInfo; }
	public void setContactInfo(EZContactInfo value) { contactInfo = value == null ? new EZContactInfo() : value; }

	/** Customers sort by name. */
	public int compareTo(Object other) {
		// A null name sorts first, and the case counts: "Alpha" sorts before "alpha". Comparing to
		// a non-customer throws ClassCastException.
		return EZDBUtil.compare(customerName, ((EZCustomer) other).customerName);
	}
}
