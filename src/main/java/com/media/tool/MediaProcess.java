package com.media.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * JNI wrapper around one native media job; listener events are always delivered on the main
 * thread.
 */
public final class MediaProcess {

	static {
		// ffmpeg is loaded before MediaToolJNI. A failure is only logged, so the class still
		// loads, and every native call then throws UnsatisfiedLinkError, including create() in the
		// constructor.
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("MediaToolJNI");
		} catch (Throwable e) {
			Log.e("MT_MediaProcess","can't load JNI library:" + e.toString());
		}
	}

	private static final String TAG = "MT_MediaProcess";
	
	public static final int MSG_CONVERT_PROGRESS = 1;
	public static final int MSG_THUMBNAIL = 2;
	
	public static final int CONVERT = 1;
	public static final int THUMBNAIL = 2;

	private long mMediaProcess = 0;
	private Listener mListener;
	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	public interface Listener {
		void MediaProcessCallback(int what, int param1, Bitmap obj);
	}

	public MediaProcess(int type) {
		this.create(type);
	}

	public void setListener(Listener listener) {
		synchronized (this) {
			mListener = listener;
		}
	}

	public native void create(int type);

	public native void destroy();

	/**
	 * set input file and start demuxing
	 * 
	 * @param filename the full path of input file
	 * 
	 * @return 0 succeed
	 */
	public native int setInputFile(String filename);

	/**
	 * write raw input stream data
	 * 
	 * @param buffer the raw input stream buffer
	 * @param offset the start offset of input buffer
	 * @param size data length of buffer
	 *           
	 * @return data length write to file
	 * 
	 */
	public native int writeInput(byte[] buffer,int offset, int size);

	/**
	 * set destination output file
	 * 
	 * @param filename the full path of output file
	 * 
	 * @return 0 succeed
	 */
	public native int setOutFile(String filename);

	/**
	 * set destination output video resolution
	 * 
	 * @param width the destination width, should be !=0
	 * @param height the destination height, should be !=0
	 * @return 0 succeed
	 */
	public native int setOutResolution(int width, int height);

	/**
	 * set destination output audio
	 * 
	 * @param enable : true will enable set the audio
	 * @param sampleFmt : audio sample format, 0: don't change the sample format
	 *           "u8": set sample format to unsigned 8-bit
	 *           "s16":set sample format to signed 16-bit
	 * @param sampleRate : audio sample rate, 0: don't change the sample rate
	 * @param channel : number of audio channel, 0: don't change the channel
	 *           
	 * @return 0 succeed
	 */
	public native int setOutAudio(boolean enable,String sampleFmt,int sampleRate,int channel);

	/**
	 * If you set the frame count and interval with this method, this class will
	 * get the frame image and pass to the listener.
	 */
	public native int setThumbnailInfo(int frameCount, int interval);

	/**
	 * define a segment of the whole input file
	 * 
	 * @param startTime the segment start time, 
	 *           value < 0 : get from the first key frame
	 * @param duration the segment to be processed, 
	 *             value <=0 : clip to the end
	 * @return 0 succeed
	 */
	public native int setOutClip(int startTime, int duration);

	/**
	 * start the media process
	 * 
	 * @return 0 succeed
	 */
	public native int start();

	/**
	 * stop the media process
	 * 
	 * @return 0 succeed
	 */
	public native int stop();

	/**
	 * The listener is read once under the lock and captured in the task. A listener replaced
	 * afterwards still receives callbacks that were already posted. Only what, param1 and the
	 * bitmap reach it; param2 and a non-thumbnail obj are dropped.
	 */
	private void nativeCallback(int what, int param1, int param2, Object obj) {
		Listener listener;
		Bitmap bitmap = null;
		synchronized (this) {
			listener = mListener;
		}
		if (listener != null) {
			if (what == MSG_THUMBNAIL) {
				// The cast is outside the try, so a non-int[] obj for MSG_THUMBNAIL throws out of
				// this method.
				int[] data = (int[]) obj;
				// param2 packs the height in the high 16 bits and the width in the low 16 bits
				int height = param2 >> 16;
				int width = param2 & 0xFFFF;
				try {
					// The low 16 bits become the bitmap width and the high 16 bits its height:
					// 0x01E00280 gives 640 wide by 480 tall. A pixel array shorter than
					// width*height, or a zero size, throws and is caught. The callback is then
					// still posted with a null bitmap.
					bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
					if (bitmap == null)
						return;
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}
			CallbackTask task = new CallbackTask(listener, what, param1, bitmap);
			mUIHandler.post(task);
		}
	}

	private static final class CallbackTask implements Runnable {
		private int param;
		private int what;
		private Bitmap bitmap;
		private Listener listener;

		public CallbackTask(Listener listener, int what, int param, Bitmap bitmap) {
			this.listener = listener;
			this.what = what;
			this.param = param;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			listener.MediaProcessCallback(what, param, bitmap);
		}
	}
}
