/*
 * Serializable record of one report entry with an id and six string fields, ordered so that
 * sorting a list puts the highest id first.
 */
package com.zalmelix.kgs_connect.classes;

public class DayReport
        implements java.io.Serializable, Comparable<DayReport>
{
    public int      iDayReport  = 0;
    public String   sMonth  = "";
    public String   sYear  = "";
    public String   sFromDate  = "";
    public String   sToDate  = "";
    public String   sFileName   = "";
    public String   sDownloadUrl  = "";

    public DayReport()
    {
    }

    // Higher ids sort first
    public int compareTo(DayReport oth)
    {
        // Equal ids give 0, so Collections.sort keeps such entries in their existing relative
        // order; ids 2 and 8 return 1 here, placing 8 ahead.
        int    retVal = 0;
        if (this.iDayReport > oth.iDayReport)
            retVal = -1;
        else if (this.iDayReport == oth.iDayReport)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public DayReport(int iDayReport, String sMonth, String sYear, String sFromDate,
                           String sToDate, String sFileName, String sDownloadUrl)
    {
        this.iDayReport  = iDayReport;
        this.sMonth       = sMonth;
        this.sYear        = sYear;
        this.sFromDate    = sFromDate;
        this.sToDate      = sToDate;
        this.sFileName    = sFileName;
        this.sDownloadUrl = sDownloadUrl;
    }
}
