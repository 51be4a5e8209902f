/*
 * Turns one value into a list of log lines: a number, a cursor dump, bundle entries, an HTTP
 * request's method, URL and headers, a string, a throwable, or any object as JSON. Strings go
 * through add, which splits them into chunks of at most 2000 characters. Chained setters p, t, l
 * and m change the prefix, tag, level and temporary prefix, and each u overload replaces the
 * stored lines with those built for a new value. print maps the level string to the matching
 * android.util.Log method.
 */
package com.telnelio.ijump.widget;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.common.base.Strings;
import com.telnelio.ijump.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects strings for logcat output; the tag defaults to "TelneLio" with an optional prefix. e(),
 * d() and the other level methods only set the level and clear tempPre; print is not called here.
 */
public class LogCat
{
	private static final String TAG = "TelneLio";
	private List<String> str = new ArrayList<String>();
	private String pre = "";
	private String tag = TAG;
	private String tempPre;
	/**
	 * One of "e", "i", "v", "w" or "wtf", compared case-sensitively in print; any other value,
	 * such as "E", logs at debug.
	 */
	private String level = "d";
	
	public LogCat()
	{
		
	}
	public LogCat(double d)
	{
		add(d + "");
	}
	public LogCat(float f)
	{
		add(f + "");
	}

	public LogCat(int i)
	{
		add(i + "");
	}

	public LogCat(long l)
	{
		add(l + "");
	}

	public LogCat(Cursor c)
	{
	    add(DatabaseUtils.dumpCursorToString(c));
	}

	public LogCat(Bundle b)
	{
	    // A null bundle gives one "No content" line. Each entry becomes "key > value", with a null
	    // key or value shown empty, so key "id" with value 5 gives "id > 5". These lines skip add
	    // and are never split.
	    if (b == null) {add("No content");}
	    else if (b != null)
	    {
		        for (String key : b.keySet()) {
		            StringBuilder builder = new StringBuilder();
		            Object value = b.get(key);
		            builder.append
		            (
		            String.format (
		        			"%s > %s", 
		        			(key == null?"":key), 
		        			(value == null?"":value.toString()))
		            	);
		            str.add(builder.toString());
		        }	    	
	    }
	
	}

	/**
	 * Gives "METHOD: url" and then one line per header; if anything throws, "exception" is
	 * appended after any lines already added.
	 */
	public LogCat(HttpRequest r)
	{
		if (r == null){str.add("null");}
		else
		{
			try {
				str.add(r.getRequestMethod() + ": " + r.getUrl().toString());
				HttpHeaders headers = r.getHeaders();
				for (String key: headers.keySet())
				{
					str.add(key + ": " +  headers.get(key));
				}
			}
			catch (Exception e) {
				str.add("exception");
			}
		}
	}

	public LogCat(Object o)
	{
		add(toJson(o));
	}
	public LogCat(String s)
	{
		add(s);
	}
	/**
	 * Logs only the throwable's toString, with no stack trace.
	 */
	public LogCat(Throwable o)
	{
		add(o.toString());
	}
	public LogCat p (String prefix)
	{
		pre = prefix;
		return this;
	}
	public LogCat t (String tg)
	{
		tag = tg;
		return this;
	}
	
	public LogCat l (String level)
	{
		this.level = level;
		return this;
	}
	public void e()
	{
		level = "e";
		x();
	}
	public void d()
	{
		level = "d";
		x();
	}
	public void w()
	{
		level = "w";
		x();
	}

	public void wtf()
	{
		level = "wtf";
		x();
	}

	public void i()
	{
		level = "i";
		x();
	}
	public void v()
	{
		level = "v";
		x();
	}
	public void x ()
	{
		tempPre = null;
	}
	
	public LogCat m (String p)
	{
		tempPre = p;
		return this;
	}
	
	/**
	 * Inside this generic method s has static type Object, so the LogCat(Object) constructor is
	 * chosen and the value is logged as JSON; u(5), for example, yields the line "5" through
	 * toJson.
	 */
	public <T> LogCat u(T s)
	{
		LogCat tmp = new LogCat(s);
		// Replaces the lines rather than appending, so any earlier contents are discarded.
		str = tmp.str;
		x();
		return this;
	}
	public LogCat u(Bundle b)
	{
		LogCat tmp = new LogCat(b);
		str =tmp.str;
		x();
		return this;
	}
	public LogCat u(Cursor c)
	{
		LogCat tmp = new LogCat(c);
		str =tmp.str;
		x();
		return this;
	}
	public LogCat u(HttpRequest r)
	{
		LogCat tmp = new LogCat(r);
		str =tmp.str;
		x();
		return this;
	}
	public LogCat u(String s)
	{
		LogCat tmp = new LogCat(s);
		str = tmp.str;
		x();
		return this;
	}
	public LogCat u(Throwable s)
	{
		LogCat tmp = new LogCat(s);
		str = tmp.str;
		x();
		return this;
	}

	// Splits long strings into chunks of at most 2000 characters
	private void add (String s)
	{
		// For a 4500-character string this adds [0,2000), [2000,4000) and [4000,4500), then stops.
		// For exactly 4000 characters the third substring is empty and the length check ends the
		// loop after two chunks.
		int k = 2000, i = 0, m = k, l = s.length();
		boolean stop = false;
		
		if (l > k)
		{
			String p = s.substring(i, m);
			while (p.length() > 0)
			{
				str.add(p);
				if (stop) return;
				i = i + k;
				m = i + k;
				if (m > l) 
				{
					m = l;
					stop = true;
				}
				p = s.substring(i,m);
			}
		}
		else str.add(s);
	}
	private void print (String p, String s)
	{
		// The prefix is added to the tag after a space, e.g. "TelneLio net".
		String t = tag + (Strings.isNullOrEmpty(p)?"":" " + p);
		
		if (level.equals("e"))
		{
			Log.e(t, s);
		}
		else if (level.equals("i"))
		{
			Log.i(t, s);
		}
		else if (level.equals("v"))
		{
			Log.v(t, s);
		}
		else if (level.equals("w"))
		{
			Log.w(t, s);
		}
		else if (level.equals("wtf"))
		{
			Log.wtf(t, s);
		}
		else Log.d(t, s);
	}

    /**
     * Uses Util.gson and falls back to "Not JSON-izable: " plus toString; if toString also throws,
     * it returns the fixed text instead.
     */
    public String toJson (Object o)
    {
    	String ret = "";
    	try {
    		ret = Util.gson.toJson(o);
    	}
    	catch (Exception e)
    	{
    		try {
				ret = "Not JSON-izable: " + o.toString();
			} catch (Exception e1) {
				ret = "Not JSON-izable.";
			}
    	}
    	return ret;
    }

}
