/*
 * Serializable request record with an id, five string fields and a comment count, ordered with the
 * highest request id first.
 */
package com.zalmelix.kgs_connect.classes;

public class PtmRequest
        implements java.io.Serializable, Comparable<PtmRequest>
{
    public int      iRequest    = 0;
    public String   sStudent    = "";
    public String   sClass      = "";
    public String   sDetails    = "";
    public String   sDateTime   = "";
    public String   sStatus     = "";
    /**
     * Count kept as a plain int; no method in this class changes it after construction.
     */
    public int      iComments   = 0;

    public PtmRequest()
    {
    }

    // Higher ids sort first
    public int compareTo(PtmRequest oth)
    {
        // Comparing instead of subtracting keeps extreme ids from overflowing; equal ids return 0,
        // so a stable sort keeps their existing order.
        int    retVal = 0;
        if (this.iRequest > oth.iRequest)
            retVal = -1;
        else if (this.iRequest == oth.iRequest)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }


    public PtmRequest(int iRequest, String sStudent, String sClass, String sDetails,
                      String sDateTime, String sStatus, int iComments)
    {
        this.iRequest    = iRequest;
        this.sStudent    = sStudent;
        this.sClass       = sClass;
        this.sDetails     = sDetails;
        this.sDateTime    = sDateTime;
        this.sStatus      = sStatus;
        this.iComments    = iComments;
    }
}
