/*
 * Logs at each of the five levels and checks /sdcard/MT.txt for the lines in order: level number 2
 * to 6, the tag and the text, and after the error line its throwable's class and message.
 */
package com.media.tool;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LogTest {

	@Test
	public void appendsLinesToFile() throws Exception {
		Log.v("MT_Test", "verbose");
		Log.d("MT_Test", "debug");
		Log.i("MT_Test", "info");
		Log.w("MT_Test", "warn");
		Log.e("MT_Test", "failed", new IllegalStateException("broken"));
		String text = new String(Files.readAllBytes(Paths.get("/sdcard/MT.txt")));
		assertTrue(text, text.contains("2  MT_Test   verbose\n3  MT_Test   debug\n4  MT_Test   info\n5  MT_Test   warn\n"
				+ "6  MT_Test   failed\njava.lang.IllegalStateException: broken\n"));
	}
}
