package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicExceptionConfig;
import com.vs.ezlicrun.EzLicExceptionOS;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This class contains actions related to uninstallation and deactivation.
 */
public class UninstAction extends AbstractAction {

/* file name for instalation info */
private static final String INST_FILE_NAME = " .ezlminst";

/**
 * Implementation of abstract action method.
 */
public void actionPerformed(ActionEvent pEvent) {
    // Invoking the action itself only reports an error; deactivation runs through deactivate.
    EZLicenseManager.displaySystemError( (JComponent)pEvent.getSource(),
            new Throwable(), "unimplemented UninstAction");
}

/**
 * This method handles installation deactivation.
 */
public void deactivate(ActionEvent pEvent) {
    JComponent compRef = null;
    try {
        // The event source must be a JComponent; if the cast fails, the catch below shows the
        // error with a null parent.
        compRef = (JComponent)pEvent.getSource();

        /* check if deactivatable */
        if (!UninstAction.checkInstallation(compRef,
                System.getProperty("user.dir"), true, false, false)) {
            // The check also shows its own error dialogs, so the user may see more than one
            // message before this one.
            JOptionPane.showMessageDialog(compRef,
                    "Your EasyLicenser installation is not active, \ntherefore it cannot be deactivated.",
                    "Installation Not Active", JOptionPane.ERROR_MESSAGE);
            return;
        } /* end if */

        /* warn */
        if (JOptionPane.showConfirmDialog(compRef, "Deactivation will cause you to lose all your state information\n"
                +"but will preserve your program and data files."
                +"\nBe sure you have performed a backup.  Also perform a final"
                +"\nbackup and save the file before subsequently erasing the"
                +"\ninstallation directory.  Proceed with deactivation?",
                "Proceed With Deactivation?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            // Declining leaves everything unchanged, and no backup is taken.
            return;
        } /* end if */
        /* perform final backup & keep its encoded configuration */
        String encodedConfig
                = BackupRestoreAction.backupFinal(compRef);

        boolean deactivSuccess = false;
        boolean successInfoDelOk = true;

        // successInfoDelOk never changes from true, so the outcome depends only on deleting the
        // record file; the directory cleanup result below is ignored. The record goes first:
        // removeInstallation reads the configuration that the cleanup deletes.
        deactivSuccess = UninstAction.removeInstallation(compRef, true) && successInfoDelOk;

        /* clean up dir and delete installation info file (suppress errors) */
        UninstAction.cleanupReinstallDir(compRef, System.getProperty("user.dir"), false, true, false);

        /* send restore/deactivate info */
        if (HttpAction.makePostFile(
                buildDeactivationParams(encodedConfig, deactivSuccess), "deactivate.txt"))
            HttpAction.doPost("http://www.vendor.example/ezlm/ezlmDeactivate.php", "deactivate.txt");

        /* confirm */
        JOptionPane.showMessageDialog(compRef,
                (deactivSuccess
                ? "Deactivation successful. You can now perform \n"
                  +"another EasyLicenser installation or activation.\n"
                  +"Please be sure to provide your final backup file\n"
                  +"to technical support for return if appropriate."
                : "Deactivation could not be completed.  Please exit\n"
                +"your program, check for opened files, and try again."),
                (deactivSuccess ? "Deactivation Successful" : "Errors During Deactivation"),
                (deactivSuccess ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE));
    } catch (Exception ex) {
        // Any exception, including from the final backup or the post, ends here and skips the
        // confirmation dialog.
        EZLicenseManager.displaySystemError(compRef, ex, null);
    } /* end try/catch */
}

/**
 * This method builds the parameter list to send as the deactivation HTTP request.
 */
private String buildDeactivationParams(String pEncodedConfig, boolean pSuccess) throws Exception {
    String retVal = "";

    try {
        // Example: value "a/b+c=" with success true gives
        // "encodedConfig=a%2Fb%2Bc%3D&success=true"; a null or empty value is sent as "[none]".
        // If UTF-8 encoding were unavailable the method would return "".
        retVal = (new StringBuffer("encodedConfig=")
                .append( ((pEncodedConfig == null)
                    || (pEncodedConfig.equals(""))) ? "[none]" :
                URLEncoder.encode(pEncodedConfig, "UTF-8"))).append("&")
                .append("success=").append(pSuccess).toString();
    } catch (UnsupportedEncodingException ex) {
        // ignore
    } /* end try/catch */
    return retVal;
}

/**
 * This method checks installation to a level to determine whether it it valid.
 * Note that valid means at least structurally valid and active.  It does not
 * mean that periodic or other license verification is validated.
 */
public static boolean checkValidInstallation(JComponent pCompRef) {
    /* shortcut check for special run */
    if (EZLicenseManager.specialRun) return true;
    // Errors are shown and the timestamp is updated, so a missing repairable directory can trigger
    // the repair dialog.
    if (!checkInstallation(pCompRef, System.getProperty("user.dir"), true, false, true)) {
        JOptionPane.showMessageDialog(pCompRef,
                "Your EasyLicenser installation is not valid.\n"
                +"This could be because it is deactivated or uninstalled.",
                "Installation Error", JOptionPane.ERROR_MESSAGE);
        return false;
    } /* end if */
    // Also true for a special run, which skips the check entirely.
    return true;
}

/**
 * This method checks installation and gives user a chance to fix it if needed.
 * Note that only 1 level of correction is allowed here.
 */
public static boolean checkFixValidInstallation(JComponent pCompRef) {
    // Stays null when there is no record file, in multi-install mode, or when the record cannot be
    // parsed; cleanup and removal are then skipped.
    InstInfo instInfo = null;

    // Errors are not shown here because the confirm dialog below replaces them; the timestamp is
    // still updated on success.
    if (!checkInstallation(pCompRef, System.getProperty("user.dir"), false, false, true)) {
        /* give chance to fix before erroring */
        if (JOptionPane.showConfirmDialog(pCompRef,
                "Your EasyLicenser installation is not valid.  This could\n"
                +"be because it is deactivated or uninstalled. Would you \n"
                +"like to deactivate the existing installation and proceed?\n"
                +"(Note: deactiving the existing installation will erase its\n"
                +" state but data and program files will not be erased)",
                "Installation Error", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            /* get information on current installation */
            instInfo = readInstallation(pCompRef, true); 
            /* clean up installation and current directory */
            if (instInfo != null) {
                if (EZLicenseManager.chkDebug(1))
                    System.out.println("Cleaning up existing installation identified by directory: "
                            +instInfo.instDir);
                // Cleanup targets the directory named in the old record, but removeFile refuses
                // anything outside the working directory, so an old installation elsewhere is not
                // cleared and this returns false.
                if (!cleanupReinstallDir(pCompRef, instInfo.instDir, false, true, true)) {
                    // On failure the old record is kept and no new one is written.
                    return false;
                } /* end if */

                /* remove installation file */
                if (!removeInstallation(pCompRef, true)) {
                    // The directory has already been cleaned, but the old record remains.
                    return false;
                } /* end if */
            } /* end if */

            /* create new installation */
            if (EZLicenseManager.chkDebug(1))
                System.out.println("Creating new installation using current directory");
            // Only one correction is tried: the new record is written without re-checking it.
            return createInstallation(pCompRef, System.getProperty("user.dir"), true);
        } /* end if */
        // The user declined, so the installation stays invalid.
        return false;
    } /* end if */
    return true;
}

/**
 * This method checks installation to a level to determine whether it it valid
 * and active.
 */
public static boolean checkInstallation(JComponent pCompRef, String pInstDir, boolean pShowErrors, boolean pDirStructureRepair, boolean pUpdateTimestamp) {
    // An empty string and a null string both mean no usable record.
    String instFile = "";
    // pUpdateTimestamp is also passed as the repair permission for the directory structure check,
    // so a caller that updates the timestamp may get the repair dialog, and one that does not
    // fails on any missing repairable directory.
    InstInfo instInfo;
    // Taken once so that parsing and any timestamp update use the same value.
    long timeStamp = (new Date()).getTime();

    // With key version 25 or above, or when the config cannot be loaded for an OS or config
    // reason, every installation counts as valid and the user-home record is never read or
    // written.
    if (checkMultInstallationOk()) return true;

    // The record lives in the user home, so every installation directory run by the same user
    // shares this one file.
    File tmpFile = new File((new StringBuffer(System.getProperty("user.home"))).append(
            System.getProperty("file.separator")).append(INST_FILE_NAME).toString());

    /* check unless repair requested or special run, but always if the installation file exists */
    if (!(pDirStructureRepair || EZLicenseManager.specialRun) || tmpFile.exists()) {
        /* check structure of this directory */
        if (!checkValidInstallStructure(System.getProperty("user.dir"), pShowErrors, pUpdateTimestamp))
            return false;        
        /* check installation file */
        if (!((instFile = getInstFile(pCompRef, pShowErrors)) == null)
                && !instFile.equals("")) {
            instInfo = new InstInfo();
            // A record that does not parse is reported as corrupt; it is not rewritten.
            if (! instInfo.parseInstInfoString(instFile, timeStamp) ) {
                if (EZLicenseManager.chkDebug(1)) {
                    System.out.println("IO error in check installation.  Call stack:");
                    (new Throwable()).printStackTrace();
                } /* end if */
                if (pShowErrors)
                    JOptionPane.showMessageDialog(pCompRef,
                            "Your EasyLicenser installation appears to be corrupt.\n"
                            +"Please re-install EasyLicenser.",
                            "Corrupt EasyLicenser Installation", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Exact string comparison, so the same directory written another way, such as with a
            // trailing separator or different case, counts as another installation.
            if (!instInfo.instDir.equals(pInstDir)) {
                if (pShowErrors)
                    JOptionPane.showMessageDialog(pCompRef,
                        "You already have another EasyLicenser installation.\n"
                        +"Please uninstall it before using this installation.",
                        "EasyLicenser Already Installed", JOptionPane.ERROR_MESSAGE);
                return false;
            } else {
                if (pUpdateTimestamp) {
                    /* update timestamp in file */
                    instInfo.updTs = timeStamp;
                    // The result is the success of rewriting the record, so an unwritable user
                    // home makes an otherwise valid installation fail.
                    return updateInstFile(pCompRef,
                        instInfo.makeInstInfoString(), pShowErrors);
                } else return true;
            } /* end if */
        } else {
            // Reached when the record is empty or missing, or could not be read; no record means
            // not installed.
            return false;
        } /* end if */
    } /* end if */
    // Reached only when repair or a special run was requested and no record file exists in the
    // user home; the directory is then not checked at all.
    return true;
}

/**
 * This method creates a new installation entry in the user file.
 */
public static boolean createInstallation(JComponent pCompRef, String pInstDir, boolean pShowErrors) {
    // Any existing record is overwritten without checking it first.
    long timeStamp = (new Date()).getTime();
    InstInfo instInfo = new InstInfo();

    instInfo.instDir = pInstDir;
    instInfo.instTs = timeStamp;
    instInfo.updTs = timeStamp;
    // Install and update timestamps start equal; later checks advance only the update timestamp.
    return updateInstFile(pCompRef, instInfo.makeInstInfoString(), pShowErrors);
}

/**
 * This method removes an existing installation in the user file.
 */
public static boolean removeInstallation(JComponent pCompRef, boolean pShowErrors) {
    // In multi-install mode nothing is deleted and removal always reports success.
    if (checkMultInstallationOk()) return true;

    File tmpFile = new File((new StringBuffer(System.getProperty("user.home"))).append(
            System.getProperty("file.separator")).append(INST_FILE_NAME).toString());
    // A missing record file counts as already removed.
    if (tmpFile.exists()) {
        if (!tmpFile.delete()) {
            if (pShowErrors)
                JOptionPane.showMessageDialog(pCompRef,
                        "Cannot remove installation because it may currently be in use",
                        "Cannot Remove Installation", JOptionPane.ERROR_MESSAGE);
            return false;
        } /* end if */
    } /* end if */
    return true;
}

/**
 * This method reads an InstInfo record, or returns null if
 * no such record exists.
 */
public static InstInfo readInstallation(JComponent pCompRef, boolean pShowErrors) {
    File tmpFile;
    String instFile = "";
    InstInfo instInfo = null;
    long timeStamp = (new Date()).getTime();

    tmpFile = new File((new StringBuffer(System.getProperty("user.home"))).append(
            System.getProperty("file.separator")).append(INST_FILE_NAME).toString());
    // Null both when no record file exists and in multi-install mode.
    if (checkMultInstallationOk() || (!tmpFile.exists())) return null;

    /* read and parse installation file */
    if (!((instFile = getInstFile(pCompRef, pShowErrors)) == null)
            && !instFile.equals("")) {
        instInfo = new InstInfo();
        if (! instInfo.parseInstInfoString(instFile, timeStamp) ) {
            if (EZLicenseManager.chkDebug(1)) {
                System.out.println("IO error in read installation.  Call stack:");
                (new Throwable()).printStackTrace();
            } /* end if */
            if (pShowErrors)
                JOptionPane.showMessageDialog(pCompRef,
                        "Your EasyLicenser installation appears to be corrupt.\n"
                        +"Please re-install EasyLicenser.",
                        "Corrupt EasyLicenser Installation", JOptionPane.ERROR_MESSAGE);
            return null;
        } /* end if */
    } /* end if */
    // Also null when the file exists but is empty or could not be read.
    return instInfo;
}

/**
 * This method gets the inst file as a string.
 */
public static String getInstFile(JComponent pCompRef, boolean pShowErrors) {
    // Null here in multi-install mode; callers treat it the same as a read failure.
    if (checkMultInstallationOk()) return null;

    File tmpFile = new File((new StringBuffer(System.getProperty("user.home"))).append(
            System.getProperty("file.separator")).append(INST_FILE_NAME).toString());
    // An absent file yields "", not null.
    String instFile = "";
    if (tmpFile.exists()) {
        try {
            // Read with the platform default charset.
            BufferedReader instIn = new BufferedReader(new InputStreamReader(
                    new FileInputStream(tmpFile)));
            String readData;
            String strData = null;
            // Lines are joined with no separator, so a record spread over several lines is parsed
            // as one string.
            while ((readData = instIn.readLine()) != null)
                instFile += readData;
            instIn.close();
        } catch (IOException ex) {
            if (EZLicenseManager.chkDebug(1)) {
                System.out.println("IO error in get inst file.  Call stack:");
                (new Throwable()).printStackTrace();
            } /* end if */
            if (pShowErrors)
                JOptionPane.showMessageDialog(pCompRef,
                        "An IO error occurred.  Message:\n"
                        +ex.getMessage()+".\n"
                        +"Please check whether you are currently \n"
                        +"running another installation of EasyLicenser.",
                        "IO Error", JOptionPane.ERROR_MESSAGE);
            // Null signals a read error, as distinct from the "" returned when the file is absent.
            return null;
        } /* end try/catch */
    } /* end if */
    // "" means there is no record file; callers treat it as not installed.
    return instFile;
}

/**
 * This method updates the info file with the info record
 * passed in.
 */
public static boolean updateInstFile(JComponent pCompRef, String pInstInfo, boolean pShowErrors) {
    if (checkMultInstallationOk()) return true;

    File tmpFile = new File((new StringBuffer(System.getProperty("user.home"))).append(
            System.getProperty("file.separator")).append(INST_FILE_NAME).toString());
    PrintStream instOut = null;
    try {
        // The file is overwritten, never appended, so the record always holds a single entry.
        instOut = new PrintStream(new FileOutputStream(tmpFile.getAbsolutePath()));
        // println adds a line separator, which getInstFile drops when it joins the lines it reads.
        instOut.println(pInstInfo);
        instOut.flush();
        instOut.close();
    } catch (IOException ex) {
        if (EZLicenseManager.chkDebug(1)) {
            System.out.println("IO error in update inst file.  Call stack:");
            (new Throwable()).printStackTrace();
        } /* end if */
        if (pShowErrors)
            JOptionPane.showMessageDialog(pCompRef,
                    "An IO error occurred.  Message:\n"
                    +ex.getMessage()+".\n"
                    +"Please check your system.\n",
                    "IO Error", JOptionPane.ERROR_MESSAGE);
        // Any earlier record may already have been truncated when the stream opened.
        return false;
    } /* end try/catch */
    return true;
}

/**
 * This method cleans up the old directory for reinstall purposes.
 * It removes the own config info and clears the errlog directory; if
 * backups are included it also clears the backup and export directories,
 * and either the data directory or only its ezlicdb entry.
 * Subdirectories are cleared recursively and removed.
 */
public static boolean cleanupReinstallDir(JComponent pCompRef,
        String pInstDir, boolean pIncludeBackups, boolean pIncludeData,
        boolean pShowErrors) {
    /* don't proceed with deletion for the vendor's development environment */
    if ((new File((new StringBuffer(pInstDir))
            .append(System.getProperty("file.separator"))
            .append(".agilisdevenv").toString())).exists()) {
        if (EZLicenseManager.chkDebug(1))
            System.out.println("cleanupReinstallDir: no-op for dir: "+pInstDir
                    +" due to vendor dev env.");
        // With the marker file present nothing is removed, not even the config, and the call still
        // reports success.
        return true;
    } /* end if */

    /* delete own config info */
    try {
        // A failure to remove the config aborts before any directory is touched.
        EzLicenseConfig.removeConfig("ak/tYEH1aUu=");
    } catch (Exception ex) {
        // A config removal failure returns false with no message, even when pShowErrors is set.
        return false;
    }

    // Each step is evaluated before the flag is combined, so a failure does not stop the later
    // directories from being cleared.
    boolean dirClearRet = true;
    String myInstDir = (new StringBuffer(pInstDir))
            .append(System.getProperty("file.separator")).toString();
    /* processing for errlog directory */
    dirClearRet = clearDirectory(pCompRef, (new StringBuffer(myInstDir)).append("errlog").toString(),
            pShowErrors) && dirClearRet;

    // pIncludeData is only read when pIncludeBackups is true, so with backups excluded only the
    // errlog directory is cleared, whatever pIncludeData says.
    if (pIncludeBackups) {
        /* processing for backup directory */
        dirClearRet = clearDirectory(pCompRef, (new StringBuffer(myInstDir)).append("backup").toString(),
                pShowErrors) && dirClearRet;
        /* processing for exports directory */
        dirClearRet = clearDirectory(pCompRef, (new StringBuffer(myInstDir)).append("export").toString(),
                pShowErrors) && dirClearRet;
    
        /* processing for the data directory */
        if (pIncludeData) {
            dirClearRet = clearDirectory(pCompRef, (new StringBuffer(myInstDir)).append("data").toString(),
                pShowErrors) && dirClearRet;
        } else {
            /* have to clean out DB files in this mode */
            if (checkFileDirExists(
                    (new StringBuffer(myInstDir)).append(System.getProperty("file.separator"))
                        .append("data").toString(), "ezlicdb")) {
                dirClearRet = removeFile(pCompRef, new File(
                        (new StringBuffer(myInstDir))
                        .append(System.getProperty("file.separator"))
                        .append("data").append(System.getProperty("file.separator"))
                        .append("ezlicdb").toString()), pShowErrors) && dirClearRet;
            } /* end if */
        } /* end if */
    } /* end if */
    return dirClearRet;
}

/**
 * This method clears files from the directory passed in.
 */
private static boolean clearDirectory(JComponent pCompRef, String pDir, boolean pShowErrors) {
    File targetDir;
    File tmpDir;
    File tmpFile;
    boolean dirClearRet = true;

    /* refuse to clear an empty or placeholder directory name */
    if (pDir == null) pDir = System.getProperty("user.dir");
    // Empty names and literal property-name strings are rejected so a failed property lookup never
    // clears an unintended directory.
    if ((pDir == null) || pDir.equals("")
            || pDir.equals("user.home") || pDir.equals("file.separator")) {
        // No throwable is passed; the message alone names the rejected directory.
        EZLicenseManager.displaySystemError(pCompRef, null, "Attempting to delete files "
                +"in non-installation directory: "+pDir);
        return false;
    } /* end if */

    targetDir = new File(pDir);
    String myInstDir = (new StringBuffer(pDir))
            .append(System.getProperty("file.separator")).toString();
    if (EZLicenseManager.chkDebug(5))
        System.out.println("Clearing out directory: "+targetDir.getAbsolutePath()+" ...");
    // list() returns null for a missing or unreadable directory, which counts as already clear.
    String[] dirContents = targetDir.list();
    // An empty list leaves the result true.
    if (dirContents != null) {
        for (int idx = 0; idx < dirContents.length; idx++) {
            // Entries are built from the pDir string, and removeFile compares the absolute path
            // against the working directory, so a relative pDir is resolved against it.
            tmpFile = new File((new StringBuffer(myInstDir)).append(dirContents[idx]).toString());
                if (EZLicenseManager.chkDebug(5))
                    System.out.println("Processing entry ["+tmpFile.getAbsolutePath()+"]:");
            // Anything that is not a plain file is treated as a directory: emptied first, then
            // deleted, since non-empty directories cannot be deleted.
            if (tmpFile.isFile()) {
                /* file, so just delete it */
                dirClearRet = removeFile(pCompRef, tmpFile, pShowErrors) && dirClearRet;
            } else {
                /* directory, so recurse as above */
                dirClearRet = (clearDirectory(pCompRef, tmpFile.getAbsolutePath(), pShowErrors) && dirClearRet);
                // The directory is deleted after its contents, and the result combines both steps,
                // so any entry that could not be removed makes the whole clear fail.
                dirClearRet = removeFile(pCompRef, tmpFile, pShowErrors) && dirClearRet;
            } /* end if */
            if (EZLicenseManager.chkDebug(5))
                System.out.println(":Processed entry  ["+tmpFile.getAbsolutePath()+"].");
        } /* end for */
    } /* end if */
    return dirClearRet;
}

/**
 * This method performs a quick directory check to ensure a directory structure
 * is correct.
 * - If the errlog, data, export or backup directories are missing, and the repair
 * flag is set, the method repairs the directory.
 * - Missing extlib, images, ezlicmgr25.jar or lib entries are never repaired.
 */
public static boolean checkValidInstallStructure(String pInstDir, boolean pShowErrors, boolean pRepairPermitted) {
    boolean repairsNeeded = false;
    boolean retVal =
               checkFileDirExists(pInstDir, "extlib")
            && checkFileDirExists(pInstDir, "images")
            && checkFileDirExists(pInstDir, "ezlicmgr25.jar")
            && checkFileDirExists(pInstDir, "lib");
    // These four directories may be recreated; the four above may not, so missing any of them
    // always fails.
    boolean repairableOk =
               checkFileDirExists(pInstDir, "errlog")
            && checkFileDirExists(pInstDir, "data")
            && checkFileDirExists(pInstDir, "export")
            && checkFileDirExists(pInstDir, "backup");
    // Starts as "" rather than null because null marks a failed repair; once null, the remaining
    // fixes below are skipped.
    String aggrStatus = "";

    if (!repairableOk) {
        if (pRepairPermitted) {
            repairsNeeded = true;
        } else {
            // Without repair permission, missing repairable directories fail the same way as
            // missing required entries.
            retVal = false;
        }
    }

    // Nothing is repaired if a required entry is missing, even when repair is permitted.
    if (!retVal) {
        if (pShowErrors)
            JOptionPane.showMessageDialog(null,
                    "You aren't positioned at an EasyLicenser installation directory.\n"
                    +"Please run EasyLicenser from its installation directory.",
                    "Invalid EasyLicenser execution directory", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    // This confirm dialog and the result dialog appear even when pShowErrors is false.
    if (repairsNeeded) {
        /* confirm repair operation */
        if (JOptionPane.showConfirmDialog(null, "Your EasyLicenser installation is an incremental one\n"
                    +"and in need of a one-time repair.  This is normal.\n"
                    +"Proceed with repair?", "Repair EasyLicenser Installation?",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false;
        /* repair directories one by one, if not already done (note: not using paths here) */
        if ((aggrStatus != null) && !checkFileDirExists(pInstDir, "errlog"))
            aggrStatus = fixDir(pInstDir, "errlog", aggrStatus);
        // Each directory is checked again before it is fixed, so any that already exist are left
        // untouched.
        if ((aggrStatus != null) && !checkFileDirExists(pInstDir, "data"))
            aggrStatus = fixDir(pInstDir, "data", aggrStatus);
        if ((aggrStatus != null) && !checkFileDirExists(pInstDir, "export"))
            aggrStatus = fixDir(pInstDir, "export", aggrStatus);
        if ((aggrStatus != null) && !checkFileDirExists(pInstDir, "backup"))
            aggrStatus = fixDir(pInstDir, "backup", aggrStatus);
        JOptionPane.showMessageDialog(null, (aggrStatus == null ? "Could not repair EasyLicenser installation"
                    : "Repaired EasyLicenser installation as follows:"
                    +aggrStatus),
                (aggrStatus == null ? "Unable To Repair Installation"
                    : "Repaired EasyLicenser Installation"),
                (aggrStatus == null ? JOptionPane.INFORMATION_MESSAGE
                : JOptionPane.INFORMATION_MESSAGE));
    }
    // Success when no repair was needed, or every needed directory was created.
    return (!repairsNeeded || (aggrStatus != null));
}

/**
 * Returns pAggrStatus with a line added per created directory, or null if the directory cannot be
 * made.
 */
public static String fixDir(String pRootDir, String pDirName, String pAggrStatus) {
    // mkdir creates a single level, so this fails when pRootDir itself is missing or a file of
    // that name already exists.
    if (!(makeFile(pRootDir, pDirName).mkdir())) {
        return null;
    } else {
        // Example: "" with "errlog" gives "\n- Added missing directory 'errlog'"; a second fix
        // adds another line.
        return (new StringBuffer(pAggrStatus).append("\n- Added missing directory '")
                .append(pDirName).append("'").toString());
    }
}

public static File makeFile(String pDirPath, String pFileName) {
    return new File((new StringBuffer(pDirPath))
            .append(System.getProperty("file.separator"))
            .append(pFileName).toString());
}

public static boolean removeFile(JComponent pCompRef, File pFile, boolean pShowErrors) {
    if (EZLicenseManager.chkDebug(5))
        System.out.println("Deleting file: "+pFile.getAbsolutePath()+" ...");
    // Only paths under the working directory may be deleted, judged by string prefix; anything
    // else fails silently.
    if (!pFile.getAbsolutePath().startsWith(System.getProperty("user.dir"))) {
        if (EZLicenseManager.chkDebug(5))
            System.out.println("*** Trying to delete non-installation file!!! File: "
                    +pFile.getAbsolutePath());
        // No dialog is shown for a path outside the working directory, even when pShowErrors is
        // set.
        return false;
    } else if (!pFile.delete()) {
        if (pShowErrors)
            JOptionPane.showMessageDialog(pCompRef, "Cannot remove file "
                        +pFile.getAbsolutePath()
                        +" because it does not exist or may currently be open.\n"
                        +"Attempting a deferred delete instead.",
                    "Cannot Delete File", JOptionPane.ERROR_MESSAGE);
        // A deferred delete is queued, but the call still reports failure.
        pFile.deleteOnExit();
        // False here also covers a file that did not exist.
        return false;
    } /* end if/else */
    if (EZLicenseManager.chkDebug(5))
        System.out.println("File deletion successful.");
    return true;
}

/**
 * This method returns true if a file or directory exists.
 */
static boolean checkFileDirExists(String pInstDir, String pFileDir) {
    // True for a file or a directory of that name alike.
    return UninstAction.makeFile(pInstDir, pFileDir).exists();
}

/**
 * This method returns true if it is ok to have multiple installations.
 * This is true if:
 * - the key version is 25 or above, OR
 * - the config cannot be loaded due to an OS or config error.
 */
public static boolean checkMultInstallationOk() {
    // Returns true only for key version 25 or above, or for an OS or config exception.
    try {
        // The config is reloaded on every call, and this method runs several times within one
        // check or removal.
        EzLicenseConfig.loadConfig();
        /* shortcut - true by definition with key version 25 or above */
        return EzLicenseFullInfo.getEzlmKeyVersion() >= 25;
    } catch (EzLicExceptionBase ex) {
        if ((ex instanceof EzLicExceptionOS) || (ex instanceof EzLicExceptionConfig)) {
            /* allow this even if can't get info or errors */
            return true;
        } else {
            // Other library exceptions mean multiple installations are not allowed; runtime
            // exceptions are not caught here.
            return false;
        }
    }
}

} /* end UninstAction */
