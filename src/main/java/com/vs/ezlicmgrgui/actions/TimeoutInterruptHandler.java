/*
 * Timer task that interrupts the given thread when it fires, then cancels itself so it never
 * repeats.
 */
package com.vs.ezlicmgrgui.actions;

import java.util.TimerTask;

class TimeoutInterruptHandler extends TimerTask
{
    public TimeoutInterruptHandler( Thread parentThread )
    {
        super();
        this.parentThread = parentThread;
    }
    
    public void run()
    {
        this.parentThread.interrupt();
        this.cancel();
    }
    
    Thread parentThread;
}
