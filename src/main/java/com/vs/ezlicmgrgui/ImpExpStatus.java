/*
 * Holds a message code and text with row and discarded-row counts; setError returns true only for
 * code zero.
 */
package com.vs.ezlicmgrgui;

class ImpExpStatus
{
  public int msgCode = 0;
  public String msgText;

  public long numRows;
  public long numDiscardRows;

  public boolean setError (int msgCode, String msgText)
  {
    this.msgCode = msgCode;
    this.msgText = msgText;

    return (this.msgCode == 0);
  }
}
