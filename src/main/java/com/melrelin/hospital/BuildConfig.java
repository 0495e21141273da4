package com.melrelin.hospital;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.sampleclinic.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean FIREBASE_PUSH_ENABLED = false;
  public static final String HOSPITAL_API_URL = "https://sampleclinic.example/api/";
  public static final boolean USE_BUILT_IN_LAN_SERVER = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
