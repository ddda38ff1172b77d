/*
 * Accepts directories and any file whose extension after the last dot, compared
 * case-insensitively, is one of those given at construction.
 */
package com.vs.ezlicmgrgui;

import java.io.File;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class KeyFileFilter extends FileFilter {
    /**
     * Used as a set: keys are lower-cased extensions and values are unused.
     */
    private Hashtable extensions= new Hashtable() ;
    private String description;

    public KeyFileFilter(String exts[], String desc) {
        description = desc ;
        for (int k=0; k<exts.length; k++) {
            extensions.put(exts[k].toLowerCase(), this);
        }
    }
    /**
     * Leaves the set empty and the description null, so only directories pass.
     */
    public KeyFileFilter(){
    }
    public boolean accept(File file) {
        if (file == null) {
            return false ;
        }
        if (file.isDirectory()){
            return true ;
        }
        String path = file.getAbsolutePath();
        String extension = null ;
        int lastDotIndex = path.lastIndexOf(".");
        // Requires a dot that is neither first nor last, so "/k/a.KEY" yields "KEY".
        if ((lastDotIndex > 0 ) && (lastDotIndex < (path.length() -1))) {
            extension = path.substring(lastDotIndex + 1);
        }
        // extensions are stored in lower case
        return (extension != null) && (extensions.get(extension.toLowerCase()) != null);
    }
    
    public String getDescription() {
        return description ;
    }
}
