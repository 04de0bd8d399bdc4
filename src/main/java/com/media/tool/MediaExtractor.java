/*
 * Wraps a native demuxer. The constructor gives it a source URL and a 1 MB direct buffer, and the
 * native side reports each packet, configuration block or metadata item by calling onExtractorMsg
 * with a type, a value and the byte count placed in that buffer. onExtractorMsg copies those bytes
 * out and forwards them to the listener.
 */
package com.media.tool;

import java.nio.ByteBuffer;

class MediaExtractor {
	
	public final static int MEDIAEXTRACTOR_OPEN_ERROR = -1;	
	public final static int MEDIAEXTRACTOR_READ_ERROR = -2;

	static final int MEDIAEXTRACTOR_AUDIO_PACKET = 1;
	static final int MEDIAEXTRACTOR_VIDEO_PACKET = 2;
	static final int MEDIAEXTRACTOR_GPS_PACKET = 3;
	static final int MEDIAEXTRACTOR_AUDIO_CONFIG_DATA = 100000;
	static final int MEDIAEXTRACTOR_VIDEO_CONFIG_DATA = 100001;
	static final int MEDIAEXTRACTOR_META_DURATION = 100002;
	static final int MEDIAEXTRACTOR_META_END_OF_FILE = 100003;
	
	private static final String TAG = "MT_MediaExtractor";
	private long mNativeContext;
	private ByteBuffer mOutputDirectBuffer = null;
	private final static int DIRECT_BUFFER_SIZE = 1024 * 1024;
	private ExtractorListener mExtractorListener = null;
	
	MediaExtractor (String url){
		setDataSource(url);
		mOutputDirectBuffer =  ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);
	    nativeSetOutputBuffer(mOutputDirectBuffer, DIRECT_BUFFER_SIZE);
	}
	
	static {
		try {
			// ffmpeg is loaded before MediaToolJNI; a failure is only logged, so native calls
			// later throw UnsatisfiedLinkError.
			System.loadLibrary("ffmpeg");
			System.loadLibrary("MediaToolJNI");
		} catch (Throwable e) {
			android.util.Log.e(TAG, "can't load libMediaToolJNI.so library:" + e.toString());
		}
	}

	public native int setDataSource(String url);
	
	public native int writeBuffer(byte[] buffer);

	public native int start();
	
	public native int seek(int msec);

	public native int getDuration();
	
	private native int nativeSetOutputBuffer(Object directBuffer, int size);
	
	public native int stop();

	void setListener(ExtractorListener callback){
		mExtractorListener = callback;
	}
	
	public native int flush();
	
	public void onExtractorMsg(int msgType, int value, int length){
		if (mExtractorListener != null) {
			byte[] buffer = new byte[length];
			// Copies from position 0, and clear() then resets position and limit, so the next
			// callback also reads from the start of the shared buffer; with no listener nothing is
			// copied.
			mOutputDirectBuffer.get(buffer, 0, length);
			mOutputDirectBuffer.clear();
			mExtractorListener.OnExtractorMsg(msgType, buffer, value);
		}
	}
	
	interface ExtractorListener{
		void OnExtractorMsg(int msgType, byte[] buffer, int timeStamp);
	}
}
