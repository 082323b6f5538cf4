/*
 * Builds a URL-encoded form body from the given fields, posts it to App.sServer followed by the
 * script name, and returns the whole reply as UTF-8 text. An error status still yields its reply
 * body, and any exception yields "".
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts form fields to a script on the school's server. Callers run it on a background thread and
 * parse the answer as JSON; a failed request answers "", which they report as an error.
 */
public class API
{
    public static String POST(String sScript, ContentValues cvParams)
    {
        try
        {
            StringBuilder sbData = new StringBuilder();
            // With no fields the request is still sent, with an empty body.
            if (cvParams != null)
            {
                for (String sKey : cvParams.keySet())
                {
                    Object oValue = cvParams.get(sKey);
                    // Each pair is URL-encoded and joined with "&" in keySet order, and a null
                    // value becomes an empty value; for example {Id=5, Name="a b"} gives
                    // "Id=5&Name=a+b" or "Name=a+b&Id=5".
                    sbData.append(sbData.length() > 0 ? "&" : "").append(URLEncoder.encode(sKey, "UTF-8")).append("=")
                            .append(URLEncoder.encode(oValue == null ? "" : oValue.toString(), "UTF-8"));
                }
            }

            // The script name is appended to App.sServer exactly as given, so the two must join
            // into a valid URL.
            HttpURLConnection objConnection = (HttpURLConnection) new URL(App.sServer + sScript).openConnection();
            objConnection.setConnectTimeout(15000);
            objConnection.setReadTimeout(30000);
            objConnection.setRequestMethod("POST");
            objConnection.setDoOutput(true);
            objConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream osRequest = objConnection.getOutputStream();
            osRequest.write(sbData.toString().getBytes("UTF-8"));
            osRequest.close();

            // From status 400 up the error stream is read, so a server's error message still comes
            // back as text; getErrorStream can be null, and the null check in the loop then leaves
            // the result as "".
            InputStream isResponse = objConnection.getResponseCode() < 400 ? objConnection.getInputStream() : objConnection.getErrorStream();
            ByteArrayOutputStream baosResponse = new ByteArrayOutputStream();
            byte[] bBuffer = new byte[8192];
            int iRead;
            while (isResponse != null && (iRead = isResponse.read(bBuffer)) != -1)
            {
                baosResponse.write(bBuffer, 0, iRead);
            }
            objConnection.disconnect();

            return baosResponse.toString("UTF-8");
        } catch (Exception e)
        {
            // A timeout (15 s to connect, 30 s to read), a bad URL or an I/O failure all end here.
            return "";
        }
    }
}
