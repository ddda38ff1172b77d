package com.vs.ezlicdb;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezdbmgr.EZDBRowManager;

/**
 * The license key table, data/ezlicdb, one row per key id, in the layout of the key XML export
 * (the key text is the element's text). Also maps license model and type codes to the words
 * written in files and back.
 */
public class EZLicenseKeyDB implements EZDBRowManager {

	/**
	 * Indexed by model code. Slot 0 is null, so code 0 maps to unknown, and
	 * mapLicenseModelFromString starts at 1 to skip it.
	 */
	private static final String[] MODELS = { null, "user", "server" };
	/** Type words by model and type code; a word names one model's type only. */
	private static final String[][] TYPES = {
		{},
		{ null, "user", "machine", "floating" },
		{ null, "concurrentUser", "cpu", "mhz", "namedUser" } };
	/**
	 * Written for codes outside the tables. Reading it back throws, because no model or type is
	 * named unknown.
	 */
	private static final String UNKNOWN = "unknown";

	private final EZDBManager dbm;

	/** The installation's key table. */
	public EZLicenseKeyDB() {
		dbm = new EZDBManager(this, null, false);
	}

	/** A key table (or key XML file) at the given path. */
	public EZLicenseKeyDB(String dbFilePath, boolean deleteExisting) {
		dbm = new EZDBManager(this, dbFilePath, deleteExisting);
	}

	public EZDBManager getDbm() {
		return dbm;
	}

	public void insertRow(EZLicenseKey key, boolean chkDupKey) throws Exception {
		dbm.insertRow(key, chkDupKey);
	}

	public void updateRow(EZLicenseKey key) throws Exception {
		dbm.updateRow(key);
	}

	public boolean deleteRow(String keyId) throws Exception {
		return dbm.deleteRow(keyId);
	}

	/** Returns null when there is no such key. */
	public EZLicenseKey findRow(String keyId) throws Exception {
		return (EZLicenseKey) dbm.findRow(keyId);
	}

	/**
	 * Keys whose customer and product match (see EZDBUtil.matchName), created within [from, to],
	 * in the wanted publication states (an unset flag counts as unpublished); with
	 * expiringWithinDays >= 0 only keys expiring before now plus that many days, with
	 * quotaBelow >= 0 only keys whose quota is below it.
	 */
	public Vector getMatchingEZKeys(final String customer, final String product, final Date from,
			final Date to, final boolean includeUnpublished, final boolean includePublished,
			final long expiringWithinDays, final long quotaBelow) throws Exception {
		// With expiringWithinDays 30 the limit is now plus 30 * 86,400,000 = 2,592,000,000 ms. A
		// negative value gives a limit in the past, but the filter then ignores it.
		final Date expLimit = new Date(System.currentTimeMillis() + expiringWithinDays * 24L * 3600 * 1000);
		return dbm.getMatchingRows(new EZDBUtil.RowFilter() {
			public boolean accepts(Object row) {
				EZLicenseKey k = (EZLicenseKey) row;
				return EZDBUtil.matchName(customer, k.getCustomer())
						&& EZDBUtil.matchName(product, k.getProduct())
						&& EZDBUtil.inDateRange(k.getCreationDate(), from, to)
						&& (k.getPublished() ? includePublished : includeUnpublished)
						&& (expiringWithinDays < 0
								|| (k.expirationDateIsDefined() && k.getExpirationDate().before(expLimit)))
						&& (quotaBelow < 0 || (k.quotaIsDefined() && k.getQuota() < quotaBelow));
			}
		});
	}

	public static String mapLicenseModelToString(int model) {
		return (model > 0 && model < MODELS.length) ? MODELS[model] : UNKNOWN;
	}

	public static String mapLicenseTypeToString(int model, int type) {
		// Type codes are per model: (1, 3) is floating, (2, 3) is mhz.
		return (model > 0 && model < TYPES.length && type > 0 && type < TYPES[model].length)
				? TYPES[model][type] : UNKNOWN;
	}

	public static int mapLicenseModelFromString(String word) throws Exception {
		for (int m = 1; m < MODELS.length; m++)
			if (MODELS[m].equalsIgnoreCase(word.trim()))
				return m;
		throw new Exception("Unknown license model '" + word + "'");
	}

	public static int mapLicenseTypeFromString(String word) throws Exception {
		// Returns the type code only. Each word appears under one model, so the code means the
		// right type only together with the model read separately.
		for (int m = 1; m < TYPES.length; m++)
			for (int t = 1; t < TYPES[m].length; t++)
				if (TYPES[m][t].equalsIgnoreCase(word.trim()))
					return t;
		throw new Exception("Unknown license type '" + word + "'");
	}

	// --- EZDBRowManager

	public String getDbSubDirectory() { return "data"; }
	public String getDbFileName() { return "ezlicdb"; }
	public String getDefaultCsvFileName() { return "keys"; }
	public String getDefaultCsvFileNameExtension() { return "csv"; }
	public String getDefaultXmlFileName() { return "keys"; }
	public String getDefaultXmlFileNameExtension() { return "xml"; }
	public String getTableName() { return "key"; }
	public String getIdKeyName() { return "id"; }

	public String getId(Object row) {
		return ((EZLicenseKey) row).getId();
	}

	public Element createNode(Object row, Document doc) throws Exception {
		EZLicenseKey k = (EZLicenseKey) row;
		Element el = doc.createElement("key");
		EZDBUtil.setAttr(el, "id", k.getId());
		EZDBUtil.setAttr(el, "creation-date", EZDBUtil.formatDate(k.getCreationDate()));
		EZDBUtil.setAttr(el, "creator", k.getCreator());
		EZDBUtil.setAttr(el, "product", k.getProduct());
		EZDBUtil.setAttr(el, "customer", k.getCustomer());
		// Model and type are always written, as unknown when a code is out of range.
		el.setAttribute("license-model", mapLicenseModelToString(k.getLicenseModel()));
		el.setAttribute("license-type", mapLicenseTypeToString(k.getLicenseModel(), k.getLicenseType()));
		EZDBUtil.setAttr(el, "expiration-date", EZDBUtil.formatDate(k.getExpirationDate()));
		// Optional values are written only when defined, so the "is defined" flags survive a write
		// and read.
		if (k.quotaIsDefined())
			el.setAttribute("quota", String.valueOf(k.getQuota()));
		if (k.usageIsDefined())
			el.setAttribute("usage-limit", String.valueOf(k.getUsage()));
		EZDBUtil.setAttr(el, "options", k.getOptions());
		if (k.publishedIsDefined())
			el.setAttribute("published", String.valueOf(k.getPublished()));
		if (k.getLicenseKey() != null)
			el.appendChild(doc.createTextNode(k.getLicenseKey()));
		return el;
	}

	public Object parseNode(Element el) throws Exception {
		EZLicenseKey k = new EZLicenseKey();
		k.setId(EZDBUtil.attr(el, "id"));
		k.setCreationDate(EZDBUtil.parseDate(EZDBUtil.attr(el, "creation-date")));
		k.setCreator(EZDBUtil.attr(el, "creator"));
		k.setProduct(EZDBUtil.attr(el, "product"));
		k.setCustomer(EZDBUtil.attr(el, "customer"));
		k.setLicenseModel(mapLicenseModelFromString(el.getAttribute("license-model")));
		k.setLicenseType(mapLicenseTypeFromString(el.getAttribute("license-type")));
		k.setExpirationDate(EZDBUtil.parseDate(EZDBUtil.attr(el, "expiration-date")));
		if (el.hasAttribute("quota"))
			k.setQuota(Long.parseLong(el.getAttribute("quota")));
		if (el.hasAttribute("usage-limit"))
			k.setUsage(Long.parseLong(el.getAttribute("usage-limit")));
		k.setOptions(EZDBUtil.attr(el, "options"));
		if (el.hasAttribute("published"))
			k.setPublished(Boolean.valueOf(el.getAttribute("published")).booleanValue());
		// A key element with no text reads back as "", not null.
		k.setLicenseKey(el.getTextContent().trim());
		return k;
	}

	public boolean matchUniqueId(Element el, String id) throws Exception {
		return el.getAttribute("id").equals(id);
	}

	/** The predicate is the filter object built by getMatchingEZKeys. */
	public boolean matchPredicate(Element el, Object predicate) throws Exception {
		// The whole row is parsed before filtering, so a row with an unknown model or type word
		// throws here.
		return ((EZDBUtil.RowFilter) predicate).accepts(parseNode(el));
	}

	public String makeDupKeyMsg(String id) {
		return "License key '" + id + "' already exists.";
	}

	public String makeMissingKeyMsg(String id) {
		return "License key '" + id + "' does not exist.";
	}
}
