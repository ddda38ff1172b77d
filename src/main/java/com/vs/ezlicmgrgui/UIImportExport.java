/*
 * Runs record import and export between a file and a database from Swing actions, using a file
 * chooser found through the source component's "dialogURI" client property. The ImpExpInterface
 * passed in supplies the database managers and, for export, the table to write out, while
 * ImpExpManager does the actual transfer and counts duplicate, bad and discarded records. Both
 * paths first check the chosen name with validateFileName and then map its extension to a format,
 * stopping on format 0. Results and errors are reported to the user in message dialogs, not
 * returned.
 */
package com.vs.ezlicmgrgui;

import com.elmerix.Resource;
import com.elmerix.xalt.Hyperlink;
import com.vs.ezdbmgr.EZDBManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;

public class UIImportExport
{
	/**
	 * Upper limit, in characters, on the chosen file's name without its directory;
	 * validateFileName checks it only after the whitespace check passes.
	 */
	public static final int MAXFILENAMELENGTH     = 100;

	public static void importRecords(Object core, ActionEvent event, ImpExpInterface ie, String discardLabel)
	{
		JComponent c = null;
		try
		{
			c = (JComponent)event.getSource();
			Hyperlink link = (Hyperlink)c.getClientProperty("dialogURI");
			// The chooser carries the import options as its own client properties, so it must come
			// from a resource that sets ignoreBadCheckbox, ignoreDupRecsRadio and
			// acceptDupRecsRadio, or the casts and isSelected calls below fail into the catch.
			JFileChooser chooser = (JFileChooser)Resource.getCore(link.getURL());
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
			{
				JCheckBox ignoreBadCheckbox = (JCheckBox)chooser.getClientProperty("ignoreBadCheckbox");
				JRadioButton errorDupRecsRadio = (JRadioButton)chooser.getClientProperty("errorDupRecsRadio");
				JRadioButton ignoreDupRecsRadio = (JRadioButton)chooser.getClientProperty("ignoreDupRecsRadio");
				JRadioButton acceptDupRecsRadio = (JRadioButton)chooser.getClientProperty("acceptDupRecsRadio");
				File file = chooser.getSelectedFile();
				if (file != null)
				{
					// The name is validated before the format lookup, so a bad name shows its own
					// dialog and the extension message never appears.
					if (validateFileName(c, file) == false)
						return;

					String fn = file.getAbsolutePath();
					int fmt = ImpExpManager.getFileFormat(fn, true);
					// format 0: unrecognized extension
					if (fmt == 0)
					{
						JOptionPane.showMessageDialog(c,"Invalid file name extension.  Valid extensions are csv, tab and xml.","Import Error",JOptionPane.ERROR_MESSAGE);
						return;
					}

					EZDBManager dbm = ie.makeDbm(core);
					EZDBManager secondDbm = null;
					boolean ignoreBad = ignoreBadCheckbox.isSelected();
					boolean ignoreDup = ignoreDupRecsRadio.isSelected();
					boolean acceptDup = acceptDupRecsRadio.isSelected();
					// Only XML imports get a second manager, built from the file itself; for csv
					// and tab it stays null.
					if (fmt == ImpExpManager.IMPEXP_FORMAT_XML)
						secondDbm = ie.makeImportDbm(core, fn);

					// The fourth argument is false here and true in exportRecords, and no core
					// object is passed for import.
					ImpExpManager mgr = new ImpExpManager(ie, null, fn, false, fmt);
					long numRecsImported = mgr.importToDb(dbm, ignoreDup, acceptDup, ignoreBad, secondDbm);
					long numRecsDup      = mgr.getDupRecordCount();
					long numRecsBad      = mgr.getBadRecordCount();
					long numRecsDsc      = mgr.getDiscardRecordCount();

					String msg = "Total records processed during import: "+numRecsImported;
					// Worked example: 100 processed, 3 bad, 2 discarded, 5 duplicates gives 95
					// when duplicates are ignored (they are not subtracted) and 90 otherwise.
					msg += "\nNumber of records successfully processed: "+(numRecsImported - (numRecsBad+numRecsDsc+(ignoreDup==true?0l:numRecsDup)));
					if (numRecsBad > 0)
						msg += ("\nNumber of defective records rejected: "+numRecsBad+". These are available in file '"+fn+".bad.");
					if (numRecsDup > 0)
					{
						String action = "discarded";
						// Both the error and accept radio choices leave ignoreDup false, so either
						// one reports duplicates as applied.
						if (ignoreDup == false)
							action = "applied";
						msg += ("\nNumber of duplicate records "+action+": "+numRecsDup+".  These are available in file '"+fn+".dup'.");
					}
					if (numRecsDsc > 0)
						msg += ("\nNumber of "+discardLabel+" records discarded: "+numRecsDsc+".  These are available in file '"+fn+".dsc.");
					JOptionPane.showMessageDialog(c,msg,"Import Summary",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a class cast on a missing client property, ends up here with
			// its message shown and its stack trace printed.
			JOptionPane.showMessageDialog(c,e.getMessage(),"Import Error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Key exports get their own file filter and key column; every other exporter is limited to the
	 * non-key extensions.
	 */
	public static void exportRecords(Object core, ActionEvent event, ImpExpInterface ie, String tableName, String discardLabel)
	{
		JComponent c         = null;

		try
		{
			c = (JComponent)event.getSource();
			Hyperlink link = (Hyperlink)c.getClientProperty("dialogURI");
			JFileChooser chooser = (JFileChooser)Resource.getCore(link.getURL());
			if (ie instanceof KeyImpExpImpl)
			{
				// Only key exporters replace the chooser's filter list; every other exporter uses
				// whatever filters the chooser already holds.
				chooser.resetChoosableFileFilters();
				chooser.addChoosableFileFilter(new KeyFileFilter(new String[] { "csv","ini","key","tab","txt","xml" }, "Key Export Files (csv ini key tab txt xml)"));
			}

			if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
			{
				File file = chooser.getSelectedFile();
				if (file != null)
				{
					String fn = file.getAbsolutePath();
					// Validation here comes after the path is read, but nothing is written before
					// it passes.
					if (validateFileName(c, file) == false)
						return;

					JTable table = ie.getUITable(core, c, tableName);
					JCheckBox purgeCheckbox = (JCheckBox)chooser.getClientProperty("purge");
					int fmt = ImpExpManager.getFileFormat(fn);
					// format 0: unrecognized extension
					if (fmt == 0)
					{
						JOptionPane.showMessageDialog(c,"Invalid file name extension.  Valid extensions are csv, key, ini, tab, txt and xml.","Export Error",JOptionPane.ERROR_MESSAGE);
						return;
					}
					// formats 5 and 6 are only allowed for key exports
					if ((fmt == ImpExpManager.IMPEXP_FORMAT_INI ||
						fmt == ImpExpManager.IMPEXP_FORMAT_KEY) && ie instanceof KeyImpExpImpl == false)
					{
						JOptionPane.showMessageDialog(c,"Invalid file name extension for this export type.\nValid extensions for this export are csv, tab, txt and xml.","Export Error",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					EZDBManager dbm = ie.makeDbm(core);
					ImpExpManager mgr = new ImpExpManager(ie, core, fn, true, fmt);
					// Keys are looked up by the id in column 6; all other exporters use column 0.
					int keyColumn = (ie instanceof KeyImpExpImpl)?6:0;
					// exportUITable's return value includes discarded records, so the discard
					// count is taken off: 10 returned with 2 discarded reports 8.
					long numRecsExported = mgr.exportUITable(table, keyColumn, dbm, purgeCheckbox.isSelected()) - mgr.getDiscardRecordCount();

					// A count of exactly 1 takes the singular wording and any other count, 0
					// included, takes the plural.
					String msg = ""+numRecsExported+(numRecsExported==1?" record was":" records were")+" successfully exported";
					if (purgeCheckbox.isSelected())
						msg += " and purged from key database";
					msg += ".";
					if (mgr.getDiscardRecordCount() > 0)
						msg += "\n"+mgr.getDiscardRecordCount()+" "+discardLabel+(mgr.getDiscardRecordCount()==1?" record was":" records were")+" not exported.";
					JOptionPane.showMessageDialog(c,msg,"Export Summary",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		catch (Exception e)
		{
			// A FileNotFoundException is shown as a file-access problem, while any other exception
			// shows its own message; unlike import, no stack trace is printed.
			if (e instanceof FileNotFoundException)
				JOptionPane.showMessageDialog(c,"There seems to be an access violation on the \nexported target file.  Please check to see if\nyou already have the file open in another program.","File Access Error",JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(c,e.getMessage(),"Export Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Checks only the last part of the path, shows at most one error (the first rule broken) and
	 * returns whether the name passed.
	 */
	public static boolean validateFileName(JComponent c, File file)
	{
		String errmsg = null;
		String fn = file.getName();

		// A trim length mismatch catches leading or trailing whitespace, and the indexOf checks
		// catch an embedded space or tab.
		if (fn.length() != fn.trim().length() || fn.indexOf(' ') >= 0 || fn.indexOf('\t') >= 0)
			errmsg = "File name cannot have whitespace characters embedded in it";
		else if (fn.length() > MAXFILENAMELENGTH)
			errmsg = "File name length cannot exceed " + MAXFILENAMELENGTH + " characters";
		else if (fn.length() <= 3 || (fn.lastIndexOf('.') != (fn.length() - 4)))
			errmsg = "File name must have the form x*.xxx";

		if (errmsg != null)
			JOptionPane.showMessageDialog(c,errmsg,"Invalid File Name Format",JOptionPane.ERROR_MESSAGE);
		
		return (errmsg == null)?true:false;
	}
}
