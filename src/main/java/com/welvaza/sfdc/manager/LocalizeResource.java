/*
 * Keeps one process-wide ResourceBundle and Locale in static fields and formats keyed messages
 * with MessageFormat. setLanguageCode picks the locale and also makes it the JVM default.
 * setResourceBundle(basename) then loads the bundle for that locale, so it must run after
 * setLanguageCode for the language to take effect.
 */
package com.welvaza.sfdc.manager;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizeResource {
	static private ResourceBundle resourceBundle;
	/**
	 * Starts as the JVM default locale at class load, until setLanguageCode replaces it.
	 */
	static private Locale localeToUse=Locale.getDefault();
	public final static String ENGLISH_LANGUAGE_CODE = "EN";
	public final static String GERMAN_LANGUAGE_CODE = "DE";
	public final static String FRENCH_LANGUAGE_CODE = "FR";
	
	/**
	 * Only German maps to DE; every other locale, French included, reports EN.
	 */
	static public String getLanguageCode() {
		String languageCode;
		if (localeToUse.getLanguage().equalsIgnoreCase(GERMAN_LANGUAGE_CODE)) {
			languageCode = GERMAN_LANGUAGE_CODE;
		} else {
			languageCode = ENGLISH_LANGUAGE_CODE;
		}
		return languageCode;
	}
	static public Locale getLocale(){
		return localeToUse;
	}

	static public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
	public static String getString(String key){
		// Any exception is caught here, including the NullPointerException raised before a bundle
		// is loaded, so the caller gets "Undefined resource: " plus the key instead.
		try{
			return resourceBundle.getString(key);
		}catch(Exception e){
			e.printStackTrace();
			return "Undefined resource: "+ key;
		}
	}
	public static String getString(String key,String arg1){
		String pattern=getString(key);
		// MessageFormat replaces {0} with arg1; the other overloads fill {1} and up in the same
		// way.
		return MessageFormat.format(pattern, arg1);
	}
	public static String getString(String key,String arg1,String arg2){
		String pattern=getString(key);
		return MessageFormat.format(pattern, arg1,arg2);
	}
	public static String getString(String key,String arg1,String arg2,String arg3){
		String pattern=getString(key);
		return MessageFormat.format(pattern, arg1,arg2,arg3);
	}
	public static String getString(String key,String arg1,String arg2,String arg3,String arg4){
		String pattern=getString(key);
		return MessageFormat.format(pattern, arg1,arg2,arg3,arg4);
	}
	public static String getString(String key,String arg1,String arg2,String arg3,String arg4,String arg5){
		String pattern=getString(key);
		return MessageFormat.format(pattern, arg1,arg2,arg3,arg4,arg5);
	}
	public static String getString(String key,Object[] arg){
		String pattern=getString(key);
		return MessageFormat.format(pattern, arg);
	}
	public static String getString(String key,List<String> parameters){
		String pattern=getString(key);
		// The list is turned into an array, so parameters.get(0) fills {0}.
		return MessageFormat.format(pattern, parameters.toArray());
	}

	static public void setLanguageCode(String languageCode) {
		// Matching ignores case, and any code other than DE or FR selects English; a null code
		// throws NullPointerException.
		if(languageCode.equalsIgnoreCase(GERMAN_LANGUAGE_CODE))
			localeToUse=Locale.GERMAN;
		else if(languageCode.equalsIgnoreCase(FRENCH_LANGUAGE_CODE))
			localeToUse=Locale.FRENCH;
		else localeToUse=Locale.ENGLISH;
		// Changing the JVM default also affects locale-sensitive formatting elsewhere in the
		// process.
		Locale.setDefault(localeToUse);
	}
	public static void setResourceBundle(String basename) {
		setResourceBundle(basename, localeToUse);
	}
	public static void setResourceBundle(String basename,Locale locale) {
		// ResourceBundle.getBundle throws MissingResourceException when no bundle matches the
		// basename, and it is not caught here.
		resourceBundle=ResourceBundle.getBundle(basename, locale);
	}

}
