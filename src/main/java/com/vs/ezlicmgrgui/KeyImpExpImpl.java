/*
 * Converts license key records between EZLicenseKey objects and export text in XML, CSV,
 * tab-separated, bare-key, INI and plain-text layouts. Only the XML and text formats have header
 * and footer strings to wrap the records. The record writers read preferences as a Boolean
 * brief-mode flag. CSV and tab are the only formats that can be read back: parseDelimitedRecord
 * reads fields in the order createDelimitedRecord writes them, and every other parser throws. The
 * database managers come from new EZLicenseKeyDB instances, and the on-screen table comes from a
 * mediator stored on the panel.
 */
package com.vs.ezlicmgrgui;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;

import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTable;

public class KeyImpExpImpl
    implements ImpExpInterface
{

	public KeyImpExpImpl()
	{
	}

	public String getXmlHeader(Object preferences)
	{
		StringBuffer Result = new StringBuffer();
		// Writes the XML prolog and opens the root element, which getXmlFooter closes, so records
		// written between them become its children.
		Result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Result.append("<key-list>");
		return Result.toString();
	}

	public String getCsvHeader(Object preferences)
	{
		// Returns null for CSV, as do the tab, key and INI headers and footers; only the XML and
		// text getters return wrapper strings.
		return null;
	}

	public String getTabHeader(Object preferences)
	{
		return null;
	}

	public String getKeyHeader(Object preferences)
	{
		return null;
	}

	public String getIniHeader(Object preferences)
	{
		return null;
	}

	public String getTxtHeader(Object preferences)
	{
		return "License Key List:\n-----------------\n";
	}

	public String getXmlFooter(Object preferences)
	{
		return "</key-list>";
	}

	public String getCsvFooter(Object preferences)
	{
		return null;
	}

	public String getTabFooter(Object preferences)
	{
		return null;
	}

	public String getKeyFooter(Object preferences)
	{
		return null;
	}

	public String getIniFooter(Object preferences)
	{
		return null;
	}

	public String getTxtFooter(Object preferences)
	{
		return "-----------------";
	}

	public EZDBManager makeDbm(Object preferences)
	{
		EZLicenseKeyDB db = new EZLicenseKeyDB();
		return db.getDbm();
	}

	public JTable getUITable(Object preferences, JComponent panel, String mediatorKey)
		throws Exception
	{
		JTable table = null;
		// The client property named by mediatorKey holds the mediator. "wamediator" means a Mediator, and
		// any other name is cast to FilterKeysMediator. A different type stored there fails the
		// cast.
		if (mediatorKey.equals("wamediator"))
		{
			Mediator mediator = (Mediator)panel.getClientProperty(mediatorKey);
			table = mediator.getActiveKeysTable();
		}
		else
		{
			FilterKeysMediator mediator = (FilterKeysMediator)panel.getClientProperty(mediatorKey);
			table = mediator.getActiveKeysTable();
		}
		return table;
	}

	public EZDBManager makeImportDbm(Object preferences, String dbName)
	{
		// Unlike makeDbm, which uses the no-argument constructor, this builds the manager on the
		// database named by dbName.
		EZLicenseKeyDB db = new EZLicenseKeyDB(dbName, false);
		return db.getDbm();
	}

	public void doTableScanPreamble(Object preferences)
		throws Exception
	{
	}

	public void doTableScanPostamble(Object preferences)
		throws Exception
	{
	}

	public String getRealKeyFromKey(Object preferences, String key)
		throws Exception
	{
		// Keys need no mapping here, so the given key is returned unchanged.
		return key;
	}

	// escapes XML special characters in attribute values; null stays null
	private static String xmlEscape(String value)
	{
		if (value == null) return null;
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time; for example, "<a & b>" becomes "&lt;a &amp; b&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public String createXmlRecord(Object preferences, Object record)
		throws Exception
	{
		EZLicenseKey keyObj = (EZLicenseKey)record;
		boolean briefMode = false;
		// A non-null preferences must be a Boolean or the cast throws; null means full output with
		// the creator and published fields.
		if (preferences != null)
			briefMode = ((Boolean)preferences).booleanValue();
		StringBuffer sb = new StringBuffer();
		sb.append("<key id=\"");
		sb.append(keyObj.getId());
		sb.append("\" creation-date=\"");
		sb.append((new SimpleDateFormat("yyyy-MM-dd")).format(keyObj.getCreationDate()));
		if (briefMode)
			sb.append("");
		else
			sb.append("\" creator=\"").append(xmlEscape(keyObj.getCreator()));
		sb.append("\" product=\"").append(xmlEscape(keyObj.getProduct()));
		sb.append("\" customer=\"").append(xmlEscape(keyObj.getCustomer()));
		sb.append("\" license-model=\"").append(EZLicenseKeyDB.mapLicenseModelToString(keyObj.getLicenseModel()));
		// The type text is looked up together with the model, because mapLicenseTypeToString takes
		// both values.
		sb.append("\" license-type=\"").append(EZLicenseKeyDB.mapLicenseTypeToString(keyObj.getLicenseModel(), keyObj.getLicenseType()));
		sb.append("\"");
		// The optional attributes appear only when defined, and options only when it is non-null;
		// published is also left out in brief mode.
		if (keyObj.expirationDateIsDefined())
		{
			sb.append(" expiration-date=\"");
			sb.append((new SimpleDateFormat("yyyy-MM-dd")).format(keyObj.getExpirationDate()));
			sb.append("\"");
		}
		if (keyObj.quotaIsDefined())
		{
			sb.append(" quota=\"");
			sb.append(String.valueOf(keyObj.getQuota())).append("\"");
		}
		if (keyObj.usageIsDefined())
		{
			sb.append(" usage-limit=\"");
			sb.append(String.valueOf(keyObj.getUsage())).append("\"");
		}
		if (keyObj.getOptions() != null)
		{
			sb.append(" options=\"");
			sb.append(xmlEscape(keyObj.getOptions())).append("\"");
		}
		if (!briefMode)
			if (keyObj.publishedIsDefined())
			{
				sb.append(" published=\"");
				sb.append(String.valueOf(keyObj.getPublished())).append("\"");
			}
		sb.append(">\n");
		// The license key becomes the element body on its own line, between the opening tag and
		// the closing key tag.
		sb.append(keyObj.getLicenseKey());
		sb.append("\n</key>");
		return sb.toString();
	}

	public Object parseXmlRecord(Object preferences, String record)
		throws Exception
	{
		// XML, key, INI and text records can only be exported; their parsers throw, so CSV and tab
		// are the only formats that import.
		throw new Exception("Internal error: cannot parse XML record");
	}

	public String createCsvRecord(Object preferences, Object record)
		throws Exception
	{
		// CSV and tab differ only in the delimiter passed to the shared helpers.
		return createDelimitedRecord(preferences, record, ",");
	}

	public Object parseCsvRecord(Object preferences, String record)
		throws Exception
	{
		return parseDelimitedRecord(preferences, record, ",");
	}

	public String createTabRecord(Object preferences, Object record)
		throws Exception
	{
		return createDelimitedRecord(preferences, record, "\t");
	}

	public Object parseTabRecord(Object preferences, String record)
		throws Exception
	{
		return parseDelimitedRecord(preferences, record, "\t");
	}

	public String createKeyRecord(Object preferences, Object record)
		throws Exception
	{
		EZLicenseKey keyObj = (EZLicenseKey)record;
		// The key format writes just the license key string, with no other fields.
		return keyObj.getLicenseKey();
	}

	public Object parseKeyRecord(Object preferences, String record)
		throws Exception
	{
		throw new Exception("Internal error: trying to parse a 'key' record");
	}

	public String createIniRecord(Object preferences, Object record)
		throws Exception
	{
		StringBuffer sb = new StringBuffer();
		EZLicenseKey keyObj = (EZLicenseKey)record;
		// An INI record is a single licenseKey= line holding the key.
		sb.append("licenseKey=");
		sb.append(keyObj.getLicenseKey());
		return sb.toString();
	}

	public Object parseIniRecord(Object preferences, String record)
		throws Exception
	{
		throw new Exception("Internal error: trying to parse an 'ini' record");
	}

	public String createTxtRecord(Object preferences, Object record)
		throws Exception
	{
		EZLicenseKey keyObj = (EZLicenseKey)record;
		boolean briefMode = false;
		if (preferences != null)
			briefMode = ((Boolean)preferences).booleanValue();
		StringBuffer sb = new StringBuffer();
		// The text layout is a "Key Id:" line, a dashed rule, then one tab-separated label and
		// value per line.
		sb.append("\nKey Id: ");
		sb.append(keyObj.getId());
		sb.append("\n-----------------------------------");
		sb.append("\n\tCreation Date:\t");
		sb.append((new SimpleDateFormat("yyyy-MM-dd")).format(keyObj.getCreationDate()));
		if (briefMode)
			sb.append("");
		else
			sb.append("\n\tCreator:\t").append(keyObj.getCreator());
		sb.append("\n\tProduct:\t").append(keyObj.getProduct());
		sb.append("\n\tCustomer:\t").append(keyObj.getCustomer());
		sb.append("\n\tLicense Model:\t").append(EZLicenseKeyDB.mapLicenseModelToString(keyObj.getLicenseModel()));
		sb.append("\n\tLicense Type:\t").append(EZLicenseKeyDB.mapLicenseTypeToString(keyObj.getLicenseModel(), keyObj.getLicenseType()));
		if (keyObj.expirationDateIsDefined())
		{
			sb.append("\n\tExpiration Date:\t");
			sb.append((new SimpleDateFormat("yyyy-MM-dd")).format(keyObj.getExpirationDate()));
		}
		if (keyObj.quotaIsDefined())
			sb.append("\n\tMetered Quota:\t").append(String.valueOf(keyObj.getQuota()));
		if (keyObj.usageIsDefined())
			sb.append("\n\tConcurrent Limit:\t").append(String.valueOf(keyObj.getUsage()));
		if (keyObj.getOptions() != null)
			sb.append("\n\tOptions:\t").append(keyObj.getOptions());
		if (!briefMode)
			if (keyObj.publishedIsDefined())
				sb.append("\n\tPublished:\t").append(String.valueOf(keyObj.getPublished()));
		sb.append("\n\tLicense key:\n");
		sb.append(keyObj.getLicenseKey());
		sb.append("\n");
		return sb.toString();
	}

	public Object parseTxtRecord(Object preferences, String record)
		throws Exception
	{
		throw new Exception("Internal error: trying to parse a text record");
	}

	/**
	 * Import discards expired keys and keys marked unpublished; no record is filtered out on export.
	 */
	public boolean checkDiscardImportRecord(Object preferences, Object record)
		throws Exception
	{
		EZLicenseKey keyObj = (EZLicenseKey)record;
		// An expiration instant earlier than now discards the key, even when it falls on the
		// current day; an undefined expiration or published flag never causes a discard.
		return (keyObj.expirationDateIsDefined() && keyObj.getExpirationDate().before(new java.util.Date()))
			|| (keyObj.publishedIsDefined() && !keyObj.getPublished());
	}

	public boolean checkDiscardExportRecord(Object preferences, Object record)
		throws Exception
	{
		// Every record is exported.
		return false;
	}

	private String createDelimitedRecord(Object preferences, Object record, String delimiter)
		throws Exception
	{
		// brief mode leaves out the creator and published fields
		boolean briefMode = false;
		if (preferences != null)
			briefMode = ((Boolean)preferences).booleanValue();
		EZLicenseKey keyObj = (EZLicenseKey)record;
		StringBuffer sb = new StringBuffer();
		// In full mode there are 13 fields: id, creation date, creator, product, customer, model,
		// type, expiration, quota, usage, options, published, key. Brief mode drops creator and
		// published, leaving 11 fields.
		sb.append(keyObj.getId()).append(delimiter);
		sb.append((new SimpleDateFormat("yyyy-MM-dd")).format(keyObj.getCreationDate())).append(delimiter);
		if (briefMode)
			sb.append("");
		else
			sb.append(ImpExpManager.fixString(keyObj.getCreator(), delimiter)).append(delimiter);
		sb.append(ImpExpManager.fixString(keyObj.getProduct(), delimiter)).append(delimiter);
		sb.append(ImpExpManager.fixString(keyObj.getCustomer(), delimiter)).append(delimiter);
		sb.append(EZLicenseKeyDB.mapLicenseModelToString(keyObj.getLicenseModel())).append(delimiter);
		sb.append(EZLicenseKeyDB.mapLicenseTypeToString(keyObj.getLicenseModel(), keyObj.getLicenseType())).append(delimiter);
		// "[NULL]" stands in for an undefined value, so the field is never empty and keeps its
		// position; parseDelimitedRecord reads it back as unset.
		sb.append(keyObj.expirationDateIsDefined() ? (new SimpleDateFormat("yyyy-MM-dd")).format(keyObj.getExpirationDate()) : "[NULL]").append(delimiter);
		sb.append(keyObj.quotaIsDefined() ? String.valueOf(keyObj.getQuota()) : "[NULL]").append(delimiter);
		sb.append(keyObj.usageIsDefined() ? String.valueOf(keyObj.getUsage()) : "[NULL]").append(delimiter);
		sb.append(keyObj.getOptions() == null ? "[NULL]" : ImpExpManager.fixString(keyObj.getOptions(), delimiter)).append(delimiter);
		if (briefMode)
			sb.append("");
		else
			sb.append(keyObj.publishedIsDefined() ? String.valueOf(keyObj.getPublished()) : "[NULL]").append(delimiter);
		// The license key is the last field and has no delimiter after it.
		sb.append(keyObj.getLicenseKey());
		return sb.toString();
	}

	private Object parseDelimitedRecord(Object preferences, String record, String delimiter)
		throws Exception
	{
		EZLicenseKey keyObj = new EZLicenseKey();
		// StringTokenizer treats a run of delimiters as a single separator and never returns an
		// empty token, so all 13 fields must be non-empty. Each hasMoreTokens check throws
		// "Invalid record format" as soon as a field is missing; with 12 tokens, the check before
		// the license key fails. Tokens after the thirteenth are ignored.
		StringTokenizer st = new StringTokenizer(record, delimiter);
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		keyObj.setId(st.nextToken());
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		String dateS = st.nextToken();
		// SimpleDateFormat.parse throws ParseException when the token does not begin with a
		// yyyy-MM-dd date.
		java.util.Date utilDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(dateS);
		keyObj.setCreationDate(utilDate);
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		// unfixString reverses the fixString encoding applied to creator, product and customer on
		// export.
		keyObj.setCreator(ImpExpManager.unfixString(st.nextToken(), delimiter));
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		keyObj.setProduct(ImpExpManager.unfixString(st.nextToken(), delimiter));
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		keyObj.setCustomer(ImpExpManager.unfixString(st.nextToken(), delimiter));
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		// The model and the type are each converted from their string form to an int code.
		int lic_model = EZLicenseKeyDB.mapLicenseModelFromString(st.nextToken());
		keyObj.setLicenseModel(lic_model);
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		int lic_type = EZLicenseKeyDB.mapLicenseTypeFromString(st.nextToken());
		keyObj.setLicenseType(lic_type);
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		String expirationS = st.nextToken();
		if (!expirationS.equals("[NULL]"))
		{
			java.util.Date utilDt = (new SimpleDateFormat("yyyy-MM-dd")).parse(expirationS);
			keyObj.setExpirationDate(utilDt);
		}
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		String quotaS = st.nextToken();
		if (!quotaS.equals("[NULL]"))
			keyObj.setQuota(Long.parseLong(quotaS));
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		String usageS = st.nextToken();
		if (!usageS.equals("[NULL]"))
			keyObj.setUsage(Long.parseLong(usageS));
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		String optionsS = st.nextToken();
		if (!optionsS.equals("[NULL]"))
			keyObj.setOptions(optionsS);
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		String publishedS = st.nextToken();
		if (!publishedS.equals("[NULL]"))
		{
			// new Boolean gives true only for "true" in any letter case, after trim removes
			// surrounding spaces; any other text, such as "yes", gives false.
			Boolean b = new Boolean(publishedS.trim());
			keyObj.setPublished(b);
		}
		if (!st.hasMoreTokens())
			throw new Exception("Invalid record format");
		// Only the next token becomes the license key.
		keyObj.setLicenseKey(st.nextToken());
		return keyObj;
	}
}
