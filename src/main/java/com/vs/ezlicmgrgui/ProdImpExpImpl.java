/*
 * Converts product records to and from the export formats driven through ImpExpInterface, and
 * supplies the headers, footers and database managers the caller needs. CSV, tab and plain-text
 * records all come from createRecord and differ only in field separator; CSV and tab lines go back
 * through parseRecord. XML can only be written, and the INI and KEY methods, XML parsing and text
 * parsing all throw. The XML header opens a product-list element that only the XML footer closes,
 * so the two must bracket the records.
 */
package com.vs.ezlicmgrgui;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProduct.OptionDataHolder;
import com.vs.ezlicdb.EZProductDB;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;

public class ProdImpExpImpl implements ImpExpInterface {
  public ProdImpExpImpl() {
  }
  
  public String getXmlHeader(Object ctx) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<product-list>";
  }
  
  public String getCsvHeader(Object ctx) {
    return null;
  }
  
  public String getTabHeader(Object ctx) {
    return null;
  }
  
  public String getTxtHeader(Object ctx) {
    return
    "Product-Name\tCreation-date\tModification-date\tOptions\tPassword\tPublic Key" +
    "\n" +
    "-------------------------------------------------------------------------------------------------";
  }
  
  public String getXmlFooter(Object ctx) {
    return "</product-list>";
  }
  
  public String getCsvFooter(Object ctx) {
    return null;
  }
  
  public String getTabFooter(Object ctx) {
    return null;
  }
  
  public String getTxtFooter(Object ctx) {
    return "-------------------------------------------------------------------------------------------------";
  }
  
  public EZDBManager makeDbm(Object ctx) {
    return new EZProductDB().getDbm();
  }
  
  /**
   * The component must carry a FilterProductsMediator as a client property under tableId; if none
   * is stored the lookup yields null and the next call throws a NullPointerException, and a
   * property of another type throws a ClassCastException.
   */
  public JTable getUITable(Object ctx, JComponent comp, String tableId) throws Exception {
    FilterProductsMediator mediator=(FilterProductsMediator) comp.getClientProperty(tableId);
    return mediator.getProductsTable();
  }
  
  public EZDBManager makeImportDbm(Object ctx, String filename) {
    return new EZProductDB(filename,false).getDbm();
  }
  
  public void doTableScanPreamble(Object ctx)  throws Exception {
  }
  
  public void doTableScanPostamble(Object ctx)  throws Exception {
  }
  
  public String getRealKeyFromKey(Object ctx,String key) throws Exception {
    return key;
  }
  
  /**
   * Builds one product element with both dates as yyyy-MM-dd attributes and each option as a
   * nested self-closing element; for example an enabled option named size with value 10 gives
   * <option option-enabled="true" option-name="size" option-value="10" />.
   */
  public String createXmlRecord(Object ctx,Object _obj) throws Exception {
    EZProduct product=(EZProduct) _obj;
    String optionsStr="";
    Enumeration en=product.getOptionData().elements();
    while (en.hasMoreElements()) {
      OptionDataHolder odh=(OptionDataHolder) en.nextElement();
      optionsStr+="\n  <option option-enabled=\"" + String.valueOf(odh.getOptionEnabled()) + "\" option-name=\"" + xmlEscape(odh.getOptionName()) +
      "\" option-value=\"" + xmlEscape(odh.getOptionValue()) + "\" />";
    }
    String record = "<product " +
    "create-date=\"" + new SimpleDateFormat("yyyy-MM-dd").format(product.getCreationDate()) + "\" " +
    "mod-date=\"" + new SimpleDateFormat("yyyy-MM-dd").format(product.getModificationDate()) + "\" " +
    "product-name=\"" + xmlEscape(product.getProductName()) + "\"";
    // The password and public-key attributes are left out entirely when null or only whitespace,
    // rather than written empty.
    if (product.getAppPwd() != null && !product.getAppPwd().trim().equals("")) {
      record += " app-password=\"" + xmlEscape(product.getAppPwd()) + "\"";
    }
    if (product.getAppPubkey() != null && !product.getAppPubkey().trim().equals("")) {
      record += " app-public-key=\"" + xmlEscape(product.getAppPubkey()) + "\"";
    }
    record += ">" + optionsStr +
    "\n</product>";
    return record;
  }
  
  public Object parseXmlRecord(Object ctx,String value) throws Exception {
    throw new Exception("Internal error: cannot parse XML record");
  }
  
  public String createCsvRecord(Object ctx,Object _obj) throws Exception {
    return createRecord(ctx,_obj,",",":");
  }
  
  public Object parseCsvRecord(Object ctx,String line) throws Exception {
    return parseRecord(ctx,line,",",":");
  }
  
  public String createIniRecord(Object ctx,Object _obj) throws Exception {
    throw new Exception("Internal error: cannot create INI record");
  }
  
  public Object parseIniRecord(Object ctx,String line) throws Exception {
    throw new Exception("Internal error: cannot parse INI record");
  }
  
  public String createKeyRecord(Object ctx,Object _obj) throws Exception {
    throw new Exception("Internal error: cannot create KEY record");
  }
  
  public Object parseKeyRecord(Object ctx,String line) throws Exception {
    throw new Exception("Internal error: cannot parse KEY record");
  }
  
  public String createTabRecord(Object ctx,Object _obj) throws Exception {
    return createRecord(ctx,_obj,"\t",":");
  }
  
  public Object parseTabRecord(Object ctx,String line) throws Exception {
    return parseRecord(ctx,line,"\t",":");
  }
  
  public String createTxtRecord(Object ctx,Object _obj) throws Exception {
    return createRecord(ctx,_obj,"\t",":");
  }
  
  public Object parseTxtRecord(Object ctx,String line) throws Exception {
    throw new Exception("Internal error: trying to parse a text record");
  }
  
  /**
   * Both discard checks return false, so no record is filtered out on import or export.
   */
  public boolean checkDiscardImportRecord(Object ctx,Object _obj) throws Exception {
    return false;
  }
  
  public boolean checkDiscardExportRecord(Object ctx,Object _obj) throws Exception {
    return false;
  }
  
  // escapes XML special characters in attribute values; null stays null
  private static String xmlEscape(String value) {
    // The ampersand is replaced first so the ampersands added by the later entity replacements are
    // not escaped again; for example a<b&c becomes a&lt;b&amp;c.
    if (value==null) return null;
    return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
  }
  
  /**
   * Joins name, creation date, modification date, options, password and public key with sep;
   * options are packed as enabled, name, value triples all joined with miniSep, so two options
   * give true:size:10:false:color:red.
   */
  private String createRecord(Object ctx,Object _obj,String sep,String miniSep) throws Exception {
   EZProduct product=(EZProduct) _obj;
   String optionsStr="";
   boolean first=true;
   if (product.getOptionData()!=null) {
     Enumeration en=product.getOptionData().elements();
     while (en.hasMoreElements()) {
           OptionDataHolder odh=(OptionDataHolder) en.nextElement();
           if (!first)
             optionsStr+=miniSep;
           else
             first=false;
           // Colons inside names and values become ^ so they can't be read as miniSep, and
           // parseRecord turns ^ back into a colon; a name a:b is written as a^b.
           optionsStr+=String.valueOf(odh.getOptionEnabled())+miniSep+odh.getOptionName().replace(':','^')+miniSep+odh.getOptionValue().replace(':','^');
     }
   }
   String appPassword=product.getAppPwd()==null?"":product.getAppPwd().trim();
   String appPublicKey=product.getAppPubkey()==null?"":product.getAppPubkey().trim();
   // The public key goes last and is written without fixString, while name, options and password
   // pass through it; null is passed when there are no options.
   String str =
   ImpExpManager.fixString(product.getProductName(),sep) + sep +
   new SimpleDateFormat("yyyy-MM-dd").format(product.getCreationDate()) + sep +
   new SimpleDateFormat("yyyy-MM-dd").format(product.getModificationDate()) + sep +
   ImpExpManager.fixString(optionsStr.length()==0?null:optionsStr,sep,"|") + sep +
   ImpExpManager.fixString(appPassword,sep,"|") +
   sep +
   appPublicKey;
   return str;
  }

  /**
   * Rebuilds a product from a line written by createRecord: name and both dates are required and
   * raise Invalid record format when missing, while options, password and public key are optional
   * and read in that order.
   */
  private Object parseRecord(Object ctx,String line,String sep,String miniSep) throws Exception {
   EZProduct product=new EZProduct();
   // StringTokenizer merges adjacent separators, so empty fields vanish and later fields shift
   // left; createRecord therefore writes an empty options field or password as [NULL].
   StringTokenizer st=new StringTokenizer(line.toString(),sep);
   if (!st.hasMoreTokens()) throw new Exception("Invalid record format");
   product.setProductName(ImpExpManager.unfixString(st.nextToken(),sep));
   if (!st.hasMoreTokens()) throw new Exception("Invalid record format");
   product.setCreationDate(new SimpleDateFormat("yyyy-MM-dd").parse(st.nextToken()));
   if (!st.hasMoreTokens()) throw new Exception("Invalid record format");
   product.setModificationDate(new SimpleDateFormat("yyyy-MM-dd").parse(st.nextToken()));
   String options=st.hasMoreTokens()?ImpExpManager.unfixString(st.nextToken(),sep,"|"):"";
   StringTokenizer opts=new StringTokenizer(options,miniSep);
   Vector optionDataV=new Vector();
   OptionDataHolder optionData=null;
   // Options are read three tokens at a time, and a trailing group of one or two tokens throws;
   // true:size:10 gives one option, but true:size does not parse.
   while (opts.hasMoreTokens()) {
         optionData=new OptionDataHolder();
         String s=opts.nextToken();
         // Boolean's String constructor yields true only for true in any letter case, so other
         // text such as yes becomes false.
         optionData.setOptionEnabled(new Boolean(s.trim()));
         if (!opts.hasMoreTokens()) throw new Exception("Invalid record format");
         optionData.setOptionName(opts.nextToken().replace('^',':'));
         if (!opts.hasMoreTokens()) throw new Exception("Invalid record format");
         optionData.setOptionValue(opts.nextToken().replace('^',':'));
         optionDataV.addElement(optionData);
   }
   product.setOptionData(optionDataV);
   // A public key token is only read after a password token, and blank values leave the product's
   // password or key unset.
   if (st.hasMoreTokens()) {
     String appPassword=ImpExpManager.unfixString(st.nextToken(),sep,"|").trim();
     if (!appPassword.equals("")) product.setAppPwd(appPassword); // don't create empty password
     if (st.hasMoreTokens()) {
       String appPublicKey=st.nextToken().trim();
       if (!appPublicKey.equals("")) product.setAppPubkey(appPublicKey);
     }
   }
   return product;
  }
  
}
