/*
 * Serializable leave record with an id and seven string fields, sorted with the highest id first.
 */
package com.zalmelix.kgs_connect.classes;

public class Leave
        implements java.io.Serializable, Comparable<Leave>
{
    public int      iLeave      = 0;
    public String   sStudent    = "";
    public String   sClass      = "";
    public String   sDetails    = "";
    public String   sFromDate   = "";
    public String   sToDate     = "";
    public String   sStatus     = "";
    public String   sAttachments= "";

    public Leave()
    {
    }

    // Higher ids sort first
    public int compareTo(Leave oth)
    {
        // retVal starts at 0 and each branch overwrites it, so the initial value never reaches the
        // return; ids 7 and 3 give -1, keeping 7 ahead of 3.
        int    retVal = 0;
        if (this.iLeave > oth.iLeave)
            retVal = -1;
        else if (this.iLeave == oth.iLeave)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public Leave(int iLeave, String sStudent, String sClass, String sDetails,
                 String sFromDate, String sToDate, String sStatus,
                 String sAttachments)
    {
        // Each argument is stored as given, so a null passed here replaces the empty-string
        // default.
        this.iLeave     = iLeave;
        this.sStudent   = sStudent;
        this.sClass     = sClass;
        this.sDetails   = sDetails;
        this.sFromDate  = sFromDate;
        this.sToDate    = sToDate;
        this.sStatus    = sStatus;
        this.sAttachments = sAttachments;
    }
}
