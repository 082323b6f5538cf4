/*
 * Serializable homework entry holding an id and five strings, sorted by id with the highest first.
 */
package com.zalmelix.kgs_connect.classes;

public class Homework
        implements java.io.Serializable, Comparable<Homework>
{
    public int      iHomework   = 0;
    public String   sSubject    = "";
    public String   sDate       = "";
    public String   sTopic      = "";
    public String   sDetails    = "";
    public String   sAttachments= "";

    public Homework()
    {
    }

    public String getSubject()                {   return this.sSubject;  }

    // Higher ids sort first
    public int compareTo(Homework oth)
    {
        // For ids 12 and 12 this returns 0; for 12 against 15 it returns 1, putting 15 earlier in
        // a sorted list.
        int    retVal = 0;
        if (this.iHomework > oth.iHomework)
            retVal = -1;
        else if (this.iHomework == oth.iHomework)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public Homework(int iHomework)
    {
        // Gives the same empty strings the field initializers already set, so this differs from
        // the no-arg constructor only by storing the given id.
        this.iHomework  = iHomework;
        this.sSubject   = "";
        this.sDate      = "";
        this.sTopic     = "";
        this.sDetails   = "";
        this.sAttachments = "";
    }
    public Homework(int iHomework, String sSubject, String sDate, String sTopic,
                    String sDetails, String sAttachments)
    {
        this.iHomework  = iHomework;
        this.sSubject   = sSubject;
        this.sDate      = sDate;
        this.sTopic     = sTopic;
        this.sDetails   = sDetails;
        this.sAttachments = sAttachments;
    }
}
