/*
 * Serializable record of one student, with an integer id and twelve public string fields; the
 * no-arg constructor leaves the id 0 and every string empty, while the other constructor copies
 * each argument as given.
 */
package com.zalmelix.kgs_connect.classes;

public class Child
        implements java.io.Serializable
{
    public int      iStudent            = 0;
    public String   sName               = "";
    public String   sRegistrationNo     = "";
    public String   sClass              = "";
    public String   sSection            = "";
    public String   sSchool             = "";
    public String   sGender             = "";
    public String   sStatus             = "";
    public String   sPicture            = "";
    public String   sPersonalInfo       = "";
    public String   sEmergencyInfo      = "";
    public String   sFatherInfo         = "";
    public String   sMotherInfo         = "";

    public Child()
    {
    }

    public String getName()
    {
        return sName;
    }

    public Child(int iStudent, String sName, String sRegistrationNo, String sClass,
                 String sSection, String sSchool, String sGender, String sStatus,
                 String sPicture, String sPersonalInfo, String sEmergencyInfo,
                 String sFatherInfo, String sMotherInfo)
    {
        // Arguments are assigned strictly by position; with twelve String parameters in a row,
        // swapping two of them at a call site still compiles and stores values in the wrong
        // fields.
        this.iStudent        = iStudent;
        this.sName           = sName;
        this.sRegistrationNo = sRegistrationNo;
        this.sClass          = sClass;
        this.sSection        = sSection;
        this.sSchool         = sSchool;
        this.sGender         = sGender;
        this.sStatus         = sStatus;
        this.sPicture        = sPicture;
        this.sPersonalInfo   = sPersonalInfo;
        this.sEmergencyInfo  = sEmergencyInfo;
        this.sFatherInfo     = sFatherInfo;
        this.sMotherInfo     = sMotherInfo;
    }
}
