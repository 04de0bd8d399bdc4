/*
 * Plays a media source by connecting a native MediaExtractor to an AudioPlayer and a VideoDecoder.
 * Only after setDataSource does an extractor exist for start, seekTo and writeRawData to use. The
 * extractor then calls back OnExtractorMsg, which routes audio, video and GPS packets, codec
 * configuration, duration and end-of-file notices to the players or to fields here. Position
 * prefers the audio clock and falls back to video. For local MP4 files a background thread scans
 * the file start for a GPS box and hands its payload to the location listener.
 */
package com.media.tool;

import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MediaPlayer implements MediaExtractor.ExtractorListener {

	private MediaExtractor extractor = null;
	private VideoDecoder videoPlayer = null;
	private AudioPlayer audioPlayer = null;
	private String defaultUrl = "cb://localhost";
	private static String TAG = "MT_MediaPlayer";
	
    private int duration = 0;
    private int endOfFile = 0;
    /**
     * Last requested seek target, -1 until the first seek; getCurrentPosition returns it when
     * neither player gives a position.
     */
    private int seekPosition = -1;
    
	private OnInfoListener infoListener = null;
	private onVideoLocationListener locationListener = null;
	
	/**
	 * Set to 1 by setLiveStreamingFlag, which makes writeRawData send every buffer to the
	 * extractor even without a leading sync byte.
	 */
	private int liveStreamingFlag = 0;
	
	public MediaPlayer(Surface surface){
		audioPlayer = new AudioPlayer();
		videoPlayer = new VideoDecoder(surface, audioPlayer);
	}
	
	public int setDataSource(String url){
		if (url == null){
			url = defaultUrl;
		}

		extractor = new MediaExtractor(url);
		extractor.setListener(this);
		android.util.Log.d(TAG, "setDataSource url=" + url);
		if (url.endsWith(".mp4") && !url.startsWith("http://")){
			final String fileName = url;
		
			new Thread() {
				@Override
				public void run() {
					android.util.Log.d(TAG, "Current File name = " + fileName);
					byte[] gpsData = findMP4GPSData(fileName);
					if (locationListener != null && gpsData != null){
						locationListener.onVideoLocationDataBuffer(ByteBuffer.wrap(gpsData));
					}
				}
		}.start();
		}
		
        if (url.startsWith("p2p://")){
        	audioPlayer.setLiveStream();
        }
        
		return 0;
	}

	public int setLiveStreamingFlag(){
		liveStreamingFlag = 1;
		return audioPlayer.setLiveStream();
	}
	
	public int writeRawData(ByteBuffer data){
		if (data == null) return -1;
        // Copies every remaining byte, leaving the caller's buffer at its limit.
        byte[] buffer = new byte[data.remaining()];
        data.get(buffer);
		// Data not starting with the TS sync byte goes straight to the video decoder
		if (buffer[0] != 0x47 && liveStreamingFlag != 1){
			if (videoPlayer != null){
				// Frames fed this way carry timestamp 0, and the method returns -1 even after
				// feeding them.
				videoPlayer.feedFrame(buffer, 0);
			}
			return -1;	
		}
		if (extractor != null){
			return extractor.writeBuffer(buffer);
		}
		return -1;
	}
	
	public int start(){

		// Both players start before the extractor that feeds them; the first failure returns -1
		// and leaves components that already started running.
		if (audioPlayer != null){
			if (audioPlayer.start() != 0){
				android.util.Log.e(TAG, "AudioPlayer Start Failed");
				return -1;
			}
		}

		if (videoPlayer != null){
			if (videoPlayer.start() != 0){
				android.util.Log.e(TAG, "VideoPlayer Start Failed");
				return -1;
			}
		}

		if (extractor != null){
			if (extractor.start() != 0){
				android.util.Log.e(TAG, "MediaExtractor Start Failed");
				return -1;
			} 
		}

		return 0;
	}

	public int stop(){

		if (audioPlayer != null){
			if (audioPlayer.stop() != 0){
				android.util.Log.e(TAG, "AudioPlayer stop Failed");
			}
			// References are cleared after stopping, so later calls take their null branches; for
			// example, start then returns 0 without doing anything.
			audioPlayer = null;
		}

		if (extractor != null){
			if (extractor.stop() != 0){
				android.util.Log.e(TAG, "MediaExtractor stop Failed");
			}
			extractor = null;
		}

		if (videoPlayer != null){
			if (videoPlayer.stop() != 0){
				android.util.Log.e(TAG, "VideoPlayer stop Failed");
			}
			videoPlayer = null;
		}
		return 0;
	}

	public int mute(int on){
		if (audioPlayer != null){
			audioPlayer.setMute(on);
		}
		return 0;
	}

	public int getCurrentPosition(){
		// If audio gives -1, video gives 65000 and the duration is 60000, then 60000 is returned;
		// with no position at all, the last seek target is returned.
		int position = audioPlayer != null ? audioPlayer.getPosition() : -1;
		if (position == -1 && videoPlayer != null) position = videoPlayer.getLastVideoTime();
		if (duration > 0 && position > duration) position = duration;
		if (position == -1) position = seekPosition;
		return position;
	}

	public int getPastDurationFromLastPlayback(){
		int time = audioPlayer != null ? audioPlayer.getElapsedMs() : 0;
		// Audio elapsed time is used unless it is 0, in which case the video decoder's value is
		// returned.
		if (time != 0 || videoPlayer == null) return time;
		return videoPlayer.getPastVideoTime();
	}

	public int pause(){
		if (audioPlayer != null){
			audioPlayer.pause();
		}
		if(videoPlayer != null){
			videoPlayer.pause();
		}
		return 0;
	}

	public int resume(){
		if (audioPlayer != null){
			audioPlayer.resume();
		}
		if(videoPlayer != null){
			videoPlayer.resume();
		}
		return 0;
	}


	public int seekTo(int msec){

		if (extractor == null) return -1;
		// A paused player is resumed first, so seeking also restarts playback.
		if (!isPlaying()){
			this.resume();
		}
		
		endOfFile = 0;
		// Seeks stay at least 2000 before the end, so a duration of 30000 with msec 29500 seeks to
		// 28000; durations under 2000 are not clamped.
		if (duration >= (2 * 1000)){
			msec = Math.min(msec, duration - 2 * 1000);
		}
		
		seekPosition = msec;
		extractor.seek(msec);
		// Flushing after the seek drops audio, video and extractor data queued from the old
		// position.
		flush();

		return 0;
	}

	@Override
	public void OnExtractorMsg(int msgType, byte[] buffer, int timeStamp) {
		switch (msgType){
		case MediaExtractor.MEDIAEXTRACTOR_AUDIO_PACKET:
		{
			if (audioPlayer != null){
				audioPlayer.writePacket(buffer, timeStamp);
			}
			break;
		}
		
		case MediaExtractor.MEDIAEXTRACTOR_GPS_PACKET:
		{
			if (videoPlayer != null){
				videoPlayer.pushMetadata(buffer, timeStamp);
			}
					
			break;
		}
			
		case MediaExtractor.MEDIAEXTRACTOR_VIDEO_PACKET:
		{
			
			if (videoPlayer != null){
				videoPlayer.feedFrame(buffer, timeStamp);
			}
			break;
		}
		
		case MediaExtractor.MEDIAEXTRACTOR_AUDIO_CONFIG_DATA:
		{	
			android.util.Log.d(TAG, "MediaExtractor Audio STATUS_CONFIG coming size :" + buffer.length);
			if (audioPlayer != null){
					audioPlayer.parseConfig(buffer);
			}
			break;
		}

		case MediaExtractor.MEDIAEXTRACTOR_VIDEO_CONFIG_DATA:
		{
			android.util.Log.d(TAG, "MediaExtractor Video STATUS_CONFIG coming size :" + buffer.length);
			if (videoPlayer != null){
				videoPlayer.setCodecConfig(buffer);
			}
			break;
		}
		
		case MediaExtractor.MEDIAEXTRACTOR_META_DURATION:
		{
			// The duration arrives as a 4-byte little-endian integer at the start of the buffer.
			ByteBuffer data = ByteBuffer.wrap(buffer);
			data.order(ByteOrder.LITTLE_ENDIAN);
			duration = data.getInt();
			android.util.Log.d(TAG, "MediaPlayer mDurationSeconds:" + duration);
			if (infoListener != null){
				infoListener.onInfo(this, MEDIA_DURATION_UPDATE, duration, 0);
			}
			break;
		}

		case MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE:
			// Only the first byte is kept; isEOF returns it, and seekTo resets it to 0.
			endOfFile = buffer[0];
			android.util.Log.d(TAG, "End of File Reach: " + endOfFile);
			break;
			
		default:
		{
			// Any other type, including the negative error codes, is logged as an error.
			android.util.Log.e(TAG, "MediaExtractor Error Happen:"+msgType);
			break;
		}
		}
	}
	
	public void flush(){
		if (audioPlayer != null){
			audioPlayer.flush();
		}
		if (videoPlayer != null){
			videoPlayer.flush();
		}
		if (extractor != null){
			extractor.flush();
		}
	}

	public int setInfoListener(OnInfoListener listener){
			infoListener = listener;
			return 0;
	}

	public void setLocationListener(onVideoLocationListener listener){
		locationListener = listener;
		if (videoPlayer != null){
			// The video decoder gets the listener present at this call, while the GPS scan thread
			// reads the field itself when it finishes.
			videoPlayer.setLocationListener(locationListener);
		}
	}

	public interface OnInfoListener{
		boolean onInfo(MediaPlayer mp, int what, int extra0, int extra1);
	}
	public static final int MEDIA_DURATION_UPDATE = 1000;
	
	public interface OnBufferListener{
		public boolean onBuffeing(int what, int extra0, int extra1);
	}
	public static final int MEDIAPLAYER_BUFFERING_START = 0;
	public static final int MEDIAPLAYER_BUFFERING_END = 1;
	public void setBufferingListener(OnBufferListener listener){
		// Buffering events come only from the audio player; without one, the listener is not
		// registered.
		if (audioPlayer != null) audioPlayer.setBufferListener(listener);
	}

	public boolean isPlaying(){
		
		if (audioPlayer != null){
			// When an audio player exists, its state decides the result even if video is also
			// present.
			return audioPlayer.isPlaying();
		}
		if(videoPlayer != null){
			return videoPlayer.isPlaying();
		}
		return false;
	}

	public int getDuration(){
		return duration;
	}

	public int isEOF(){
		return endOfFile;
	}

	// Scans the boxes in the first 20K of the file for a "gpsigpsi" entry and returns its payload.
	public static byte[] findMP4GPSData(String fileName){
		FileInputStream fin = null;
		byte[] gpsData = null;
		
		try{	
			if (fileName.startsWith("file://")){
				fileName = fileName.substring(7);
			}
			//read the first 20K
			byte[] data = new byte[1024*20];
			fin = new FileInputStream(new File(fileName));
			// A file whose single read returns fewer than 20480 bytes is treated as too small and
			// yields null.
			int size = fin.read(data, 0, data.length);
			if (size < data.length){
				android.util.Log.d(TAG, "too little File:");
				return null;
			}
			
			ByteBuffer buffer = ByteBuffer.wrap(data);
			byte[] gpsFourcc = new byte[8];
			byte[] fourcc = new byte[8];
			gpsFourcc[0] = 'g';
			gpsFourcc[1] = 'p';
			gpsFourcc[2] = 's';
			gpsFourcc[3] = 'i';
			gpsFourcc[4] = 'g';
			gpsFourcc[5] = 'p';
			gpsFourcc[6] = 's';
			gpsFourcc[7] = 'i';
			buffer.order(ByteOrder.BIG_ENDIAN);
			
			// Each box is a big-endian 4-byte size that counts itself, followed by size minus 4
			// body bytes; a size under 4, or one past the read data, ends the scan with null.
			while(buffer.remaining() >= 4){
				int atomSize = buffer.getInt();
				if (atomSize < 4 || buffer.remaining() < atomSize - 4) {
					return null;
				}
				byte[] atomBody = new byte[atomSize - 4];
				buffer.get(atomBody);
				
				// A body under 8 bytes cannot hold the 8-byte name, so that box is skipped.
				if (atomBody.length < 8) {
					continue;
				}
				
				ByteBuffer bodyBuffer = ByteBuffer.wrap(atomBody);
				bodyBuffer.get(fourcc);
				android.util.Log.d(TAG,"fourcc = " +  fourcc[0] + fourcc[1] + fourcc[2] + fourcc[3]);
				if (Arrays.equals(fourcc, gpsFourcc)){
					if (bodyBuffer.remaining() < 4) {
						break;
					}
					bodyBuffer.getInt();
					// After the 8-byte name and a skipped 4-byte field, the payload is atomSize
					// minus 16, so a 100-byte box gives 84 bytes.
					gpsData = new byte[atomSize - 4 - 4 - 4 - 4];
					bodyBuffer.get(gpsData);
					break;
				}
			}// while(buffer.remaining() >= 4)
			
		} catch ( IOException |  OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally{
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) { }
		}
		
		// Still null when no gpsigpsi box was found before the data ran out.
		return gpsData;
	}
	
	public interface onVideoLocationListener {
		public int onVideoLocationChange(GPSData data);
		public int onVideoLocationDataBuffer(ByteBuffer data);
	}
	
	public int getVideoShowNumber(){
		return videoPlayer != null ? videoPlayer.getRenderedCount() : 0;
	}
	
	public void setFastMode(boolean state){
		if (videoPlayer != null)
			videoPlayer.setLimitFrameRate(state);
	}
	
	public void setVideoResolution(int width, int height){
		if (videoPlayer != null){
			videoPlayer.setResolution(width, height);
		}
	}
}
