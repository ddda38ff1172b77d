package com.vs.ezlicmgrgui;

/**
 *      Container for EXport results
 */
class ExportStatus extends ImpExpStatus {

    /**
     * Count of rows exported without error.
     */
    public long  numExpRows;  // num rows successfully exported
}
