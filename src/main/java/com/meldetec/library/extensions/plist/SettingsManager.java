/*
 * Loads a plist document into a process-wide instance and forwards typed lookups to its root dict.
 * loadAsset opens an Android asset and passes it to init, which replaces the static instance.
 * getInstance returns null until init has run. Parse failures are logged, not thrown, and leave
 * root null, so every getter returns its default.
 */
package com.meldetec.library.extensions.plist;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsManager {

    // We don't use namespaces
    private static final String NAMESPACE = null;
    
	private static SettingsManager instance; 
    private PlistDict root = null;

    public SettingsManager(InputStream iS) {

        // A null stream, as when the asset could not be opened, leaves root null without logging.
        if (iS == null)
            return;
		
		String exMsg = "Input PList incorrect";
		
		try {
			
			parse(iS);
			return;
			
		} catch (IOException e) {
			exMsg = "Input IO PList exception";
		} catch (XmlPullParserException | NumberFormatException e) {
		}
    
    	// Reached only after a caught exception. NumberFormatException comes from numeric element
    	// text that does not parse.
    	Log.e("JGSettingsManager", exMsg);
    }

    public static SettingsManager getInstance(){
		return instance;
    	
    }    
    
    public static void loadAsset( Context ctx, String name){
		
		InputStream iS = null;
		
		try {
			iS = ctx.getAssets().open(name);
		} catch (IOException e) {
			Log.e("JGSettingsManager", "Input PList Asset "+ name + " not exist");
		}

		// Runs even when opening failed, so the instance is replaced by one with no root.
		init(iS);

		if (iS != null){
			try {
				iS.close();
			} catch (IOException e) {
				Log.e("JGSettingsManager","Error in close plist Data ");
			}
	    }		     
	    
	    
    }

    public static void init(InputStream iS){
		instance = new SettingsManager(iS);
    }
    
    public int  getInt(String key,int defaultValue){
    	if (root!=null) return  root.getInt(key,defaultValue);
    	return defaultValue;
    }

    public PlistDict getDict(String key) {
        return (root!=null)? root.getDict(key):null;
    }
    
    public String  getString(String key,String defaultValue){    	
    	if (root!=null) return root.getString(key, defaultValue);
    	return defaultValue;
    }
    
    public boolean  getBoolean(String key,boolean defaultValue){    	
    	if (root!=null) return root.getBoolean(key, defaultValue);
    	return defaultValue;
    }

    
    /**
     * Expects a plist root element. A dict directly inside it becomes root, and a later dict
     * replaces an earlier one.
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        
    	XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "plist");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("dict")) {
                root = new PlistDict(parser);
            }
        }
        
    }
    
}
