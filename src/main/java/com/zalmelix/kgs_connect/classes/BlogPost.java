/*
 * Holds one blog post in public fields, filled either field by field after the no-arg constructor
 * or all at once by the full constructor. Lists of posts sort with the highest post id first. Java
 * serialization stores the plain fields the default way and the two transient JSON arrays as text,
 * which readObject turns back into arrays.
 */
package com.zalmelix.kgs_connect.classes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class BlogPost
        implements java.io.Serializable, Comparable<BlogPost>
{
    public int      iPost       = 0;
    public String   sTitle      = "";
    public String   sCategory   = "";
    public String   sDateTime   = "";
    public String   sSummary    = "";
    public String   sDetails    = "";
    public String   sPicture1   = "";
    public String   sPicture2   = "";
    public String   sPicture3   = "";
    public String   sVideoUrl   = "";
    /**
     * Comment count kept apart from jaComments; updateComments sets both together, while
     * setComments replaces only the array and leaves this count unchanged.
     */
    public int      iComments   = 0;
    public transient JSONArray  jaComments  = null;
    public transient JSONArray  jaPictures  = null;
    public String   sPostUrl    = "";

    public BlogPost()
    {
    }

    // JSONArray is not serializable, so the arrays are stored as their JSON text
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException, JSONException
    {
        // The default fields come first in the stream, then the comments text, then the pictures
        // text; the reads must follow that exact order or the two arrays end up swapped.
        in.defaultReadObject();
        jaComments = new JSONArray((String) in.readObject());
        jaPictures = new JSONArray((String) in.readObject());
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(jaComments.toString());
        out.writeObject(jaPictures.toString());
    }

    public String getTitle()
    {
        return sTitle;
    }

    public void setComments(JSONArray jaComments)
    {
        this.jaComments = jaComments;
    }
    public void updateComments(int iComments, JSONArray jaComments)
    {
        this.iComments = iComments;
        this.jaComments = jaComments;
    }

    // Higher ids sort first
    public int compareTo(BlogPost oth)
    {
        // Comparing with relational operators instead of subtracting ids avoids int overflow; for
        // ids 4 and 9 this returns 1, so 9 sorts before 4.
        int    retVal = 0;
        if (this.iPost > oth.iPost)
            retVal = -1;
        else if (this.iPost == oth.iPost)
            retVal = 0;
        else
            retVal = 1;

        return retVal;
    }

    public BlogPost(int iPost, String sTitle, String sCategory, String sDateTime,
                    String sSummary, String sDetails, String sPicture1, String sPicture2,
                    String sPicture3, String sVideoUrl, int iComments, JSONArray jaComments, JSONArray jaPictures,
                    String sPostUrl)
    {
        this.iPost      = iPost;
        this.sTitle     = sTitle;
        this.sCategory  = sCategory;
        this.sDateTime  = sDateTime;
        this.sSummary   = sSummary;
        this.sDetails   = sDetails;
        this.sPicture1  = sPicture1;
        this.sPicture2  = sPicture2;
        this.sPicture3  = sPicture3;
        this.sVideoUrl  = sVideoUrl;
        this.iComments  = iComments;
        this.jaComments = jaComments;
        this.jaPictures = jaPictures;
        this.sPostUrl   = sPostUrl;
    }
}
