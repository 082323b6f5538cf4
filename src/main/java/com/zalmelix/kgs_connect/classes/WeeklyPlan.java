/*
 * Serializable weekly plan entry with an id and five string fields, sortable by id with the
 * highest first; getsWeekNo returns the week field unchanged.
 */
package com.zalmelix.kgs_connect.classes;

public class WeeklyPlan
        implements java.io.Serializable, Comparable<WeeklyPlan>
{
    public int      iWeeklyPlan = 0;
    public String   sWeekNo     = "";
    public String   sDate       = "";
    public String   sComments   = "";
    public String   sDetails    = "";
    public String   sDownloadUrl= "";

    public WeeklyPlan()
    {
    }

    public String getsWeekNo()                {   return this.sWeekNo;  }

    // Higher ids sort first
    public int compareTo(WeeklyPlan oth)
    {
        // For plans 20 and 21 this returns 1, so 21 is listed before 20; equal ids return 0.
        int    retVal = 0;
        if (this.iWeeklyPlan > oth.iWeeklyPlan)
            retVal = -1;
        else if (this.iWeeklyPlan == oth.iWeeklyPlan)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public WeeklyPlan(int iWeeklyPlan)
    {
        // Explicitly resets each string to empty, matching the field initializers, so only the id
        // differs from a no-arg instance.
        this.iWeeklyPlan    = iWeeklyPlan;
        this.sWeekNo        = "";
        this.sDate          = "";
        this.sComments      = "";
        this.sDetails       = "";
        this.sDownloadUrl   = "";
    }
    public WeeklyPlan(int iWeeklyPlan, String sWeekNo, String sDate, String sComments,
                      String sDetails, String sDownloadUrl)
    {
        this.iWeeklyPlan    = iWeeklyPlan;
        this.sWeekNo        = sWeekNo;
        this.sDate          = sDate;
        this.sComments      = sComments;
        this.sDetails       = sDetails;
        this.sDownloadUrl   = sDownloadUrl;
    }
}
