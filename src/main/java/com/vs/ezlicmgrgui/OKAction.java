/*
 * Hides the splash screen window given at construction whenever the action fires, for example from
 * a button.
 */
package com.vs.ezlicmgrgui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JWindow;

class OKAction extends AbstractAction {
  JWindow splashScreen;
  
  public OKAction(JWindow splashScreen) {
    this.splashScreen=splashScreen;
  }
  
  public void actionPerformed(ActionEvent event) {
    splashScreen.setVisible(false);
  }
}
