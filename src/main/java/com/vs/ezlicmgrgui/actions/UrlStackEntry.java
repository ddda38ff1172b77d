/*
 * Bundles a URL, a text Element and a frame name, which the constructor sets and callers read
 * through public fields.
 */
package com.vs.ezlicmgrgui.actions;

import java.net.URL;

import javax.swing.text.Element;

/**
 * used for pages loaded.
 */
class UrlStackEntry {

public URL url;
public Element srcElement;
public String frame;

public UrlStackEntry(URL pUrl, Element pSrcElement, String pFrame) {
    url = pUrl;
    srcElement = pSrcElement;
    frame = pFrame;
}

/* end UrlStackEntry */ }
