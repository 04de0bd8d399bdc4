/*
 * Records an MPEG transport stream into a temporary file for a requested time, then converts that
 * file to the output file through MediaProcess. Public calls run on the caller's thread, change
 * captureState under lock and post numbered messages to a private HandlerThread, so opening,
 * writing, closing and conversion happen in order on that one thread. Message 0 opens the
 * temporary file, 1 appends a buffer and counts time down from its PCR values, 2 closes, converts
 * and reports finish, and 3 closes without converting. Messages 2 and 3 quit the thread, so an
 * instance serves a single capture.
 */
package com.media.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCapture implements MediaProcess.Listener {
	
	private String logTag = "MT_MediaCapture";
	/**
	 * 1 while capturing, 0 otherwise; it is read and written under lock because both the caller
	 * and the capture thread change it.
	 */
	private int captureState = 0; 
	private final Object lock = new Object();
	/**
	 * PCR time in milliseconds of the previous PCR packet, or -1 until the first one; each new PCR
	 * subtracts the gap from the remaining duration.
	 */
	private long startTimeMs = -1;
	
	private HandlerThread handlerThread;
	private CaptureHandler handler = null;
	
	private String outputFileName = null;
	private String tmpFileName;
	private long captureDurationMs = 0;
	
	private onCaptureListener captureListener = null;
	private FileOutputStream fileOutputStream = null;
	private DataOutputStream dataOutput = null;
	
	public MediaCapture() {
		super();
		handlerThread = new HandlerThread("CaptureThread");
		handlerThread.start();
		handler = new CaptureHandler(handlerThread.getLooper());
	}
	
	public int startCapture(String in, String out, long duration){
		synchronized (lock) {
			captureState = 1;
			startTimeMs = -1;
			
			outputFileName = out;
			tmpFileName = in;
			// Adds 999, so a 10000 ms request counts down from 10999 and finish fires only once
			// more than 10998 ms of PCR time has passed.
			captureDurationMs = duration + 999;
			
			// Opening is queued rather than done here, so it runs on the capture thread ahead of
			// any data message posted afterwards.
			Message msg = handler.obtainMessage(0);
			handler.sendMessage(msg);
		}
		return 0;
	}
	
	public int setCaptureListener(onCaptureListener callback){
		synchronized (lock) {
			captureListener = callback;
		}
		return 0;
	}
	
	public int stopCapture(){
		synchronized (lock) {
			// Clearing the state at once makes WriteTSData drop new buffers before the stop
			// message is handled.
			captureState = 0;
			
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);
		}
		return 0;
	}

	public int cancelCapture(){
		synchronized (lock) {
			captureState = 0;
			
			Message msg = handler.obtainMessage(3);
			handler.sendMessage(msg);
		}
		return 0;
	}
	
	public int isCapturing(){
		synchronized (lock) {
			return captureState;
		}
	}
	
	/**
	 * The ByteBuffer is queued by reference, so its contents and position are read later on the
	 * capture thread and must not be changed by the caller in the meantime.
	 */
	public int WriteTSData(ByteBuffer data){
		synchronized (lock) {
			if (captureState != 1) return 0;
		}
		
		Message msg = handler.obtainMessage(1, data);
		handler.sendMessage(msg);
		
		return 0;
	}
	
	/**
	 * Runs on the capture thread and needs a buffer with an accessible backing array, because
	 * array() is used.
	 */
	private int handleTsData(ByteBuffer data){
		byte[] buffer = new byte[188];
		
		synchronized (lock) {
			if (captureState == 0) return 0;
		}
		
		if (dataOutput != null) {
			try {
				// Written before the packet loop because that loop advances the position; after it
				// no bytes would remain to write.
				dataOutput.write(data.array(), data.position(), data.remaining());
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A trailing piece shorter than one 188-byte packet is skipped by the countdown but has
		// already been written above.
		while(data.remaining() >= 188){
			data.get(buffer);
			// Takes the 13-bit PID from the low 5 bits of byte 1 and all of byte 2, and skips
			// packets whose PID is not 483.
			int pid = ((buffer[1] << 8) & 0x1F00) | (buffer[2] & 0xff);
			if (pid != 483) continue;
			
			// Reads the 33-bit PCR base and 9-bit extension from bytes 6 to 11; time is
			// (base*300+extension)/27000 ms on the 27 MHz clock, so base 90000 with extension 0
			// gives 1000 ms.
			long pcr_high = ((buffer[6]  & 0xFFL) << 25) 	|
					         ((buffer[7]  & 0xFFL) << 17) 	|
					         ((buffer[8]  & 0xFFL) << 9)  	|
					         ((buffer[9]  & 0xFFL) << 1)  	|
					         ((buffer[10] & 0x80) >> 7);
					         
			long pcr_low =  ((buffer[10] & 0x01L) << 8) |
					(buffer[11] & 0xFFL);
			int timeMS = (int)((pcr_high * 300 + pcr_low) / 27 / 1000);
			android.util.Log.d(logTag, "The First pcr_high " + pcr_high + " pcr_low = " +
					pcr_low + " timeMS = " + timeMS);
			// The first PCR only sets the reference, so the subtraction below removes 0 for it.
			if (startTimeMs == -1 && timeMS != -1){
				startTimeMs = timeMS;
				android.util.Log.d(logTag, "The First mStartTimeMS = " + startTimeMs);
			} 
			
			if (startTimeMs != -1){
				if (timeMS >= startTimeMs){
					// PCRs at 5000 and then 5040 ms remove 40 ms, and startTimeMs then moves to
					// 5040 for the next gap.
					captureDurationMs -= (timeMS - startTimeMs);
				} else {
					// PCR went backwards
					captureDurationMs -= 500;
				}
				
				android.util.Log.d(logTag, "mStartTimeMS = " + startTimeMs + " timeMS = " + 
						timeMS + " mCaptureDuration = " + captureDurationMs);
				startTimeMs = timeMS;
				// Finish is reported once, the listener is cleared and capturing stops; the rest
				// of this buffer is not parsed, but its bytes are already in the file.
				if (captureDurationMs <= 0){
					if (captureListener != null){
						captureListener.onCaptureFinish();
						captureListener = null;
						
						synchronized(lock){
							captureState = 0;
						}
						
						return 0;
					}
				} else { 
					if (captureListener != null){
						// Passes the remaining milliseconds, not the elapsed time.
						captureListener.onCaptureProcess((int)captureDurationMs);
					}
				}
			} //startTimeMs != -1
		} // while

		return 0;
	}
	
	public interface onCaptureListener {
		public int onCaptureProcess(int past);
		public int onCaptureFinish();
	}
	
	private int processCaptureFile(String in, String out){
		   android.util.Log.d(logTag, "mTmpFileName " + tmpFileName + " =>");
		   android.util.Log.d(logTag, "mFileName " + outputFileName);
		    
           // The temporary file is deleted once start and destroy have returned.
           MediaProcess process = new MediaProcess(MediaProcess.CONVERT);
           process.setInputFile(in);
           process.setOutFile(out);
           process.setListener(this);
           process.start();
           process.destroy();
               
           File file = new File(in);
           file.delete();
              	
		return 0;
	}
	
	@Override
	public void MediaProcessCallback(int msg, int value, Bitmap obj) {
		android.util.Log.d(logTag, "MediaProcessCallback msgType " + msg + " value " + value);
	}
	
	private class CaptureHandler extends Handler{
		
		CaptureHandler(Looper looper){
			super(looper);
		}
		
		public void handleMessage(Message msg) {

	        switch(msg.what) {
	            case 0: {
	            	try {
						// Append mode extends an existing file of that name instead of replacing
						// it; if opening fails, captureState returns to 0 and data messages are
						// dropped.
						fileOutputStream = new FileOutputStream(tmpFileName, true);
						dataOutput = new DataOutputStream(new BufferedOutputStream(fileOutputStream, 2048));
						android.util.Log.d(logTag, "startCapture filename:" + tmpFileName + " captureDuration=" + captureDurationMs);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						synchronized(lock){
							captureState = 0;
						}
					} 
	                break;    
	            }
	            
	            case 1: {
	            	ByteBuffer data = (ByteBuffer)msg.obj;
	            	handleTsData(data);
	                break;
	            }
	            
	            case 2: {
	            	// Discards data messages that are still queued, so nothing is written after
	            	// the streams close.
	            	removeMessages(1);	
	            	try {
	            		  if (dataOutput != null) dataOutput.close();
	            		  if (fileOutputStream != null) fileOutputStream.close();
	            		  // Conversion comes only after both streams are closed, which flushes the
	            		  // 2048-byte buffer into the file.
	            		  processCaptureFile(tmpFileName, outputFileName);
	            		  if (captureListener != null){
	       					captureListener.onCaptureFinish();
	       					captureListener = null;
	       					
	       					synchronized(lock){
	       						captureState = 0;
	       					}
	       				  }
						} catch (IOException e) {
							e.printStackTrace();
						}
	            	// Quitting the looper ends the capture thread, and messages sent after this
	            	// are not delivered.
	            	handlerThread.quit();
	            	break;
	            }
	            
	            case 3: {
	            	// Cancel closes the temporary file but neither converts nor deletes it, and it
	            	// does not call the finish callback.
	            	removeMessages(1);	
	            	try {
	            		  if (dataOutput != null) dataOutput.close();
	            		  if (fileOutputStream != null) fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	            	
	            	handlerThread.quit();
	            	break;
	            }
	            
	            default:
	                break;
	        }
	    }
	}
}
