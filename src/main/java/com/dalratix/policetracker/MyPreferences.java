/*
 * Gives every component one shared handle on the app's private preferences file, plus the key
 * names stored in it. getInstance keeps the application context rather than the caller's, so the
 * singleton does not hold on to an activity. The preferences and a single Editor are created
 * lazily and reused. Writers share that Editor and must call commit themselves.
 */
package com.dalratix.policetracker;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences 
{
	public static final String PREF_NAME = "policetracker_preferences";
	public static final String LATITUDE = "policetracker_latitude";
	public static final String LONGITUDE = "policetracker_longitude";
	public static final String PASSWORD = "policetracker_password";
	public static final String EMAIL = "policetracker_email";
	public static final String DISCLAIMER = "policetracker_disclaimer";
	public static final String HOW_IT_WORKS = "policetracker_how_it_works";
	public static final String USER = "policetracker_user";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	static MyPreferences myPreferences = null;    
    SharedPreferences prefs = null;
    SharedPreferences.Editor editor = null;
    Context ctx;
    
    public static MyPreferences getInstance(Context ctx) 
    {
        if (myPreferences == null) 
        {
            myPreferences = new MyPreferences(ctx.getApplicationContext());
        }
        return myPreferences;
    }

    public MyPreferences(Context ctx) 
    {
        this.ctx = ctx;
    }

    public  SharedPreferences getSharedPreferences() 
    {
        if (prefs == null) 
        {
            prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }
    
    /**
     * The Editor is cached, so edits from different callers build up in one object until one of
     * them commits.
     */
    public SharedPreferences.Editor getEditor() 
    {
        if (editor == null) 
        {
            editor = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        }
        return editor;
    }
	
	
}
