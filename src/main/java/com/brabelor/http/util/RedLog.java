/*
 * Wraps android.util.Log so each message goes out under one tag with a star prefix, and only after
 * setDebug(true) has been called; until then each method does nothing, including p, which writes
 * to standard output.
 */
package com.brabelor.http.util;

import android.util.Log;

public class RedLog {
	
	  private static boolean debug = false;
	  
	  final static private String TAG = "AdSync";
	  final static private String PRE_STRING = "★";
	  
	  public static void setDebug(boolean bool) {
		  debug = bool;
	  }
	  
	  public static void i(String msg) {
		  if(debug)Log.i(TAG, PRE_STRING + msg); 
	  }
	  
	  public static void d(String msg) {
		  if(debug)Log.d(TAG, PRE_STRING + msg);
	  }

	  public static void v(String msg) {
		  if(debug)Log.v(TAG, PRE_STRING + msg);
	  }
	  
	  public static void e(String msg) {
		  if(debug)Log.e(TAG, PRE_STRING + msg);
	  }
	  
	  public static void p(String msg) {
		  if(debug)System.out.println(PRE_STRING + msg);
	  }


}
