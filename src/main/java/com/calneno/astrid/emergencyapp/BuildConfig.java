package com.calneno.astrid.emergencyapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.Nextel.EmergencyApp112";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 174;
  public static final String VERSION_NAME = "3.5.4-20260106091012";
  // Fields from build type: release
  public static final boolean ENABLE_FEEDBACK = true;
  public static final boolean ENABLE_LOGS = false;
  public static final String XMPP_HOST = "call112.be";
  public static final String XMPP_DOMAIN = "call112.be";
  public static final String FILE_UPLOAD_SERVER = "https://call112.be/fileserver/tus/YOUR_UPLOAD_ID/file";
  public static final String REST_INVOKER_SERVER = "https://call112.be/astrid/index.php/smartcall/";
  public static final String SMS_NUMBER = "8112";
}
