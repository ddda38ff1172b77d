package com.vs.ezlicdb;

import java.util.Date;
import java.util.Vector;

/**
 * A product, identified by its name, with its license options and an optional application
 * password (with the public key made from it).
 */
public class EZProduct implements Comparable {

	/**
	 * One license option: its name, its value (one value, or a ';' list of allowed values whose
	 * first is the default) and whether it is enabled.
	 */
	public static class OptionDataHolder {
		private boolean optionEnabled;
		/**
		 * Never null: the setters map null to "", so the writer can set the option attributes as
		 * they are.
		 */
		private String optionName = "";
		private String optionValue = "";

		public OptionDataHolder() {
		}

		public boolean getOptionEnabled() { return optionEnabled; }
		public void setOptionEnabled(boolean value) { optionEnabled = value; }
		public String getOptionName() { return optionName; }
		public void setOptionName(String value) { optionName = value == null ? "" : value; }
		public String getOptionValue() { return optionValue; }
		public void setOptionValue(String value) { optionValue = value == null ? "" : value; }
	}

	private String productName;
	private Date creationDate = new Date();
	/**
	 * A new product starts with its modification date the same Date object as its creation date.
	 */
	private Date modificationDate = creationDate;
	private Vector optionData = new Vector();
	private String appPwd;
	private String appPubkey;

	public EZProduct() {
	}

	public String getProductName() { return productName; }
	public void setProductName(String value) { productName = value; }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date value) { creationDate = value; }
	public Date getModificationDate() { return modificationDate; }
	public void setModificationDate(Date value) { modificationDate = value; }
	/** The options (OptionDataHolder), in order; never null. */
	public Vector getOptionData() { return optionData; }
	/**
	 * Null becomes an empty Vector, keeping getOptionData non-null.
	 */
	public void setOptionData(Vector value) { optionData = value == null ? new Vector() : value; }
	public String getAppPwd() { return appPwd; }
	/**
	 * A blank password is stored as null, meaning no password.
	 */
	public void setAppPwd(String value) { appPwd = EZDBUtil.blankToNull(value); }
	public String getAppPubkey() { return appPubkey; }
	public void setAppPubkey(String value) { appPubkey = EZDBUtil.blankToNull(value); }

	/** Products sort by name. */
	public int compareTo(Object other) {
		return EZDBUtil.compare(productName, ((EZProduct) other).productName);
	}
}
