/*
 * Holds an install directory and two timestamps, converting them to and from a single text record
 * of the form dir,instTs,updTs. The record passes through Crypt.encode and Crypt.decode with fixed
 * arguments. parseInstInfoString fills the fields only when the decoded record is well formed and
 * its times agree with the current time the caller supplies.
 */
package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicrun.Crypt;

//*******************************************************************************
//Class: InstInfo
//---------------
//*******************************************************************************

class InstInfo
{
    /**
     * Text before the first comma of the record, so it must contain no comma to read back
     * unchanged.
     */
    public String instDir;
    public long instTs;
    public long updTs;

    //=====================================
    // Method: InstInfo (ctor)
    //=====================================
    
    public InstInfo()
    {
    }

    //=====================================
    // Method: parseInstInfoString
    //=====================================
    
    public boolean parseInstInfoString(String encodedInstInfo, long tsNow)
    {
        String instInfo;
        
        instInfo = Crypt.decode("dyAuYCM/bV==", encodedInstInfo, "zugwug");
        
        int comma1 = instInfo.indexOf(",");
        int comma2 = instInfo.lastIndexOf(",");
        
        // Rejects a record with no comma, an empty directory (a comma at index 0), only one comma,
        // or an empty last field.
        if ((comma1 <= 0) || (comma2 <= 0) ||
                comma2 == instInfo.length() - 1 || comma1 == comma2)
        {
            return (false);
        }
        
        String instDirPart = instInfo.substring(0, instInfo.indexOf(","));
        String instTsPart = instInfo.substring(comma1 + 1, comma2);
        String updTsPart = instInfo.substring(comma2 + 1);
        
        // Invalid numbers become 0 and then fail the positive check below.
        long instTsLong = parseLongFailToZero(instTsPart);
        long updTsLong = parseLongFailToZero(updTsPart);
        
        // Example: /opt/app,1000,2000 with tsNow 3000 passes, since 0 < 1000 <= 2000 <= 3000. An
        // update time later than tsNow, or earlier than the install time, is rejected.
        if (instTsLong <= 0 || updTsLong <= 0 || instTsLong > updTsLong ||
                updTsLong > tsNow)
        {
            return (false);
        }
        
        // The fields change only on success; a rejected string leaves the previous values in
        // place.
        this.instDir = instDirPart;
        this.instTs = instTsLong;
        this.updTs = updTsLong;
        return (true);
    }

    //=====================================
    // Method: makeInstInfoString
    //=====================================
    
    public String makeInstInfoString()
    {
        // The same comma layout that parseInstInfoString splits apart.
        String instInfo =
                this.instDir + "," + this.instTs + "," + this.updTs;
        
        String encodedInstInfo = Crypt.encode("dyAuYCM/bV==", instInfo, "zugwug");
        return (encodedInstInfo);
    }

    //=====================================
    // Method: parseLongFailToZero
    // Returns 0 if the string is not a valid long.
    //=====================================
    
    private static long parseLongFailToZero(String longString)
    {
        long parsed;
        
        try
        {
            parsed = Long.parseLong(longString);
        }
        catch (Exception ignored)
        {
            // Any unparsable text, including null or empty, gives 0.
            parsed = 0L;
        }
        
        return (parsed);
    }
}

//end of file (InstInfo.java)
