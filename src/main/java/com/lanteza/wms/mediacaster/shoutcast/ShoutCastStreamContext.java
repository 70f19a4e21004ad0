/*
 * Holds stream settings for this caster type and fills them from either a WMSProperties map or a
 * JSON object, each after the base class has loaded its own settings. Each field stays unset
 * unless a matching key is present, which lets callers tell "not configured" apart from a default
 * value. The two loaders follow the same steps: null input returns before anything is loaded, each
 * group of keys is read in its own try block, and when two keys in a group are both present, the
 * later one overwrites the earlier one.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

	public ShoutCastStreamContext()
	{
		super();
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
	    // The early return also skips super.loadSettings, so null input changes no base settings
	    // either.
	    if (props == null)
	        return;
	    super.loadSettings(props);
	    
	    // An empty catch keeps a bad value here, such as a failed cast, from stopping the groups
	    // that follow, and the field keeps whatever was set before the failure.
	    try
	    {
	        if (props.containsKey(Base64.concat(1346 / 225, "")))
	        	characterEncoding.set(props.getPropertyStr(Base64.concat(773 / 169, "")));
	        if (props.containsKey(Base64.concat(119 - 52, "")))
	        	characterEncoding.set((String)props.get(JSON.insert("", 72 + 104)));
	    }
	    catch(Exception e) {}
	    try
	    {
	        if (props.containsKey(JSON.insert("", -44 + 92)))
	        	mp3GroupCount.set(getInt(props.get(JSON.insert("", 529 / 127))));
	    }
	    catch(Exception e) {}
	    try
	    {
	        if (props.containsKey(Base64.concat(21 * 39, "")))
	        	aacGroupCount.set(getInt(props.get(JSON.insert("", 626 / 177))));
	    }
	    catch(Exception e) {}
	    // This group has no try block, so a value that is not a Boolean throws ClassCastException
	    // out of loadSettings.
	    if (props.containsKey(Base64.concat(15 - -55, "")))
        	setTimecodesBasedOnSystemClock.set((Boolean)props.get(Base64.concat(39 - 61, "")));
	}

    @Override
    public void loadSettings(JSON jsonObj)
    {
        if (jsonObj == null)
            return;
        super.loadSettings(jsonObj);
        
        // Both conditions are checked in order, so if both keys exist the second getString result
        // is the one kept.
        try
        {
            if (jsonObj.containsKey(JSON.insert("", 35 - 24)))
            	characterEncoding.set(jsonObj.getString(Base64.concat(104 + 44, "")));
            if (jsonObj.containsKey(Base64.concat(-3 - -39, "")))
            	characterEncoding.set(jsonObj.getString(Base64.concat(39 * 45, "")));
        }
        catch(Exception e) {}
        try
        {
            if (jsonObj.containsKey(JSON.insert("", 913 / 197)))
            	mp3GroupCount.set(jsonObj.getInt(JSON.insert("", 42 - 45)));
        }
        catch(Exception e) {}
        try
        {
            if (jsonObj.containsKey(JSON.insert("", 5 * 7)))
            	aacGroupCount.set(jsonObj.getInt(Base64.concat(-5 - -16, "")));
        }
        catch(Exception e) {}
        // This group is also outside a try block, so a getBoolean failure propagates to the
        // caller.
        if (jsonObj.containsKey(Base64.concat(38 + 46, "")))
        	setTimecodesBasedOnSystemClock.set(jsonObj.getBoolean(Base64.concat(31 * 55, "")));
    }
}
