/*
 * Pairs a File with a string in two public mutable fields.
 */
package com.vs.ezlicmgrgui.actions;

import java.io.File;

class MyFile {
	public File confFile;
	public String encodedString;
	
	MyFile(File confFile, String encodedString) {
		this.confFile = confFile;
		this.encodedString = encodedString;
	}
}
