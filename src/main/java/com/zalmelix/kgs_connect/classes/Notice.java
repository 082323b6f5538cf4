/*
 * Serializable notice with an id and four string fields, sorted so the highest id comes first.
 */
package com.zalmelix.kgs_connect.classes;

public class Notice
        implements java.io.Serializable, Comparable<Notice>
{
    public int      iNotice     = 0;
    public String   sTitle      = "";
    public String   sNotice     = "";
    public String   sDate       = "";
    public String   sAttachments= "";

    public Notice()
    {
    }

    public String getTitle()                {   return this.sTitle;  }

    // Higher ids sort first
    public int compareTo(Notice oth)
    {
        // Ids 6 and 11 return 1 here, so 11 is placed before 6.
        int    retVal = 0;
        if (this.iNotice > oth.iNotice)
            retVal = -1;
        else if (this.iNotice == oth.iNotice)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public Notice(int iNotice)
    {
        // Sets the same empty strings the field initializers give, so a notice built here differs
        // from the no-arg one only in its id.
        this.iNotice    = iNotice;
        this.sTitle     = "";
        this.sNotice    = "";
        this.sDate      = "";
        this.sAttachments = "";
    }
    public Notice(int iNotice, String sTitle, String sNotice, String sDate,
                  String sAttachments)
    {
        this.iNotice    = iNotice;
        this.sTitle     = sTitle;
        this.sNotice    = sNotice;
        this.sDate      = sDate;
        this.sAttachments = sAttachments;
    }
}
