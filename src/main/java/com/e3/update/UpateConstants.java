/*
 * Shared constants for the update tool: result strings, download codes as numeric strings, popup
 * kinds, and the jar names that UpdateConfigure.loadJar copies out of the web app lib folder and
 * loads. E3HOME is the only mutable value, and UpdateConfigure.getInstance fills it when it is
 * null or blank.
 */
package com.e3.update;

public class UpateConstants {
	
	/**
	 * UpdateConfigure reads and writes this value, and FbDbPatch reads it; setting it before
	 * getInstance chooses another home folder.
	 */
	public static String E3HOME = null;
	
	public static final String SUCCESS_STATUS = "success";
	public static final String FAIL_STATUS = "failed";
	public static final String EQUAL_STATUS = "equal";
	public static final String DOWN_STATUS_SUCCESS = "0";
	public static final String DOWN_STATUS_FAILED = "-1";
	public static final String DOWN_STATUS_NOTEXIST = "-2";
	public static final String DOWN_STATUS_INPUTERROR = "-3";
	public static final String UPDATE_TYPE = "single";
	public static final String POPUP_TYPE_INFO = "1";
	public static final String POPUP_TYPE_BAR = "2";
	
	public static final String[] UPGRADE_LOADJAR = new String[]{"commons-io-1.4.jar","jdom-1.0.jar", "dom4j-1.6.1.jar",
		"httpcore-4.2.1.jar","commons-lang-2.4.jar","httpclient-4.2.1.jar", "httpclient-cache-4.2.1.jar", 
		"httpmime-4.2.1.jar","ant.jar","e3.jar", "mysql-5.1.31.jar","xfire-core-1.2.6.jar", "wsdl4j-1.6.1.jar", "xfire-aegis-1.2.6.jar", 
		"xfire-annotations-1.2.6.jar", "xfire-java5-1.2.6.jar", "xfire-jaxb2-1.2.6.jar", "xfire-jaxws-1.2.6.jar", "xfire-jsr181-api-1.0-M1.jar", 
		"xfire-spring-1.2.6.jar", "XmlSchema-1.1.jar", "commons-httpclient-3.0.jar", "commons-codec-1.3.jar"};
	
}
