package com.vs.ezlicmgrgui;

import com.elmerix.xalt.DefaultTableModel;
import com.vs.ezdbmgr.EZDBDuplicateKeyException;
import com.vs.ezdbmgr.EZDBManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.swing.JTable;

/**
 * Runs one import or export against a single file. The file is opened on first use and closed by
 * commit() or rollback(); the handler supplies the header, footer and record text for each format,
 * and the counters hold the results of the last exportUITable or importToDb call.
 */
public class ImpExpManager
{
  public final static String IMPEXP_DEFAULT_DIRECTORY = "export";
  public final static String IMPEXP_XML_FILE_EXTENSION = "xml";
  public final static String IMPEXP_CSV_FILE_EXTENSION = "csv";
  public final static String IMPEXP_TAB_FILE_EXTENSION = "tab";
  public final static String IMPEXP_TXT_FILE_EXTENSION = "txt";
  public final static String IMPEXP_INI_FILE_EXTENSION = "ini";
  public final static String IMPEXP_KEY_FILE_EXTENSION = "key";

  /**
   * Format codes run from 1 to 6; getFileFormat returns 0 for a name it does not recognize.
   */
  public final static int IMPEXP_FORMAT_XML = 1;
  public final static int IMPEXP_FORMAT_CSV = 2;
  public final static int IMPEXP_FORMAT_TAB = 3;
  public final static int IMPEXP_FORMAT_TXT = 4;
  public final static int IMPEXP_FORMAT_INI = 5;
  public final static int IMPEXP_FORMAT_KEY = 6;

  /**
   * fixString and unfixString write and test the same text as a literal, so a change here must be
   * made there too.
   */
  public final static String IMPEXP_NULL_SUB_STR = "[NULL]";


  private ImpExpInterface handler;
  private int format = IMPEXP_FORMAT_XML;

  // the file pointed to by the user op (export or import from)
  private File file;
  private boolean open;
  private boolean export;
  private PrintStream outStream;
  private BufferedReader reader;
  private Object context;
  /**
   * exportUITable resets only recordCount and discardCount; importToDb resets all four.
   */
  private long recordCount;
  private long dupCount;
  private long badCount;
  private long discardCount;

  /**
   * The format is not checked here; an unknown value only fails once a record is formatted or
   * parsed.
   */
  public ImpExpManager (ImpExpInterface handler, Object context, String filename,
                        boolean export, int format)
  {
    this.format = format;
    this.handler = handler;
    this.export = export;
    this.context = context;
    file = new File (filename);

    // For export, if file exists, move it to .save
    if (export && file.exists())
    {
      String fname = file.getAbsolutePath();
      String saveFile = fname + ".save";
      // Only one backup is kept: any older .save is deleted first so the rename has a free target.
      new File (saveFile).delete();
      file.renameTo(new File (saveFile));
      // file is rebuilt from the absolute path so that it refers to the original name again, not
      // to the moved file.
      file = new File (fname);
    }
  }

  /********************************************************************************************
   * commit
   *
   *    Writes the footer if this is an export. Closes the file in all cases
   *
   ********************************************************************************************/

  public void commit () throws Exception
  {
    // Does nothing if the file was never opened or is already closed, so a second call has no
    // effect.
    if (open)
    {
      if (export && outStream != null)
      {
        String footer = getFooter();
        if (footer != null)
          outStream.println (footer);
        outStream.flush();
        outStream.close();
        outStream = null;
      }
      else if (!export && reader != null)
      {
        reader.close();
        reader = null;
      }

      open = false;
    }
  }

  /***********************************************************************
   * rollback
   *
   *    Closes the file
   *    If this is an export, delete the file that was being written
   *      and rename the .save back to it's original name
   *
   ***********************************************************************/
  public void rollback () throws Exception
  {
    if (export)
    {
      // If nothing was ever written and no original was moved to .save, there is nothing to
      // restore.
      if (!file.exists() && !new File (file.getAbsolutePath() + ".save").exists())
        return;

      if (open)
      {
        // The stream is closed without a footer because the file is deleted next.
        outStream.close();
        open = false;
        outStream = null;
      }

      String fname = file.getAbsolutePath();
      String saveFile = fname + ".save";
      File sf = new File (saveFile);
      // The partial export is deleted and the .save copy is put back under the original name. If
      // no .save existed, the rename simply does nothing.
      file.delete();
      sf.renameTo (new File (fname));
    }
    else if (open)
    {
      reader.close();
      reader = null;
      open = false;
    }
  }

  /***********************************************************************
   * writeOutputRecord
   *
   *    Opens the file as necessary, then writes the record
   *    using the handler's createXXX (depending on format)
   *
   ***********************************************************************/
  public void writeOutputRecord (Object rec) throws Exception
  {
    openFile();

    outStream.println(formatRecord (rec));
  }

  /**************************************************************************
   * exportUITable
   *
   *    This routine is called to export selected records from a GUI table
   *
   *    The records to export are looked up in the manager by the keys in the table
   *    The records in the table can be deleted using the delete flag (false = retain)
   *
   * @param exportTableColIndex - the number of the column to get the key from
   *************************************************************************/

  public long exportUITable (JTable jTable, int exportTableColIndex, EZDBManager manager,
                             boolean exportAndDelete) throws Exception
  {
    DefaultTableModel tableModel = (DefaultTableModel) jTable.getModel();
    // The count is taken before any row is deselected or removed, since both change the selection.
    int numToExport = (jTable.getSelectedRowCount());

    // The preamble runs outside the try, so if it throws the postamble is not called; any failure
    // after it, including opening the file, still reaches the postamble.
    handler.doTableScanPreamble (context);

    recordCount = 0;
    discardCount = 0;

    try
    {
      // Opening before the loop means an export with no selected rows still produces a file with
      // header and footer.
      openFile();

      // Each pass handles the first selected row and then deselects or removes it, so
      // getSelectedRow() moves to the next selection. numToExport is fixed up front and the loop
      // stops on that count, not when the selection is empty.
      while (numToExport > 0)
      {
        int selRow = jTable.getSelectedRow();
        // The key column must hold Strings; any other cell type fails this cast.
        String cellKey = (String) jTable.getValueAt (selRow, exportTableColIndex);
        Object rec = null;

        String key = handler.getRealKeyFromKey (context, cellKey);
        rec = manager.findRow (key);
        // A selected key with no matching row stops the whole export. The finally block still runs
        // the postamble, but the partly written file is left open and is not rolled back.
        if (rec == null)
          throw new Exception ("ImpExpMgr: export: Got null record!  Id: '" + key + "'");

        // Allow the handler one crack at not exporting the record by discarding it
        if (handler.checkDiscardExportRecord (context, rec))
        {
          // Discarded rows still count towards recordCount below. For example, 5 selected rows
          // with 2 discarded return 5, and getDiscardRecordCount() gives 2.
          discardCount++;
          // Just de-select
          jTable.changeSelection (selRow, -1, true, false);
        }
        else
        {
          // Write the record
          outStream.println (formatRecord (rec));
          // Delete the record - remove both from the manager and also the table
          if (exportAndDelete)
          {
            // The record is written before it is deleted, so a failure while formatting it leaves
            // both the database row and the table row in place.
            manager.deleteRow (key);
            // The row index is read again because removeRow shifts the rows that follow. Once the
            // row is removed it is no longer selected, so no explicit deselect is needed.
            tableModel.removeRow (jTable.getSelectedRow());
          }
          else
            // I don't delete, just de-select
            jTable.changeSelection (selRow, -1, true, false);
        }

        numToExport--;
        recordCount++;
      }
      // If I got here, write the footer and close the file
      commit();

      return recordCount;
    }
    finally
    {
      handler.doTableScanPostamble (context);
    }
  }

  /*********************************************************************
   * 
   * importToDb
   * 
   *********************************************************************/

  public long importToDb (EZDBManager manager, boolean duplicatesAllowed,
                          boolean dupChkEnabled, boolean saveBadRecords,
                          EZDBManager dupChkManager) throws Exception
  {
    // Each side file is created only when its first record arrives, so an import with no bad,
    // duplicate or discarded records leaves no .bad, .dup or .dsc file.
    PrintStream dupOutStream = null;
    PrintStream badOutStream = null;
    PrintStream dscOutStream = null;

    // Auto-commit is off so all inserts become visible together at manager.commit(); the finally
    // block turns it back on.
    manager.setAutoCommit (false);

    recordCount = 0;
    dupCount = 0;
    badCount = 0;
    discardCount = 0;

    try
    {
      // dupChkManager is dereferenced only on the XML path below, so it may be null for the other
      // formats.
      String line = null;
      Object rec = null;

      // For XML the records are taken from the rows of dupChkManager instead of the import file
      Enumeration enumeration = null;

      // getMatchingRows(null) is expected to return every row; its elements are used directly as
      // records, without going through parseRecord.
      if (format == IMPEXP_FORMAT_XML)
        enumeration = dupChkManager.getMatchingRows (null).elements();
      else
        openFile(); // open the import file

      // For XML, records come from dupChkManager's rows and the import file itself is never opened
      // or read, so reader stays null on this path.
      Object item = format == IMPEXP_FORMAT_XML ? (enumeration.hasMoreElements() ? enumeration.nextElement() : null)
                                                : reader.readLine();
      while (item != null)
      {
        boolean parseError = false;
        String errMsg = null;

        // For XML, the item already is the record
        if (format == IMPEXP_FORMAT_XML)
          rec = item;
        else
        {
          line = (String) item;
          try
          {
            rec = parseRecord (line);
            // A null record only produces a message here. It still goes on to the discard check
            // and the insert.
            if (rec == null)
              System.out.println ("ImpExpManager parseRecord returned null record");
          }
          catch (Exception e)
          {
            e.printStackTrace();
            parseError = true;
            // recordCount + 1 is the 1-based number of the record being read. It matches the file
            // line number only while every line holds exactly one record.
            errMsg = "The following problem exists with the input record near line number " + (recordCount + 1) + ": "
                     + e.getMessage();
          }

          // If necessary, write the line of input to .bad
          if (parseError)
          {
            // The bad-line count is kept only when bad records are saved. Without saving, the
            // first parse error ends the import.
            if (saveBadRecords)
            {
              // The side file is named after the import file, for example lic.csv gives
              // lic.csv.bad, and an existing file of that name is overwritten.
              if (badOutStream == null)
                badOutStream = new PrintStream (new FileOutputStream (file.getAbsolutePath() + ".bad"));
              badOutStream.println (line);
              badCount++;
            }
            else
              throw new Exception (errMsg);
          }
        }

        if (!parseError)
        {
          if (handler.checkDiscardImportRecord (context, rec))
          {
            if (dscOutStream == null)
              dscOutStream = new PrintStream (new FileOutputStream (file.getAbsolutePath() + ".dsc"));
            // The discarded record is written in the import format, so an XML import writes XML
            // records to .dsc.
            dscOutStream.println (formatRecord (rec));

            discardCount++;
          }
          else
          {
            boolean dupFound = false;
            try
            {
              // A duplicate can be reported either by the return value or by
              // EZDBDuplicateKeyException; both paths go through the same duplicate handling.
              dupFound = manager.insertOrReplaceRow (rec, true, dupChkEnabled);
            }
            catch (EZDBDuplicateKeyException e)
            {
              dupFound = true;
            }

            if (dupFound)
            {
              // XML items have no source line, so the duplicate is rendered as XML text for the
              // .dup file and for the exception message.
              if (format == IMPEXP_FORMAT_XML)
                line = handler.createXmlRecord (new Boolean (false), rec);

              // Duplicates are only logged to .dup if either flag is set. Otherwise the first
              // duplicate aborts the import, and the finally block rolls back the database.
              if (duplicatesAllowed || dupChkEnabled)
              {
                if (dupOutStream == null)
                  dupOutStream = new PrintStream (new FileOutputStream (file.getAbsolutePath() + ".dup"));

                dupOutStream.println (line);
                dupCount++;
              }
              else
                throw new EZDBDuplicateKeyException ("Found duplicate record at line " + (recordCount + 1) + ": "
                                                     + line.substring (0, Math.min (30, line.length())) + "...");
            }
          }
        }

        // recordCount includes bad, discarded and duplicate records, not just the rows that were
        // inserted.
        recordCount++;

        // Get the next input record
        item = (format == IMPEXP_FORMAT_XML ? (enumeration.hasMoreElements() ? enumeration.nextElement() : null)
                                            : reader.readLine());
      }

      // The database is committed before the import file is closed; commit() is skipped for XML
      // because no reader was opened.
      manager.commit();
      if (format != IMPEXP_FORMAT_XML)
        commit();

      return recordCount;
    }
    finally
    {
      // This runs after a successful manager.commit() too, so rollback must have nothing left to
      // undo by then. File rollback is skipped for XML because no import file was opened.
      manager.rollback();
      manager.setAutoCommit (true);
      if (format != IMPEXP_FORMAT_XML)
        rollback();

      // Close errors are ignored so that a failure on one side file does not stop the others being
      // closed or replace the exception already in flight.
      if (dupOutStream != null)
      {
        try
        {
          dupOutStream.flush();
          dupOutStream.close();
        }
        catch (Exception ign)
        {}
      }

      if (badOutStream != null)
      {
        try
        {
          badOutStream.flush();
          badOutStream.close();
        }
        catch (Exception ign)
        {}
      }

      if (dscOutStream != null)
      {
        try
        {
          dscOutStream.flush();
          dscOutStream.close();
        }
        catch (Exception ign)
        {}
      }
    }
  }

  public long getRecordCount ()
  {
    return recordCount;
  }

  public long getDupRecordCount ()
  {
    return dupCount;
  }

  public long getBadRecordCount ()
  {
    return badCount;
  }

  public long getDiscardRecordCount ()
  {
    return discardCount;
  }

  /**
   * For example, fixString("x,y", ",") gives "x;y" and unfixString("x;y", ",") gives back "x,y".
   * encoding must not be empty when val is non-empty, or charAt throws.
   */
  public static String fixString (String val, String encoding)
  {
    if (val == null || val.length() == 0)
      return "[NULL]";

    // This replaces the first character of encoding with ';' and maps null or "" to "[NULL]".
    // unfixString reverses it, and both null and "[NULL]" come back as "".
    return val.replace (encoding.charAt (0), ';');
  }

  public static String unfixString (String val, String encoding)
  {
    if (val == null)
      return "";

    if (val.equals ("[NULL]"))
      return "";

    return val.replace (';', encoding.charAt (0));
  }

  /**
   * For example, fixString("x,y", ",", "|") gives "x|y".
   */
  public static String fixString (String val, String encoding, String nullString)
  {
    if (val == null || val.length() == 0)
      return "[NULL]";

    // Despite its name, nullString only supplies the replacement character; null or empty input
    // still gives the literal "[NULL]".
    return val.replace (encoding.charAt (0), nullString.charAt (0));
  }

  public static String unfixString (String val, String encoding, String nullString)
  {
    if (val == null)
      return "";

    if (val.equals ("[NULL]"))
      return "";

    return val.replace (nullString.charAt (0), encoding.charAt (0));
  }

  public static String fixNullString (String val)
  {
    // Maps null to the empty string and returns any other value unchanged.
    return (val == null ? "" : val);
  }

  public static int getFileFormat (String fileName)
  {
    return getFileFormat (fileName, false);
  }

  /********************************************************************************************
   * getFileFormat
   *
   *    returns the file format derived from the file extension
   *
   *    parameter conly is for cases where we only support certain types of string based transfers
   *
   ********************************************************************************************/

  public static int getFileFormat (String fileName, boolean conly)
  {
    // The extension is the text after the last dot, or the whole name if there is no dot. For
    // example, "lic.CSV" gives "CSV", which matches csv because the comparison ignores case.
    String extension = fileName.substring ((fileName.lastIndexOf (".") + 1), fileName.length());

    if (extension.equalsIgnoreCase (IMPEXP_XML_FILE_EXTENSION))
      return IMPEXP_FORMAT_XML;

    if (extension.equalsIgnoreCase (IMPEXP_CSV_FILE_EXTENSION))
      return IMPEXP_FORMAT_CSV;

    if (extension.equalsIgnoreCase (IMPEXP_TAB_FILE_EXTENSION))
      return IMPEXP_FORMAT_TAB;

    // With conly set, only XML, CSV and TAB are recognized; for example, "keys.txt" then gives 0
    // instead of IMPEXP_FORMAT_TXT.
    if (!conly && extension.equalsIgnoreCase (IMPEXP_TXT_FILE_EXTENSION))
      return IMPEXP_FORMAT_TXT;

    if (!conly && extension.equalsIgnoreCase (IMPEXP_INI_FILE_EXTENSION))
      return IMPEXP_FORMAT_INI;

    if (!conly && extension.equalsIgnoreCase (IMPEXP_KEY_FILE_EXTENSION))
      return IMPEXP_FORMAT_KEY;

    // 0 means the format is unknown; formatRecord and parseRecord reject it with an exception.
    return 0;
  }

  /********************************************************************************************
   * openFile
   *
   ********************************************************************************************/

  private void openFile () throws Exception
  {
    // Repeated calls are harmless while the file is open. The file can only be reopened after
    // commit() or rollback() has cleared open.
    if (open)
      return;

    // An import needs an existing file, while an export creates an empty one if it is missing.
    if (!file.exists())
      if (!export)
        throw new Exception ("File '" + file.getAbsolutePath() + "' does not exist.");
      else
        file.createNewFile();

    if (export)
    {
      // Opening the FileOutputStream truncates the file, and the header is written before any
      // record.
      // XML files declare UTF-8 in their header, so they are written in it; the others use the
      // platform's charset, as the import reads them.
      outStream = format == IMPEXP_FORMAT_XML ? new PrintStream (new FileOutputStream (file.getAbsolutePath()), false, "UTF-8")
                                              : new PrintStream (new FileOutputStream (file.getAbsolutePath()));
      String header = getHeader();
      if (header != null)
        outStream.println (header);
    }
    else
    {
      // Import only works for formats whose handler returns no header and no footer, because every
      // input line is parsed as a record. KEY and INI always pass this check, since they have
      // neither.
      if (getHeader() != null || getFooter() != null)
        throw new Exception ("Cannot import a file format having headers and / or footers");

      // The import file is read in the platform's default charset.
      reader = new BufferedReader (new InputStreamReader (new FileInputStream (file)));
    }
    // open is set only after the stream or reader exists, so a failure above leaves the manager
    // closed.
    open = true;
  }

  /********************************************************************************************
   * getHeader
   *
   ********************************************************************************************/

  private String getHeader ()
  {
    // INI and KEY, and any unknown format, have no header; getFooter below follows the same rule.
    switch (format)
    {
      case IMPEXP_FORMAT_XML:
        return handler.getXmlHeader (context);

      case IMPEXP_FORMAT_CSV:
        return handler.getCsvHeader (context);

      case IMPEXP_FORMAT_TAB:
        return handler.getTabHeader (context);

      case IMPEXP_FORMAT_TXT:
        return handler.getTxtHeader (context);

      default:
        return null;
    }
  }

  /********************************************************************************************
   * getFooter
   *
   ********************************************************************************************/

  private String getFooter ()
  {
    switch (format)
    {
      case IMPEXP_FORMAT_XML:
        return handler.getXmlFooter (context);

      case IMPEXP_FORMAT_CSV:
        return handler.getCsvFooter (context);

      case IMPEXP_FORMAT_TAB:
        return handler.getTabFooter (context);

      case IMPEXP_FORMAT_TXT:
        return handler.getTxtFooter (context);

      default:
        return null;
    }
  }

  /********************************************************************************************
   * formatRecord
   *
   ********************************************************************************************/

  private String formatRecord (Object rec) throws Exception
  {
    // Unlike getHeader and getFooter, which return null, an unknown format is an error here.
    switch (format)
    {
      case IMPEXP_FORMAT_XML:
        return handler.createXmlRecord (context, rec);

      case IMPEXP_FORMAT_CSV:
        return handler.createCsvRecord (context, rec);

      case IMPEXP_FORMAT_TAB:
        return handler.createTabRecord (context, rec);

      case IMPEXP_FORMAT_TXT:
        return handler.createTxtRecord (context, rec);

      case IMPEXP_FORMAT_INI:
        return handler.createIniRecord (context, rec);

      case IMPEXP_FORMAT_KEY:
        return handler.createKeyRecord (context, rec);

      default:
        throw new Exception ("Internal error: invalid file format " + format);
    }
  }

  /********************************************************************************************
   * parseRecord
   *
   ********************************************************************************************/

  private Object parseRecord (String line) throws Exception
  {
    // Only XML, CSV, TAB and TXT can be parsed, so importing INI or KEY files fails on the first
    // line.
    switch (format)
    {
      case IMPEXP_FORMAT_XML:
        return handler.parseXmlRecord (context, line);

      case IMPEXP_FORMAT_CSV:
        return handler.parseCsvRecord (context, line);

      case IMPEXP_FORMAT_TAB:
        return handler.parseTabRecord (context, line);

      case IMPEXP_FORMAT_TXT:
        return handler.parseTxtRecord (context, line);

      default:
        throw new Exception ("Internal error: invalid file format " + format);
    }
  }
}
