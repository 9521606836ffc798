/*
 * Holds the custom permission names as string constants, so code can refer to them without typing
 * the literal names.
 */
package com.melmeza.echat;

public final class Manifest {
  /**
   * All four names share the same application-id prefix used in BuildConfig.APPLICATION_ID.
   */
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.example.oa.permission.MIPUSH_RECEIVE";
    public final static String PUSH_PROVIDER = "com.example.oa.permission.PUSH_PROVIDER";
    public final static String PROCESS_PUSH_MSG = "com.example.oa.permission.PROCESS_PUSH_MSG";
    public final static String PUSH_WRITE_PROVIDER = "com.example.oa.permission.PUSH_WRITE_PROVIDER";
  }
}
