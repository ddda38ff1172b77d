package com.vs.ezlicmgrgui;

import com.vs.ezdbmgr.EZDBManager;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Format callbacks for import and export: each XML, CSV, TAB and TXT record is wrapped by the
 * matching header and footer. INI and KEY have record methods but no header or footer. aUserData
 * is passed through unchanged to every call so one implementation can serve several tables.
 */
public interface ImpExpInterface {
  // returns the XML header and prefix
  public String getXmlHeader(Object aUserData);

  // returns the CSV header and prefix
  public String getCsvHeader(Object aUserData);

  // returns the TAB header and prefix
  public String getTabHeader(Object aUserData);

  // returns the TXT header and prefix
  public String getTxtHeader(Object aUserData);

  // returns the XML footer and suffix
  public String getXmlFooter(Object aUserData);

  // returns the CSV footer and suffix
  public String getCsvFooter(Object aUserData);

  // returns the TAB footer and suffix
  public String getTabFooter(Object aUserData);

  // returns the TXT footer and suffix
  public String getTxtFooter(Object aUserData);

  // returns an EZDB Manager
  public EZDBManager makeDbm(Object aUserData);

  // returns an EZDB Manager for importing the named record type
  public EZDBManager makeImportDbm(Object aUserData, String aRecordName);
  
  // returns the named JTable for the given parent component
  public JTable getUITable(Object aUserData, JComponent aParentUI,
                           String aTableName) throws Exception;

  // called before a table scan
  public void doTableScanPreamble(Object aUserData) throws Exception;

  // called after a table scan
  public void doTableScanPostamble(Object aUserData) throws Exception;

  // maps a key to the real key
  public String getRealKeyFromKey(Object aUserData, String aKey) throws Exception;

  // creates an XML export record from an entity
  public String createXmlRecord(Object aUserData, Object aEntity) throws Exception;

  // parses an XML import record into an entity
  public Object parseXmlRecord(Object aUserData, String aRecord) throws Exception;

  // creates a CSV export record from an entity
  public String createCsvRecord(Object aUserData, Object aEntity) throws Exception;

  // parses a CSV import record into an entity
  public Object parseCsvRecord(Object aUserData, String aRecord) throws Exception;

  // creates a TAB export record from an entity
  public String createTabRecord(Object aUserData, Object aEntity) throws Exception;

  // parses a TAB import record into an entity
  public Object parseTabRecord(Object aUserData, String aRecord) throws Exception;

  // creates a TXT export record from an entity
  public String createTxtRecord(Object aUserData, Object aEntity) throws Exception;

  // parses a TXT import record into an entity
  public Object parseTxtRecord(Object aUserData, String aRecord) throws Exception;

  // creates an INI export record from an entity
  public String createIniRecord(Object aUserData, Object aEntity) throws Exception;

  // parses an INI import record into an entity
  public Object parseIniRecord(Object aUserData, String aRecord) throws Exception;

  // creates a KEY export record from an entity
  public String createKeyRecord(Object aUserData, Object aEntity) throws Exception;

  // parses a KEY import record into an entity
  public Object parseKeyRecord(Object aUserData, String aRecord) throws Exception;

  // performs a last check on an importable record
  public boolean checkDiscardImportRecord(Object aUserData, Object aEntity) throws Exception;

  // performs a last check on an exportable record
  public boolean checkDiscardExportRecord(Object aUserData, Object aEntity) throws Exception;
}
