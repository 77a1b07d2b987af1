/*
 * Loads a key-to-text table for the default locale's language from an asset strings file into
 * static fields. Localize looks keys up in that table, falling back to the key itself. Init must
 * run before any lookup, since mStrings is null until then. A missing or unreadable file is only
 * logged and leaves the table empty or partly filled.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class StringsLocalizer {
	static Dictionary<String, String> mStrings = null;
	static String mLang;
	public static void Init(Activity v) {		
		try {
			
			mStrings = new Hashtable<String, String>();
		
			mLang = Locale.getDefault().getLanguage ().toLowerCase();
			if (mLang.equalsIgnoreCase("zh")) {
				// Chinese assets are split by script, giving names like "zh-Hans". A locale without
				// one takes its region's: traditional in Taiwan, Hong Kong and Macau.
				String script = Locale.getDefault().getScript();
				if (script.isEmpty())
					script = Locale.getDefault().getCountry().matches("TW|HK|MO") ? "Hant" : "Hans";
				mLang = mLang + "-" + script;
			}
			Log.d("dev", "loading strings for lang "+mLang);
			InputStream is = v.getAssets().open("texts/"+mLang+".lproj/Localizable.strings");
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		            
		    String line = reader.readLine();
		    
		    while (line != null) {
		    	// For the line "Hello" = "Bonjour"; the key becomes Hello once its leading quote
		    	// is cut. The value loses the trailing ; and then the closing quote, giving
		    	// Bonjour.
		    	int i = line.indexOf("\" = \"");
		    	if (i > 0) {
		    		String key = line.substring(0, i).trim();
		    		if (key.startsWith("\"")) {
		    			key = key.substring(1);
		    		}
		    		String val = line.substring(i+5).trim();
		    		if (val.endsWith(";"))
		    			val = val.substring(0,val.length()-1).trim();
		    		if (val.endsWith("\""))
		    			val = val.substring(0,val.length()-1).trim();

		    		key = key.replace("\\\"", "\"");
		    		val = val.replace("\\\"", "\"");
		    		mStrings.put(key, val);
		    	}		    	
		    	line = reader.readLine();
		    }
		}
		catch(Exception e)
		{
			Log.d("dev",e.toString());
		}
	
	    
		
	}
	
	/**
	 * %@ becomes %s so the text can feed String.format.
	 */
	public static  String Localize(String st) {
		String ans = mStrings.get(st);
		if (ans != null)
		 return ans.replace("%@", "%s");
		else
		  return st.replace("%@", "%s");
	}
	
	public static String localize(String st, Object... objects) {
		// Without arguments the text is not formatted, so a literal % stays as it is.
		if (objects.length == 0) {
			return Localize(st);
		} else {
			return String.format(Localize(st), objects);
		}
	}

	public static String getLang() {
		return mLang;
	}
}
