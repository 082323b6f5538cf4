/*
 * Serializable record of one post with an index and five string fields; compareTo orders lists by
 * index, largest first, and getTitle exposes the title.
 */
package com.zalmelix.kgs_connect.classes;

public class FacebookPost
        implements java.io.Serializable, Comparable<FacebookPost>
{
    public int      iIndex      = 0;
    public String   sTitle      = "";
    public String   sDetails    = "";
    public String   sDateTime   = "";
    public String   sPicture   = "";
    public String   sAttachments   = "";

    public FacebookPost()
    {
    }

    public String getTitle()                {   return this.sTitle;  }

    // Higher indexes sort first
    public int compareTo(FacebookPost oth)
    {
        // Relational comparisons are used rather than subtraction, so even indexes near the int
        // limits order correctly; for 10 versus 3 this returns -1.
        int    retVal = 0;
        if (this.iIndex > oth.iIndex)
            retVal = -1;
        else if (this.iIndex == oth.iIndex)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public FacebookPost(int iIndex, String sTitle, String sDetails, String sDateTime,
                        String sPicture, String sAttachments)
    {
        this.iIndex     = iIndex;
        this.sTitle     = sTitle;
        this.sDetails   = sDetails;
        this.sDateTime  = sDateTime;
        this.sPicture   = sPicture;
        this.sAttachments = sAttachments;
    }
}
