/*
 * Adds duplicate and bad row counts to the shared status, and setImportSummary sets every count
 * and the text together.
 */
package com.vs.ezlicmgrgui;

class ImportStatus extends ImpExpStatus
{
  public long numDupRows;
  public long numBadRows;

  public boolean setImportSummary (long numRows, long numDiscardedRows, long numDupRows, long numBadRows,
                                   String msgText)
  {
    this.numRows = numRows;
    this.numDiscardRows = numDiscardedRows;

    this.numDupRows = numDupRows;
    this.numBadRows = numBadRows;
    this.msgText = msgText;
    // Resets any earlier error code to zero, matching the true the method always returns.
    this.msgCode = 0;

    return true;
  }
}
