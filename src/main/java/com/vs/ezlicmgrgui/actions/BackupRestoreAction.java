/*
 * Backs up and restores the license manager's state: three data files under the working
 * directory's data folder, plus an encoded keyword=value form of the current configuration, all
 * stored as entries of one zip archive. Backup runs from a file dialog through
 * validateBackupFileName to doBackup. doBackup copies the data files line by line and adds a
 * temporary config file built by buildConfigString and Crypt.encode. Restore runs from a dialog to
 * doRestore, which stages data entries, decodes and checks the config entry, writes it as a
 * serialized object, and only then swaps the staged files into place. All paths are resolved
 * against the user.dir system property.
 */
package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicgen.EzLicenseVendorLuPolicy;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.KeyFileFilter;
import com.vs.ezlicmgrgui.Mediator;
import com.vs.ezlicmgrgui.VendorLicense;
import com.vs.ezlicmgrgui.models.ActiveKeysTableModel;
import com.vs.ezlicmgrgui.models.OptionsChooserTableModel;
import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicExceptionConfig;
import com.vs.ezlicrun.EzLicExceptionOS;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Swing action whose actionPerformed only reports an error; the work is done by the backup and
 * restore methods and their static counterparts, which take the source component directly.
 */
public class BackupRestoreAction extends AbstractAction {
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Extension required for ordinary backups; validateBackupFileName appends it when the chosen
     * name has no dot, and rejects any other extension.
     */
    private static final String BACKUP_EXTENSION = "ezb";
    /**
     * Extension for final backups, whose config string carries a deactivateTs field; doRestore
     * refuses any backup that has that field.
     */
    private static final String FINAL_BACKUP_EXTENSION = "ezbf";
    /**
     * Limit on the bare file name, not the full path, enforced in validateBackupFileName.
     */
    private static final int MAX_FILE_NAME_LENGTH = 128;

    /**
     * This name is used both for the config entry inside the archive and for the staging file
     * under the backup directory. doRestore tells the config entry apart from data entries only by
     * this exact entry name.
     */
    private static final String TEMP_CONFIG_FILE_NAME = ".ezctmp";

    /**
     * Token passed to every Crypt.encode and Crypt.decode call in this class; encoding and
     * decoding must use the same token and key or parseConfigFields gets unreadable input.
     */
    private static final String CRYPT_TOKEN = "dyAuYCM/bV==";
    /**
     * Key for the configuration string, shared by writeConfigToTempFile, readTempConfig and
     * parseConfigString.
     */
    private static final String CONFIG_KEY = "CONFIG_KEY_PLACEHOLDER";
    /**
     * Key used only to decode the password argument of parseConfigString before it is compared.
     */
    private static final String VENDOR_PWD_KEY = "VENDOR_PWD_KEY_PLACEHOLDER";
    /**
     * parseConfigString accepts a decoded password equal to either this value or the next one.
     */
    private static final String VENDOR_PWD = "VENDOR_PASSWORD_PLACEHOLDER";
    private static final String VENDOR_PWD_ALT = "VENDOR_PASSWORD_ALT_PLACEHOLDER";

    /**
     * Holds the result of parsing a configuration string: the rebuilt configuration, and
     * deactivateDate, which stays null unless the string had a deactivateTs field.
     */
    public static class XConfig {
        public EzLicenseConfig config;
        public Date deactivateDate;

        /**
         * Used by parseConfigFields, which fills both fields after construction.
         */
        public XConfig(){}

        public XConfig(EzLicenseConfig config, Date deactivateDate) {
            this.config = config;
            this.deactivateDate = deactivateDate;
        }
    }

    /**
     * Only shows a system error naming this action as unimplemented; backup and restore have to be
     * called directly.
     */
    public void actionPerformed(ActionEvent event) {
        EZLicenseManager.displaySystemError((JComponent) event.getSource(), new Throwable(), "unimplemented BackupRestoreAction");
    }

    /**
     * Returns early unless UninstAction.checkValidInstallation accepts the installation. It then
     * asks for a save location starting at ./backup and writes a non-final backup; the encoded
     * config string that doBackup returns is not used here. Any exception is shown through
     * displaySystemError.
     */
    public void backup(ActionEvent event) {
        if (!UninstAction.checkValidInstallation((JComponent) event.getSource())) {
            return;
        }
        // Declared outside the try so the catch block can use it as the error dialog's parent.
        JComponent source = null;
        try {
            source = (JComponent) event.getSource();
            File file = doSimpleFileDialog(
                    source,
                    false,
                    "Backup",
                    "Backup EasyLicenser Configuration And Data Files",
                    "Backup EasyLicenser State",
                    "./backup",
                    BACKUP_EXTENSION,
                    false,
                    new String[]{BACKUP_EXTENSION},
                    "EasyLicenser Backup Files (." + BACKUP_EXTENSION + ")");

            // Null means the user cancelled, or validateBackupFileName already showed why the name
            // was rejected.
            if (file != null) {
                doBackup(file, false);
            }

        } catch (Exception exc) {
            EZLicenseManager.displaySystemError(source, exc, null);
        }
    }

    /**
     * Unlike backup, this does no installation check, starts the dialog in the parent directory
     * and requires the .ezbf extension. Returns the encoded config string with deactivateTs added,
     * or null when the dialog is cancelled, the name is rejected or the backup fails; failures are
     * shown, not thrown.
     */
    public static String backupFinal(JComponent source) {
        String migraConfigStr = null;
        try {
            File file = doSimpleFileDialog(
                    source,
                    false,
                    "Final Backup",
                    "Final Backup EasyLicenser Configuration And Data Files",
                    "Backup EasyLicenser State",
                    "..",
                    FINAL_BACKUP_EXTENSION,
                    false,
                    new String[]{FINAL_BACKUP_EXTENSION},
                    "Final EasyLicenser Backup File (." + FINAL_BACKUP_EXTENSION + ")");

            if (file != null) {
                migraConfigStr = doBackup(file, true);
            }

        } catch (Exception exc) {
            EZLicenseManager.displaySystemError(source, exc, null);
        }
        return migraConfigStr;
    }

    /**
     * After doRestore succeeds, this clears the active-keys table, the customer, product, custom
     * key data and custom cookie fields, and the options table. It then invalidates VendorLicense
     * and refreshes the VendorLicenseAction held in the source's "vmediator" client property.
     * Config and OS exceptions get their own dialogs; all others go to displaySystemError.
     */
    public void restore(ActionEvent event) {
        if (!UninstAction.checkValidInstallation((JComponent) event.getSource())) {
            return;
        }
        JComponent source = null;
        try {
            source = (JComponent) event.getSource();
            File file = doSimpleFileDialog(
                    source,
                    true,
                    "Restore",
                    "Restore EasyLicenser Configuration And Data Files From Backup",
                    "Restore EasyLicenser State",
                    "./backup",
                    BACKUP_EXTENSION,
                    false,
                    new String[]{BACKUP_EXTENSION},
                    "EasyLicenser Backup Files (." + BACKUP_EXTENSION + ")");

            if (file != null) {
                // Checked here so a missing file gets a plain message instead of the exception
                // doRestore would throw.
                if (!file.exists()) {
                    JOptionPane.showMessageDialog(source,
                            "No such file: " + file.getAbsolutePath(),
                            "Invalid File Name",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                doRestore(source, file);
                // The UI is reset only when doRestore returns normally; if it throws, the
                // displayed data is left as it was.
                Mediator med = EZLicenseManager.GetMediator();
                JTable activeKeysTbl = med.getActiveKeysTable();
                ActiveKeysTableModel ptm = (ActiveKeysTableModel) activeKeysTbl.getModel();
                ptm.setRowCount(0);
                med.getCustomerField().setText(null);
                med.getProductField().setText(null);
                med.getCustomKeyDataField().setText(null);
                med.getCustomCookieField().setText(null);
                JTable optTbl = med.getOptionsTable();
                OptionsChooserTableModel otm = (OptionsChooserTableModel) optTbl.getModel();
                otm.setRowCount(0);
                VendorLicense.invalidate();
                // The source component must carry a VendorLicenseAction under "vmediator". Without
                // it, the exception raised here reaches the generic handler after the restore has
                // already been applied.
                VendorLicenseAction vla = (VendorLicenseAction) ((JComponent) event.getSource()).getClientProperty("vmediator");
                vla.refreshDisplayData();
            }

        } catch (EzLicExceptionConfig exc) {
            JOptionPane.showMessageDialog(source,
                    "A configuration error occurred.  Message:\n" + exc.getMessage(),
                    "Configuration Error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (EzLicExceptionOS exc) {
            JOptionPane.showMessageDialog(source,
                    "An operating system error occurred.  Message:\n" + exc.getMessage(),
                    "Operating System Error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception exc) {
            EZLicenseManager.displaySystemError(source, exc, null);
        }
    }

    /**
     * Variant for callers without an event. It skips the installation check, the existence check
     * and the UI reset, so a missing file surfaces as doRestore's exception under the "Restore"
     * heading. Returns true only when a file was chosen and doRestore completed.
     */
    public static boolean restore(JComponent source) {
        boolean isSuccess = false;
        try {
            File file = doSimpleFileDialog(
                    source,
                    true,
                    "Restore",
                    "Restore EasyLicenser Configuration And Data Files From Backup",
                    "Restore EasyLicenser State",
                    "./backup",
                    BACKUP_EXTENSION,
                    false,
                    new String[]{BACKUP_EXTENSION},
                    "EasyLicenser Backup Files (." + BACKUP_EXTENSION + ")");

            if (file != null) {
                doRestore(source, file);
                VendorLicense.invalidate();
                isSuccess = true;
            }

        } catch (EzLicExceptionConfig exc) {
            JOptionPane.showMessageDialog(source,
                    "A configuration error occurred.  Message:\n" + exc.getMessage(),
                    "Configuration Error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (EzLicExceptionOS exc) {
            JOptionPane.showMessageDialog(source,
                    "An operating system error occurred.  Message:\n" + exc.getMessage(),
                    "Operating System Error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception exc) {
            EZLicenseManager.displaySystemError(source, exc, "Restore");
        }
        return isSuccess;
    }

    /**
     * Shows a blocking single-selection chooser rooted at rootDir, with one filter built from
     * validExtensions and description. Returns the chosen file after validateBackupFileName has
     * checked it, possibly with mandatoryExtension appended, or null on cancel or rejection.
     */
    public static File doSimpleFileDialog(Component source,
                                          boolean isOpen,
                                          String approveActionText,
                                          String approveActionTT,
                                          String title,
                                          String rootDir,
                                          String mandatoryExtension,
                                          boolean isAllowAll,
                                          String[] validExtensions,
                                          String description
    ) {
        File selFile = null;
        //Set up the file chooser.
        JFileChooser fchDialog = new JFileChooser(new File(rootDir));
        fchDialog.setApproveButtonText(approveActionText);
        fchDialog.setApproveButtonToolTipText(approveActionTT);
        fchDialog.setControlButtonsAreShown(true);
        fchDialog.setDialogTitle(title);
        // Open or save mode only changes the chooser's semantics; showDialog below still sets the
        // approve button text itself.
        fchDialog.setDialogType(isOpen ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);

        // Turning off the accept-all filter before adding KeyFileFilter leaves that filter as the
        // only choice in the list.
        fchDialog.setAcceptAllFileFilterUsed(false);
        //Clear all the old filters.
        fchDialog.resetChoosableFileFilters();
        //Add a custom file filter in its place.
        fchDialog.addChoosableFileFilter(new KeyFileFilter(validExtensions, description));

        fchDialog.setFileHidingEnabled(true);
        // Directories can be picked too, and are then validated like file names. For example,
        // picking a directory named "backup" (no dot) yields "backup.ezb" beside it in the parent
        // directory.
        fchDialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fchDialog.setMultiSelectionEnabled(false);
        int returnVal = fchDialog.showDialog(source, approveActionText);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            selFile = fchDialog.getSelectedFile();
        }
        if (selFile != null) {
            selFile = validateBackupFileName(source, selFile, mandatoryExtension);
            if (selFile == null) {
                return null;
            }
        }
        return selFile;
    }

    /**
     *
     * @param selFile an existing or non-existing file
     * @param isFinal whether to mark the saved configuration as deactivated
     * @return the encrypted configuration string
     * @throws Exception
     */
    public static String doBackup(File selFile, boolean isFinal) throws Exception {
        // Rename an existing file to <name>.save and open a new one having the requested
        // file name.
        if (selFile.exists()) {
            // Any older .save copy is deleted first so the rename has a free target; this way only
            // the one previous backup is kept.
            String newName = selFile.getAbsolutePath();
            String saveName = newName + ".save";
            File saveFile = new File(saveName);
            saveFile.delete();
            selFile.renameTo(saveFile);
            selFile = new File(newName);
        }
        // Entries go in a fixed order: the three data files, then the config entry. addFileToZip
        // skips a data file that does not exist, so an archive can hold as little as the config
        // entry.
        FileOutputStream fos = new FileOutputStream(selFile);
        ZipOutputStream zippedOut = new ZipOutputStream(fos);
        addFileToZip(zippedOut, getDataFile("data", "ezlicdb"));
        addFileToZip(zippedOut, getDataFile("data", "ezcustdb"));
        addFileToZip(zippedOut, getDataFile("data", "ezproddb"));

        // The config is written to backup/.ezctmp under user.dir before it is zipped, so that
        // directory must exist. The same encoded string is kept and returned to the caller.
        MyFile myFile = writeConfigToTempFile(isFinal);
        String encodedString = myFile.encodedString;
        addFileToZip(zippedOut, myFile.confFile);
        // Ends the config entry before close writes the zip directory; the temporary file is
        // removed only after the archive is complete.
        zippedOut.closeEntry();
        zippedOut.close();
        myFile.confFile.delete();
        return encodedString;
    }

    /**
     * Each entry is named by the bare file name, which is exactly what doRestore matches on when
     * it restores. A file that does not exist is skipped without error.
     */
    private static void addFileToZip(ZipOutputStream zippedOut, File inFile) throws Exception {
        if (!inFile.exists()) {
            return;
        }
        zippedOut.putNextEntry(new ZipEntry(inFile.getName()));
        FileInputStream fis = new FileInputStream(inFile);
        writeFileToStream(zippedOut, inFile);
        fis.close();
    }

    /**
     * Copies text line by line, so line endings become the platform separator and a last line with
     * no terminator gains one. Characters are decoded and re-encoded with the platform default
     * charset.
     */
    private static void writeFileToStream(ZipOutputStream zippedOut, File inFile) throws Exception {
        String oneLine;
        BufferedReader bisReader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
        PrintStream psOut = new PrintStream(zippedOut);
        while ((oneLine = bisReader.readLine()) != null) {
            psOut.println(oneLine);
        }
        // Flushed but not closed: closing the PrintStream would also close the shared
        // ZipOutputStream before the remaining entries are written.
        psOut.flush();
        bisReader.close();
    }

    /**
     * Reads entries in archive order. For the config entry, a current eval configuration is
     * deactivated and replaced, while any other existing configuration is kept and the user is
     * told. Data entries are written beside their targets as "<name>.restore". Targets are
     * replaced only after every entry has been read without error, and the finally block removes
     * any staged file left over.
     */
    public static void doRestore(JComponent source, File restoreFile) throws Exception {
        if (!restoreFile.exists()) {
            throw new Exception("Backup file " + restoreFile.getAbsolutePath() + " does not exist!");
        }
        // This stream is shared with copyStreamToFile for every entry; reads on it stop at the end
        // of the current entry, which is what lets each entry be copied separately.
        ZipInputStream zippedIn = new ZipInputStream(new FileInputStream(restoreFile));
        ZipEntry ze = null;
        File desFile = null;
        // Data files are restored under a temporary name and put in place only once the whole
        // backup, its configuration included, has been accepted.
        Vector restored = new Vector();
        try {
            while ((ze = zippedIn.getNextEntry()) != null) {
                if (ze.getName().equals(TEMP_CONFIG_FILE_NAME)) {
                    EzLicenseConfig curConfig = null;
                    try {
                        curConfig = EzLicenseConfig.loadConfig();
                    } catch (Exception exc) {}
                    // A configuration that cannot be loaded counts as absent. A userName of "eval"
                    // marks an installation that is deactivated and replaced without asking.
                    if (curConfig != null && curConfig.getUserName().equals("eval")) {
                        // silently deactivate current eval configuration
                        EzLicenseFullInfo.deactivateEzlmInstallation("eval");
                        curConfig = null;
                    }
                    // The backup's configuration is applied only when no current configuration
                    // remains, either because none could be loaded or because an eval one was just
                    // deactivated.
                    if (curConfig == null) {
                        desFile = getTempConfigFile();
                        // Staged at the fixed backup/.ezctmp path because readTempConfig reads
                        // only from there.
                        copyStreamToFile(desFile, zippedIn);
                        XConfig xconfig = readTempConfig();
                        // readTempConfig yields null for a token without "=", an unknown keyword,
                        // a bad or negative number, or a missing vsn.
                        if (xconfig == null) {
                            EzLicExceptionBase.throwLicenseException("Backup file is corrupt", 11);
                        }
                        // Only final backups carry deactivateTs, so any final backup is refused at
                        // this point.
                        if (xconfig.deactivateDate != null) {
                            EzLicExceptionBase.throwLicenseException("Backup file is for a deactivated installation", 11);
                        }
                        desFile.delete();
                        EzLicenseConfig bkConfig = xconfig.config;
                        // Formats the id for the message: 1100 becomes "1100" and then "1.1.00",
                        // the same form as the current version shown below; ids of any other
                        // length stay as plain digits.
                        String bkVsn = String.valueOf(bkConfig.getVsnId());
                        if (bkVsn.length() == 4) {
                            bkVsn = String.valueOf(bkVsn.charAt(0)) + "." + bkVsn.charAt(1) + "." + bkVsn.substring(2);
                        }
                        // Backups of newer releases are refused; backups of this release only restore
                        // on the original installation directory and host.
                        if (bkConfig.getVsnId() > 1100 || bkConfig.getVsnId() == 1100 &&
                                (!bkConfig.getInstallDir().equals(System.getProperty("user.dir")) ||
                                 !bkConfig.getHostName().equals(InetAddress.getLocalHost().getHostName()))) {
                            // && binds tighter than ||, so directory and host are compared only
                            // when the id is exactly 1100. Examples: 1200 gets the newer-version
                            // message; 1100 with a stored installDir of /a while user.dir is /b
                            // gets the same-release message; 1000 passes.
                            EzLicExceptionBase.throwLicenseException(bkConfig.getVsnId() > 1100
                                    ? "Your backup appears to have been generated using a \nnewer version " +
                                      bkVsn + " of EasyLicenser \n" +
                                      "than the current version " + "1.1.00" + ".\n" +
                                      "Only backward compatibility is supported."
                                    : "A restore from a previous backup based on the same \n" +
                                      "EasyLicenser release is only allowed on the original\n" +
                                      "installation directory and host.  Your original \n" +
                                      "installation directory is " + bkConfig.getInstallDir() + ".\n" +
                                      "Your current installation directory is " +
                                      System.getProperty("user.dir") + ".  Your original host\n" +
                                      "is " + bkConfig.getHostName() + ".  Your current host is\n" +
                                      InetAddress.getLocalHost().getHostName() + ".", 11);
                        }
                        // Backups from earlier releases lose their install directory and host name
                        // before being saved, so no location is carried over.
                        if (bkConfig.getVsnId() < 1100) {
                            bkConfig.setInstallDir(null);
                            bkConfig.setHostName(null);
                        }
                        // Overwrites user.dir/ezconfig with the Java-serialized configuration;
                        // this happens before any data file is swapped in.
                        File configFile = getConfigFile();
                        FileOutputStream fos = new FileOutputStream(configFile);
                        ObjectOutput out = new ObjectOutputStream(fos);
                        out.writeObject(bkConfig);
                        out.flush();
                        out.close();
                        // Runs only after ezconfig has been written, passing user.dir as the
                        // installation directory.
                        UninstAction.createInstallation(null, System.getProperty("user.dir"), true);
                    } else {
                        // Reached only when an existing non-eval configuration is kept; the data
                        // entries in the archive are still restored.
                        JOptionPane.showMessageDialog(source,
                                "Skipping restore of configuration.  Existing\n" +
                                "configuration has production license units.",
                                "Skipping Configuration Restore",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    // Only these three entry names are accepted as data; each maps to the file of
                    // the same name in the data directory.
                    if (ze.getName().equals("ezlicdb")) {
                        desFile = getDataFile("data", ze.getName());
                    } else if (ze.getName().equals("ezcustdb")) {
                        desFile = getDataFile("data", ze.getName());
                    } else if (ze.getName().equals("ezproddb")) {
                        desFile = getDataFile("data", ze.getName());
                    } else {
                        // An unknown entry aborts the whole restore and the finally block removes
                        // the staged files. A config entry read earlier in the archive has already
                        // been written by then.
                        throw new Exception("Invalid EasyLicenser Backup File");
                    }
                    // Staging beside the target leaves the current data file untouched until every
                    // entry has been read.
                    copyStreamToFile(new File(desFile.getPath() + ".restore"), zippedIn);
                    restored.addElement(desFile);
                }

                zippedIn.closeEntry();
            }
            // Reached only when the loop ends with no exception; each original is deleted so the
            // staged file can be renamed onto its name.
            for (int i = 0; i < restored.size(); i++) {
                File f = (File) restored.elementAt(i);
                f.delete();
                new File(f.getPath() + ".restore").renameTo(f);
            }
        } finally {
            // After a successful swap the staged names no longer exist, so these deletes only
            // matter when an exception cut the restore short.
            zippedIn.close();
            for (int i = 0; i < restored.size(); i++)
                new File(((File) restored.elementAt(i)).getPath() + ".restore").delete();
        }
    }

    /**
     * Copies the current entry as text until its end. The reader is not closed, because closing it
     * would close the zip stream that later entries still need.
     */
    private static void copyStreamToFile(File desFile, ZipInputStream zippedIn) throws Exception {
        BufferedReader bisReader = new BufferedReader(new InputStreamReader(zippedIn));
        PrintStream out = new PrintStream(new FileOutputStream(desFile));
        String line = null;
        while ((line = bisReader.readLine()) != null) {
            out.println(line);
        }
        out.flush();
        out.close();
    }

    /**
     * Target of the serialized configuration written by doRestore.
     */
    private static File getConfigFile() {
        return new File(System.getProperty("user.dir") +
                System.getProperty("file.separator") +
                "ezconfig");
    }

    /**
     * A single fixed staging path shared by writeConfigToTempFile and readTempConfig, so two
     * backups or restores running at once would use the same file.
     */
    private static File getTempConfigFile() {
        return new File(System.getProperty("user.dir") +
                System.getProperty("file.separator") +
                "backup" +
                System.getProperty("file.separator") +
                TEMP_CONFIG_FILE_NAME);
    }

    /**
     * Builds the keyword string, adds deactivateTs with the current epoch milliseconds for a final
     * backup, encodes it, and writes it as one line. The file and encoded string are returned
     * together because doBackup zips the first and returns the second.
     */
    private static MyFile writeConfigToTempFile(boolean isFinal) throws Exception {
        EzLicenseConfig config = EzLicenseConfig.loadConfig();
        File tmpFile = getTempConfigFile();
        String kwdVals = buildConfigString(config);
        if (isFinal) {
            kwdVals += "|deactivateTs=" + (new Date().getTime());
        }
        String obfusKv = Crypt.encode(CRYPT_TOKEN, kwdVals, CONFIG_KEY);
        PrintStream out = new PrintStream(new FileOutputStream(tmpFile));
        out.println(obfusKv);
        out.flush();
        out.close();
        return new MyFile(tmpFile, obfusKv);
    }

    /**
     * Joins all lines without separators, so an encoded string split over several lines is rebuilt
     * as one before decoding.
     */
    private static XConfig readTempConfig() throws Exception {
        File tmpFile = getTempConfigFile();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile)));
        String obfusKv = "";
        String buf;
        while ((buf = in.readLine()) != null) {
            obfusKv += buf;
        }
        in.close();
        String kwdVals = Crypt.decode(CRYPT_TOKEN, obfusKv, CONFIG_KEY);
        return parseConfigFields(kwdVals);
    }

    /**
     * Always begins with "vsn=1100" and always includes licenseMode, edition, eval, eCommerce,
     * noRegReminder and the three quota values; other fields appear only when non-null. Dates are
     * written as epoch milliseconds. With every optional field null, the result looks like
     * "vsn=1100|licenseMode=2|edition=1|eval=false|eCommerce=false|noRegReminder=false|quotaToDate=0|quotaLast=0|quotaBalance=0".
     */
    private static String buildConfigString(EzLicenseConfig config) {
        String kwdVals = "vsn=1100";
        if (config.getInstallDir() != null) {
            kwdVals += "|installDir=" + config.getInstallDir();
        }
        if (config.getHostName() != null) {
            kwdVals += "|hostName=" + config.getHostName();
        }
        kwdVals += "|licenseMode=" + config.getLicenseMode();
        if (config.getOptions() != null) {
            kwdVals += "|options=" + config.getOptions();
        }
        kwdVals += "|edition=" + config.getEdition();
        kwdVals += "|eval=" + config.getEval();
        kwdVals += "|eCommerce=" + config.getECommerce();
        if (config.getUserName() != null) {
            kwdVals += "|userName=" + config.getUserName();
        }
        if (config.getCompanyName() != null) {
            kwdVals += "|companyName=" + config.getCompanyName();
        }
        if (config.getVendorDomain() != null) {
            kwdVals += "|vendorDomain=" + config.getVendorDomain();
        }
        if (config.getVendorPhone() != null) {
            kwdVals += "|vendorPhone=" + config.getVendorPhone();
        }
        if (config.getInstallDate() != null) {
            kwdVals += "|installDate=" + config.getInstallDate().getTime();
        }
        if (config.getUpgradeDate() != null) {
            kwdVals += "|upgradeDate=" + config.getUpgradeDate().getTime();
        }
        if (config.getExpireDate() != null) {
            kwdVals += "|expireDate=" + config.getExpireDate().getTime();
        }
        if (config.getRegisterDate() != null) {
            kwdVals += "|registerDate=" + config.getRegisterDate().getTime();
        }
        if (config.getLastUseDate()!= null) {
            kwdVals += "|lastUseDate=" + config.getLastUseDate().getTime();
        }
        kwdVals += "|noRegReminder=" + config.getNoRegReminder();
        if (config.getLicenseAcceptDate() != null) {
            kwdVals += "|licenseAcceptDate=" +
                    config.getLicenseAcceptDate().getTime();
        }
        kwdVals += "|quotaToDate=" + config.getQuotaToDate();
        kwdVals += "|quotaLast=" + config.getQuotaLast();
        kwdVals += "|quotaBalance=" + config.getQuotaBalance();
        if (config.getLicenseKey()!= null) {
            kwdVals += "|licenseKey=" + config.getLicenseKey();
        }
        // The lu_ fields are written only when a policy exists; parseConfigFields attaches a
        // policy either way.
        EzLicenseVendorLuPolicy vlp = null;
        if ((vlp = config.getVendorLuPolicy()) != null) {
            kwdVals += "|lu_pctRegistrationLuIncentive=" + vlp.getPctRegistrationLuIncentive();
            kwdVals += "|lu_demoExpirationDays=" + vlp.getDemoExpirationDays();
            kwdVals += "|lu_demoQuotaLimit=" + vlp.getDemoQuotaLimit();
            kwdVals += "|lu_concUserToLu=" + vlp.getConcUserToLu();
            kwdVals += "|lu_luToCpu=" + vlp.getLuToCpu();
            kwdVals += "|lu_cpuMhzToLu=" + vlp.getCpuMhzToLu();
            kwdVals += "|lu_luToNamedUser=" + vlp.getLuToNamedUser();
            kwdVals += "|lu_floatUserToLu=" + vlp.getFloatUserToLu();
        }
        return kwdVals;
    }

    /**
     * Decodes pwd and compares it with the two accepted vendor passwords. On a mismatch it returns
     * null without decoding obfusKv; otherwise it decodes and parses the configuration the same
     * way readTempConfig does.
     */
    public static XConfig parseConfigString(String pwd, String obfusKv) {
        String mgrPwd = Crypt.decode(CRYPT_TOKEN, pwd, VENDOR_PWD_KEY);
        // Either of the two vendor passwords is accepted
        if (!(mgrPwd.equals(VENDOR_PWD) || mgrPwd.equals(VENDOR_PWD_ALT))) {
            if (EZLicenseManager.chkDebug(1)) {
                System.out.println("parseConfigStr: bad vendor password");
            }
            return null;
        }
        String kwdVals = Crypt.decode(CRYPT_TOKEN, obfusKv, CONFIG_KEY);
        return parseConfigFields(kwdVals);
    }

    /**
     * Rebuilds a configuration from "kwd=val" tokens joined by "|". Returns null on any token
     * without "=", any unknown keyword, any numeric value that is negative or unparsable, or a
     * missing vsn. A keyword that appears twice takes its last value, and keywords that are absent
     * keep the defaults of a new EzLicenseConfig.
     */
    private static XConfig parseConfigFields(String kwdVals) {
        if (EZLicenseManager.chkDebug(1)) {
            System.out.println("parseConfigStr: parsing string:\n" + kwdVals);
        }
        int kvid = 0;
        long luval = -1;
        int ival = -1;
        int vsn = -1;
        String kwd = null;
        String val = null;
        // StringTokenizer skips empty tokens, so "vsn=1100||eval=true" parses the same as with a
        // single bar.
        StringTokenizer st = new StringTokenizer(kwdVals, "|");
        XConfig xconfig = new XConfig();
        EzLicenseConfig config = new EzLicenseConfig();
        xconfig.config = config;
        // A policy is always attached, even when no lu_ keyword appears; in that case it keeps the
        // defaults of a new EzLicenseVendorLuPolicy.
        EzLicenseVendorLuPolicy vlp = new EzLicenseVendorLuPolicy();
        config.setVendorLuPolicy(vlp);
        while (st.hasMoreTokens()) {

            String curKeyVal = st.nextToken();
            if (EZLicenseManager.chkDebug(7)) {
                System.out.println("Processing kwdval: " + curKeyVal);
            }
            // The split is at the first "=", so "options=a=b" gives the keyword "options" and the
            // value "a=b".
            kvid = curKeyVal.indexOf("=");
            if (kvid < 0) {
                if (EZLicenseManager.chkDebug(3)) {
                    System.out.println("*** Bad kwdval - returning null.");
                }
                return null;
            }
            kwd = curKeyVal.substring(0, kvid);
            val = curKeyVal.substring(kvid+1);
            if (EZLicenseManager.chkDebug(7)) {
                System.out.println("kwd=[" + kwd + "]," + "val=[" + val + "]");
            }
            if (kwd.equals("lu_floatUserToLu")) {
                // Both "-3" and "abc" come back as negative from parseIntOrNegative, so either one
                // rejects the whole string.
                if ((ival = parseIntOrNegative(val)) < 0) {
                    if (EZLicenseManager.chkDebug(7)) {
                        System.out.println("** Bad float-to-lu value: " + ival);
                    }
                    return null;
                }
                vlp.setFloatUserToLu(ival);
            } else if (kwd.equals("lu_luToNamedUser")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setLuToNamedUser(ival);
            } else if (kwd.equals("lu_cpuMhzToLu")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setCpuMhzToLu(ival);
            } else if (kwd.equals("lu_luToCpu")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setLuToCpu(ival);
            } else if (kwd.equals("lu_concUserToLu")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setConcUserToLu(ival);
            } else if (kwd.equals("lu_demoQuotaLimit")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setDemoQuotaLimit(ival);
            } else if (kwd.equals("lu_demoExpirationDays")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setDemoExpirationDays(ival);
            } else if (kwd.equals("lu_pctRegistrationLuIncentive")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vlp.setPctRegistrationLuIncentive(ival);
            } else if (kwd.equals("licenseKey")) {
                config.setLicenseKey(val);
            } else if (kwd.equals("quotaBalance")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setQuotaBalance(luval);
            } else if (kwd.equals("quotaLast")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setQuotaLast(luval);
            } else if (kwd.equals("quotaToDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setQuotaToDate(luval);
            } else if (kwd.equals("quotaLast")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setQuotaLast(luval);
            } else if (kwd.equals("licenseAcceptDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setLicenseAcceptDate(new Date(luval));
            } else if (kwd.equals("noRegReminder")) {
                // Boolean fields never reject: any text that parseBoolean does not recognise
                // simply becomes false.
                config.setNoRegReminder(parseBoolean(val));
            } else if (kwd.equals("lastUseDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setLastUseDate(new Date(luval));
            } else if (kwd.equals("registerDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setRegisterDate(new Date(luval));
            } else if (kwd.equals("expireDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setExpireDate(new Date(luval));
            } else if (kwd.equals("upgradeDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setUpgradeDate(new Date(luval));
            } else if (kwd.equals("installDate")) {
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                config.setInstallDate(new Date(luval));
            } else if (kwd.equals("deactivateTs")) {
                // deactivateTs goes into the XConfig, not the configuration; doRestore refuses a
                // backup when it is set.
                if ((luval = parseLongOrNegative(val)) < 0) {
                    return null;
                }
                xconfig.deactivateDate = new Date(luval);
            } else if (kwd.equals("vendorPhone")) {
                config.setVendorPhone(val);
            } else if (kwd.equals("vendorDomain")) {
                config.setVendorDomain(val);
            } else if (kwd.equals("companyName")) {
                config.setCompanyName(val);
            } else if (kwd.equals("userName")) {
                config.setUserName(val);
            } else if (kwd.equals("eCommerce")) {
                config.setECommerce(parseBoolean(val));
            } else if (kwd.equals("eval")) {
                config.setEval(parseBoolean(val));
            } else if (kwd.equals("edition")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                config.setEdition(ival);
            } else if (kwd.equals("options")) {
                config.setOptions(val);
            } else if (kwd.equals("licenseMode")) {
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                config.setLicenseMode(ival);
            } else if (kwd.equals("hostName")) {
                config.setHostName(val);
            } else if (kwd.equals("installDir")) {
                config.setInstallDir(val);
            } else if (kwd.equals("vsn")) {
                // The version is tracked separately so a string without vsn can be detected once
                // the loop ends.
                if ((ival = parseIntOrNegative(val)) < 0) {
                    return null;
                }
                vsn = ival;
                config.setVsnId(ival);
            } else {
                if (EZLicenseManager.chkDebug(1)) {
                    System.out.println("*** parseConfigStr: unrecognized kwd/value: " + kwd + "/" + val);
                }
                return null;
            }
        }
        if (EZLicenseManager.chkDebug(7)) {
            System.out.println("Finished processing all tokens.");
        }
        // For example, "eval=true|edition=1" parses without error but returns null here.
        if (vsn == -1) {
            return null;
        }
        return xconfig;
    }

    /**
     * Resolves dirName/filename under user.dir; doBackup and doRestore use it with "data" for the
     * three data files.
     */
    private static File getDataFile(String dirName, String filename) {
        return new File(System.getProperty("user.dir") +
                System.getProperty("file.separator") +
                dirName +
                System.getProperty("file.separator") +
                filename);
    }

    /**
     * Returns -1 for text that does not parse as an int, including values outside the int range.
     * An input of "-1" also gives -1, and callers reject every negative result.
     */
    private static int parseIntOrNegative(String val) {
        int ival = -1;
        try {
            ival = Integer.parseInt(val);
        } catch (Exception exc) {
            ival = -1;
        }
        return ival;
    }

    /**
     * Long counterpart of parseIntOrNegative, used for quotas and epoch-millisecond dates.
     */
    private static long parseLongOrNegative(String val) {
        long lval = -1;
        try {
            lval = Long.parseLong(val);
        } catch (Exception exc) {
            lval = -1;
        }
        return lval;
    }

    /**
     * Case-insensitive: "true", "yes", "y" and "t" give true, and everything else, such as "1" or
     * "no", gives false.
     */
    private static boolean parseBoolean(String val) {
        return val.equalsIgnoreCase("true")  ||
               val.equalsIgnoreCase("yes")   ||
               val.equalsIgnoreCase("y")     ||
               val.equalsIgnoreCase("t");
    }

    /**
     * Rejects names with whitespace or longer than MAX_FILE_NAME_LENGTH, appends the extension
     * when there is no dot, and otherwise requires the name to end in exactly "." plus
     * mandatoryExtension. On rejection it shows the reason and returns null.
     */
    private static File validateBackupFileName(Component source, File selFile,
                                               String mandatoryExtension) {
        String errorMsg = null;
        String fName = selFile.getName();
        // A change in length after trim catches leading or trailing whitespace; the indexOf checks
        // catch embedded spaces and tabs.
        if (fName.length() != fName.trim().length() || (fName.indexOf(' ') >= 0) || (fName.indexOf('\t') >= 0)) {
            errorMsg = "File name cannot have whitespace characters embedded in it";
        } else if ((fName.length()) > MAX_FILE_NAME_LENGTH) {
            errorMsg = "File name length cannot exceed " + MAX_FILE_NAME_LENGTH + " characters";

        } else {
            // If no extension, append it
            //
            if (fName.lastIndexOf('.') < 0) {
                // Only names with no dot at all get the extension: "data" becomes "data.ezb", but
                // "my.data" falls through to the extension check.
                selFile = new File(selFile.getParent(), fName + "." + mandatoryExtension);
            } else {
                // Validate extension
                //
                int startOfExt = fName.lastIndexOf('.') + 1;
                int endOfExt = fName.length();
                // With mandatoryExtension "ezb", "a.ezb" has startOfExt 2 and endOfExt 5, and 5 -
                // 3 = 2, so it is accepted. "a.zip" fails the substring test, and "a.ezbx" fails
                // the position test.
                if (fName.length() <= mandatoryExtension.length() ||
                    startOfExt != endOfExt - mandatoryExtension.length() ||
                    !fName.substring(startOfExt, endOfExt).equals(mandatoryExtension)) {
                    errorMsg = "Invalid backup file name specification '" +
                              fName +
                              "'.  File name must have the form *." +
                              mandatoryExtension;
                }
            }
        }
        // The modal message tells the user why; returning null lets callers treat the rejection
        // like a cancelled dialog.
        if (errorMsg != null) {
            JOptionPane.showMessageDialog(source,
                                            errorMsg,
                                            "Invalid File Name Format",
                                            JOptionPane.ERROR_MESSAGE);
            selFile = null;
        }
        return selFile;
    }

}
