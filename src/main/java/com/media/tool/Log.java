/*
 * Writes log lines to one file that is opened once when the class loads, through static level
 * methods shaped like android.util.Log. Each level method builds a message, optionally appending a
 * trace from getStackTraceString, and passes it to println. println writes and flushes one line on
 * the shared stream. If the file could not be opened, every call writes nothing and still returns
 * 0.
 */
package com.media.tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class Log {
	static File logFile = null;
	/**
	 * Shared by all callers and stays null when opening fails; both println methods check it
	 * before every write.
	 */
	static OutputStream outputStream = null;
	
	static {
		logFile = new File ("/sdcard/MT.txt");
		try {
			// FileOutputStream without append mode truncates an existing file, so each class load
			// starts the log empty.
			outputStream = new FileOutputStream(logFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	  private Log() {
	  }


	  /**
	   * The priority numbers match android.util.Log, and println writes the number itself, so a
	   * warning line starts with 5.
	   */
	  public static final int VERBOSE = 2;


	  public static final int DEBUG = 3;


	  public static final int INFO = 4;


	  public static final int WARN = 5;


	  public static final int ERROR = 6;


	  public static final int ASSERT = 7;

	  public static final int LOG_ID_MAIN = 0;


	  public static final int LOG_ID_RADIO = 1;


	  public static final int LOG_ID_EVENTS = 2;


	  public static final int LOG_ID_SYSTEM = 3;


	  public static final int LOG_ID_CRASH = 4;


	  public static int v(String tag, String msg) {
	    return println(LOG_ID_MAIN, VERBOSE, tag, msg);
	  }


	  public static int v(String tag, String msg, Throwable tr) {
	    // The trace follows the message after a newline; when the trace is empty, the line ends
	    // with a blank line because println adds a second newline.
	    return println(LOG_ID_MAIN, VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
	  }

	  public static int d(String tag, String msg) {
	    return println(LOG_ID_MAIN, DEBUG, tag, msg);
	  }


	  public static int d(String tag, String msg, Throwable tr) {
	    return println(LOG_ID_MAIN, DEBUG, tag, msg + '\n' + getStackTraceString(tr));
	  }


	  public static int i(String tag, String msg) {
	    return println(LOG_ID_MAIN, INFO, tag, msg);
	  }


	  public static int i(String tag, String msg, Throwable tr) {
	    return println(LOG_ID_MAIN, INFO, tag, msg + '\n' + getStackTraceString(tr));
	  }

	  public static int w(String tag, String msg) {
	    return println(LOG_ID_MAIN, WARN, tag, msg);
	  }


	  public static int w(String tag, String msg, Throwable tr) {
	    return println(LOG_ID_MAIN, WARN, tag, msg + '\n' + getStackTraceString(tr));
	  }

	  public static int w(String tag, Throwable tr) {
	    return println(LOG_ID_MAIN, WARN, tag, getStackTraceString(tr));
	  }

	  public static int e(String tag, String msg) {
	    return println(LOG_ID_MAIN, ERROR, tag, msg);
	  }


	  public static int e(String tag, String msg, Throwable tr) {
	    return println(LOG_ID_MAIN, ERROR, tag, msg + '\n' + getStackTraceString(tr));
	  }


	  public static String getStackTraceString(Throwable tr) {
	    if (tr == null) {
	      return "";
	    }

	    // No trace is written when an unreachable host caused the error.
	    Throwable t = tr;
	    // Walks the whole cause chain, so an IOException whose cause is an UnknownHostException
	    // also yields an empty string.
	    while (t != null) {
	      if (t instanceof UnknownHostException) {
	        return "";
	      }
	      t = t.getCause();
	    }

	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    // printStackTrace also prints causes and suppressed exceptions, so the result usually
	    // spans many lines.
	    tr.printStackTrace(pw);
	    pw.flush();
	    return sw.toString();
	  }

	  public static int println(int bufID, int priority, String tag, String msg){
		  if (outputStream == null) return 0;
		  try {
			// The line is priority, two spaces, tag, three spaces, message, newline, and getBytes
			// encodes it with the platform default charset.
			outputStream.write((priority + "  " + tag + "   " + msg + '\n').getBytes());
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		  return 0;
	  }
	  
	  /**
	   * Produces exactly the same line format as the four-argument println.
	   */
	  public static int println( int priority, String tag, String msg){
		  if (outputStream == null) return 0;
		  try {
			outputStream.write((priority + "  " + tag + "   " + msg + '\n').getBytes());
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		  return 0;
	  }

}
