package com.vs.ezlicdb;

import java.util.Date;

/**
 * A generated license key, identified by the key id the generator gave it. Expiration date,
 * quota, usage limit and the published flag are optional: each has an "is defined" test. A blank
 * creator or options reads back as null (not set).
 */
public class EZLicenseKey implements Comparable {

	private String id;
	private Date creationDate;
	private String creator;
	private String product;
	private String customer;
	private int licenseModel;
	private int licenseType;
	private Date expirationDate;
	private long quota;
	/**
	 * Set only by setQuota, so an explicit quota of 0 counts as defined while the default 0 does
	 * not; nothing clears the flag again.
	 */
	private boolean quotaDefined;
	private long usage;
	private boolean usageDefined;
	private String options;
	private boolean published;
	/**
	 * Tells an explicit false from a flag never set; createNode writes the attribute only when it
	 * is set.
	 */
	private boolean publishedDefined;
	private String licenseKey;

	public EZLicenseKey() {
	}

	public String getId() { return id; }
	public void setId(String value) { id = value; }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date value) { creationDate = value; }
	public String getCreator() { return creator; }
	public void setCreator(String value) { creator = EZDBUtil.blankToNull(value); }
	public String getProduct() { return product; }
	public void setProduct(String value) { product = value; }
	public String getCustomer() { return customer; }
	public void setCustomer(String value) { customer = value; }
	public int getLicenseModel() { return licenseModel; }
	public void setLicenseModel(int value) { licenseModel = value; }
	public int getLicenseType() { return licenseType; }
	public void setLicenseType(int value) { licenseType = value; }

	public Date getExpirationDate() { return expirationDate; }
	public void setExpirationDate(Date value) { expirationDate = value; }
	public boolean expirationDateIsDefined() { return expirationDate != null; }

	public long getQuota() { return quota; }
	/**
	 * Any value, 0 or negative included, marks the quota defined.
	 */
	public void setQuota(long value) { quota = value; quotaDefined = true; }
	public boolean quotaIsDefined() { return quotaDefined; }

	public long getUsage() { return usage; }
	public void setUsage(long value) { usage = value; usageDefined = true; }
	public boolean usageIsDefined() { return usageDefined; }

	/** "name=value;name=value", or null when the key has no options. */
	public String getOptions() { return options; }
	public void setOptions(String value) { options = EZDBUtil.blankToNull(value); }

	/** False until set. */
	public boolean getPublished() { return published; }
	public void setPublished(boolean value) { published = value; publishedDefined = true; }
	public boolean publishedIsDefined() { return publishedDefined; }

	public String getLicenseKey() { return licenseKey; }
	public void setLicenseKey(String value) { licenseKey = value; }

	/** Keys sort by customer, product, creation date and id. */
	public int compareTo(Object other) {
		// Throws ClassCastException when other is not an EZLicenseKey.
		EZLicenseKey k = (EZLicenseKey) other;
		int res = EZDBUtil.compare(customer, k.customer);
		if (res == 0)
			res = EZDBUtil.compare(product, k.product);
		// Creation dates break the tie only when both keys have one; when either is null, ordering
		// falls through to the id.
		if (res == 0 && creationDate != null && k.creationDate != null)
			res = creationDate.compareTo(k.creationDate);
		if (res == 0)
			res = EZDBUtil.compare(id, k.id);
		return res;
	}
}
