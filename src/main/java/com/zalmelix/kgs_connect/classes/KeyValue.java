/*
 * Pairs a string key with a string value; static helpers build lists of pairs from a JSON object,
 * filter them by key names or find one by key. Ordering uses the value: compareTo, which sort
 * relies on, is case-sensitive, while compare ignores case.
 */
package com.zalmelix.kgs_connect.classes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue
		implements Comparator<KeyValue>, Comparable<KeyValue>, java.io.Serializable
{
	public String  sKey;
	public String  sValue;

	public KeyValue(String sKey, String sValue)
	{
		this.sKey = sKey;
		this.sValue = sValue;
	}

    // Keeps the entries whose key is in the comma-separated filter
    public static List<KeyValue> filter(List<KeyValue> lstKV, String strFilter)
    {
        // Splitting also trims spaces around commas, so "a, b ,c" gives a, b and c, though spaces
        // before the first key or after the last stay; matching is exact and case-sensitive.
        List<String> lstKeys = Arrays.asList(strFilter.split("\\s*,\\s*"));

        List<KeyValue> lstFiltered = new ArrayList<>();

        for (int i=0; i<lstKV.size(); i++)
        {
            String strName = lstKV.get(i).getKey();
            if (lstKeys.contains(strName))
                lstFiltered.add(lstKV.get(i));
        }
        return  lstFiltered;
    }


    public static KeyValue  findByKey(String strName, ArrayList<KeyValue> lstKV)
    {
        try
        {
            for (int i=0; i<lstKV.size(); i++)
            {
                if (lstKV.get(i).getKey().equalsIgnoreCase(strName))
                    return  lstKV.get(i);
            }
        }
        catch (Exception ex)    {   }

        // A null list or a null entry key throws inside the loop; the exception is swallowed, so
        // the result is null just as when no key matches ignoring case.
        return  null;
    }

	public static List<KeyValue> list(String sJson)
	{
		List<KeyValue> listKV = new ArrayList<>();

		try
		{
			JSONObject  jo = new JSONObject(sJson);
			Iterator<String> iter = jo.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				String value = jo.getString(key);
				KeyValue kv = new KeyValue(key, value);
				listKV.add(kv);
			}
		}
		catch (JSONException jex)
		{

		}
		// A JSONException, such as for malformed text, ends parsing early and returns whatever
		// pairs were added before it, possibly none.
		return  listKV;
	}

	public static List<KeyValue> sort(String sJson)
	{
		List<KeyValue> listKV = new ArrayList<>();
		
		try
		{
			JSONObject  jo = new JSONObject(sJson);
			Iterator<String> iter = jo.keys();
			while (iter.hasNext())
			{
    			String key = iter.next();
    			String value = jo.getString(key);
    			KeyValue kv = new KeyValue(key, value);
    			listKV.add(kv);
			}
		}
		catch (JSONException jex)
		{
			
		}

	    Collections.sort(listKV);

	    return  listKV;
	}
	
	public String getKey()      {	return sKey;	}
	public String getValue()		{	return sValue;	}
	public String toString() {	return  sValue;	}
	@Override
	public int compare(KeyValue first, KeyValue second) 
	{
		return first.getValue().compareToIgnoreCase(second.getValue());
	}
	
	@Override
	public int compareTo(KeyValue other) 
	{		
		return this.sValue.compareTo(other.getValue());
	}
}
