/*
 * Decodes a stream of compressed audio packets and plays the PCM output. A writer thread calls
 * writePacket. On first use, writePacket builds a MediaCodec decoder from the first packet's
 * header. It then queues each packet, limits or speeds up playback depending on how much is
 * queued, and reports buffering progress. A HandlerThread keeps posting MSG_DECODE to itself; each
 * message takes the oldest packet, decodes it and writes the result to the AudioTrack. Both
 * threads share the queue and the paused, stopped, draining and buffering flags under mLock, using
 * wait/notify to hand work off. feedDecoder writes to the track that parseConfig creates, so
 * parseConfig has to run before decoding starts.
 */
package com.media.tool;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues timestamped packets from a writer thread and decodes and plays them on its own
 * HandlerThread. mLock guards the queue and state flags.
 */
class AudioPlayer {

	private String tag = "MT_AudioPlayer";
	
	// Aac Decode
	private String mMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
	private MediaCodec mAudioCodec = null;
	private AudioTrack mAudioTrack = null;
	private HandlerThread mHandlerThread = null;
	private PlayerHandler mHandler = null;
	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mDequeueOutputBuffers = null;

	private final String DEVISE_AC8317 = "generic_ac8317"; // 8317 board
	/**
	 * Last computed playback position in ms; getPosition returns it unchanged while paused.
	 */
	private int mCurrentPlaybackPosition = -1;
	/**
	 * Timestamp of the packet the player thread took most recently; -1 means none has been taken
	 * since construction or the last flush.
	 */
	private int mCurrentMediaPosition = -1;
	/**
	 * Wall-clock time at which that packet was taken, used to move the position forward between
	 * packets.
	 */
	private long mClockBase = -1;
	/**
	 * Timestamp of the first packet written since construction or flush; getElapsedMs measures
	 * from it.
	 */
	private int mStartPlaybackPosition = -1;

	private final Object mLock = new Object();
	private int mCodecId = 0;
	private int mSampleRate = 16000;
	/**
	 * Rate currently applied to the track in live mode; it starts equal to the default rate so the
	 * first comparison in writePacket has a baseline.
	 */
	private int mLiveSampleRate = 16000;
	private int mChannel = 1;
	private int mBit = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Stays 0 until createDecoder succeeds, so writePacket retries decoder creation on every
	 * packet until then.
	 */
	private int mFormated = 0;
	private final int mMaxBuffMs = 5000;
	private final int mMinBuffMs = 1000;

	private List<AudioPacket> mPacketsQueue = new ArrayList<AudioPacket>();

	private MediaPlayer.OnBufferListener mBufferingListener = null;
	/**
	 * 1 while the player waits for the queue to refill; writePacket clears it once more than
	 * mMinBuffMs is queued.
	 */
	private int mIsPlayerbufering = 1;
	private int mPaused = 0;
	private int mStopped = 0;
	/**
	 * Set by flush and cleared by feedDecoder, which flushes the codec on the player thread before
	 * its next input.
	 */
	private int mDraining = 0;
	private int mIsLiveing = 0;

	AudioPlayer() {
		// create a HandlerThread to decode&play
		mHandlerThread = new HandlerThread("AudioPlayer");
		mHandlerThread.start();
		mHandler = new PlayerHandler(mHandlerThread.getLooper());
	}

	int start() {
		mStopped = 0;
		// Starts the decode loop; each MSG_DECODE posts the next one.
		mHandler.sendEmptyMessage(MSG_DECODE);
		return 0;
	}

	void flush() {
		synchronized (mLock) {
			mPacketsQueue.clear();
			mLock.notify();
			// Only marks the codec for flushing here; the codec itself is flushed on the player
			// thread.
			mDraining = 1;
			mCurrentMediaPosition = -1;
			mStartPlaybackPosition = -1;
		}
	}

	void setBufferListener(MediaPlayer.OnBufferListener listener) {
		mBufferingListener = listener;
	}

	void pause() {
		synchronized (mLock) {
			if (mPaused == 0) {
				mPaused = 1;
				mLock.notify();
			}
		}
	}

	void resume() {
		synchronized (mLock) {
			if (mPaused == 1) {
				mPaused = 0;
				mLock.notify();
			}
		}
	}

	boolean isPlaying() {
		synchronized (mLock) {
			if (mPaused == 0) {
				return true;
			}
			return false;
		}
	}

	int getPosition() {
		if (mCurrentMediaPosition == -1) {
			return -1;
		}
		if (mPaused == 1) {
			return mCurrentPlaybackPosition;
		} else {
			// Example: a packet stamped 2000 that was taken 150 ms ago gives 2150.
			mCurrentPlaybackPosition = (int) (mCurrentMediaPosition + (System
					.currentTimeMillis() - mClockBase));
			return mCurrentPlaybackPosition;
		}
	}

	int getElapsedMs() {
		Log.d(tag,
				"mStartPlaybackPosition = " + mStartPlaybackPosition
						+ " mCurrentMediaPosition = " + mCurrentMediaPosition);
		// Right after a flush both values are -1, so this returns 0.
		return mCurrentMediaPosition - mStartPlaybackPosition;
	}

	int stop() {
		try {
			synchronized (mLock) {
				mPaused = 0;
				mStopped = 1;
				Log.d(tag, "stop call mStopped = " + mStopped);
				mPacketsQueue.clear();
				mLock.notify();
				// Pending decode messages are removed and the looper quits, which ends the loop
				// before the codec and track are released.
				mHandler.removeMessages(MSG_DECODE);
				mHandlerThread.quit();
				if (mAudioCodec != null) {
					mAudioCodec.stop();
					mAudioCodec.release();
				}
				if (mAudioTrack != null) {
					mAudioTrack.stop();
					mAudioTrack.release();
					mAudioTrack = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	static final int MSG_DECODE = 10000;

	// must call this in player thread
	private void feedDecoder(byte[] data) {
		try {
			AudioTrack track = mAudioTrack;
			synchronized (mLock) {
				if (mDraining == 1) {
					mAudioCodec.flush();
					mDraining = 0;
				}
			}
			// fetch decoder input buffer id
			int bufferIndex = mAudioCodec.dequeueInputBuffer(-1);
			if (bufferIndex < 0) {
				Log.d(tag, "failed to dequeueInputBuffer buffer");
				return;
			}
			int offset = 0;
			/*
			 * skip the 7-byte ADTS header
			 */
			if (data[0] == (byte) 0xFF && data[1] == (byte) 0xF1) {
				offset = 7;
			}
			// Rewinding resets the position to 0 so put starts at the front; the size queued
			// counts only the copied payload.
			mInputBuffers[bufferIndex].rewind();
			mInputBuffers[bufferIndex].put(data, offset, data.length - offset);
			mAudioCodec.queueInputBuffer(bufferIndex, 0, data.length - offset,
					0, 0);

			// decode the audio
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// MediaCodec timeouts are in microseconds, so this waits up to 5 ms; at most one
			// output buffer is drained per input packet.
			int outIndex = mAudioCodec.dequeueOutputBuffer(info, 5000);
			if (outIndex >= 0) {
				byte[] outData = new byte[info.size];
				mDequeueOutputBuffers[outIndex].get(outData);
				mDequeueOutputBuffers[outIndex].clear();

				if (outData.length > 0) {
					track.write(outData, 0, outData.length);
				}
				mAudioCodec.releaseOutputBuffer(outIndex, false);
			} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				mDequeueOutputBuffers = mAudioCodec.getOutputBuffers();
			} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = mAudioCodec.getOutputFormat();
				Log.d(tag, "Output format has changed to " + format);
				// A sample rate reported by the decoder replaces the track's rate, e.g. when
				// createDecoder read a different rate from the ADTS header.
				track
						.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
			}
		} catch (IllegalStateException | ArrayIndexOutOfBoundsException
				| BufferOverflowException e) {
			e.printStackTrace();
		}
	}

	// Parsing Config Data;
	void parseConfig(byte[] configData) {
		int audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		String config = new String(configData);
		// Expects comma-separated key:value pairs such as
		// codec_id:86018,samplerate:16000,channel:2; keys match by substring, and a samplerate of
		// 0 keeps the current rate.
		String[] paraBlock = config.split(",");
		for (String para : paraBlock) {
			String[] paraKey = para.split(":");
			if (paraKey[0].contains("codec_id")) {
				mCodecId = Integer.parseInt(paraKey[1]);
			}
			if (paraKey[0].contains("samplerate")) {
				int samplerate = Integer.parseInt(paraKey[1]);
				if (samplerate != 0) {
					mSampleRate = samplerate;
				}
			}
			if (paraKey[0].contains("channel")) {
				mChannel = Integer.parseInt(paraKey[1]);
				if (mChannel == 2) {
					audioChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				} else {
					audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
				}
			}
		}
		Log.d(tag, "Create Audio Track mSampleRate = " + mSampleRate
				+ " mChannel = " + mChannel + " bit = " + mBit);
		// Twice the platform minimum; the 86017 case below makes it ten times the minimum.
		int audioBufferSize = 2 * AudioTrack.getMinBufferSize(mSampleRate,
				audioChannelConfig, mBit);
		// MPEG audio
		if (mCodecId == 86017) {
			audioBufferSize = audioBufferSize * 5;
		}

		synchronized (mLock) {
			// Built under the lock because setMute reads mAudioTrack under the same lock.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					mSampleRate, audioChannelConfig, mBit, audioBufferSize,
					AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		}
		Log.d(tag, "mAudioTrack = " + mAudioTrack + " audioBufferSize = "
				+ audioBufferSize);
	}

	private class PlayerHandler extends Handler {
		PlayerHandler(Looper looper) {
			super(looper);
			Process.setThreadPriority(mHandlerThread.getThreadId(), Process.THREAD_PRIORITY_AUDIO);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DECODE:
				// Posted before anything else so the loop continues even when this message returns
				// early without decoding.
				sendEmptyMessage(MSG_DECODE);
				AudioPacket packet = null;
				synchronized (mLock) {
					// paused
					while (mPaused == 1) {
						try {
							// Polls every 10 ms, so a pause holds the player thread here until
							// resume clears the flag.
							mLock.wait(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// nothing queued: report buffering and wait for data
					if (mPacketsQueue.isEmpty()) {
						try {
							if (mBufferingListener != null) {
								mBufferingListener.onBuffeing(MediaPlayer.MEDIAPLAYER_BUFFERING_START, 0, 0);
							}
							mIsPlayerbufering = 1;
							if (mStopped == 1) {
								Log.d(tag, "start wait mStopped = " + mStopped);
								return;
							} else {
								Log.d(tag, "start mLock wait");
								// Woken by writePacket once buffering ends, or by flush, pause,
								// resume or stop; it then returns and the message already posted
								// retries.
								mLock.wait();
								Log.d(tag, "stop mLock wait");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return;
					}
					packet = mPacketsQueue.get(0);
					mCurrentMediaPosition = packet.timestamp;
					mClockBase = System.currentTimeMillis();
					mPacketsQueue.remove(0);
					// Lets a writer blocked by the buffer limit recheck sooner than its 5 ms
					// timeout.
					mLock.notify();
				}
				// decoding
				feedDecoder(packet.data);
				break;
			}
		}
	}

	private int createDecoder(byte[] data) {
		byte[] csd0 = null;
		try {
			// AAC
			if (mCodecId == 86018) {
				if (data[0] != (byte) 0xFF || data[1] != (byte) 0xF1) {
					Log.e(tag,
							"Only Support ADTS AAC now " + data[0] + " "
									+ data[1]);
					return -1;
				}
				mMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
				csd0 = new byte[2];
				byte byte2 = data[2];
				byte byte3 = data[3];
				// ADTS fields: 2-bit profile, 4-bit sampling-frequency index, and a 3-bit channel
				// configuration split across bytes 2 and 3.
				int audioProfile = (byte2 >> 6) & 0x3;
				int samplingFreqIndex = (byte2 >> 2) & 0xF;
				int channelConfig = ((byte2 & 0x1) << 2) | ((byte3 >> 6) & 0x3);
				
				int samplerate[] = { 96000, 88200, 64000, 48000, 44100, 32000,
						24000, 22050, 16000, 12000, 11025, 8000, 7350 };
				int channel[] = { 0, 1, 2 };
				
				// Builds the two-byte AudioSpecificConfig with object type = profile + 1. Example:
				// byte2 0x50 and byte3 0x80 give profile 1, index 4 (44100) and channels 2, so
				// csd-0 is 0x12 0x10.
				csd0[0] = (byte) ((((audioProfile + 1) & 0x1F) << 3) + ((samplingFreqIndex >> 1) & 0x7));
				csd0[1] = (byte) (((samplingFreqIndex & 0x1) << 7) + ((channelConfig & 0xF) << 3));
				mSampleRate = samplerate[samplingFreqIndex];
				// A channel configuration above 2 indexes past this array; the catch below then
				// returns -1.
				mChannel = channel[channelConfig];
			} else if (mCodecId == 86017) {
				// MPEG audio
				mMimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
			} else if (mCodecId == 65536) {
				// PCM
				mMimeType = "audio/raw";
			} else {
				Log.e(tag, "Audio Codec ID Error = " + mCodecId);
				return -1;
			}
			// On products whose name contains this board string, the decoder is chosen by name
			// instead of by MIME type.
			if (Build.PRODUCT.contains(DEVISE_AC8317)) {
				mAudioCodec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
				Log.d(tag, "Build.Product = " + Build.PRODUCT + " Create Audio MediaCodec by name: OMX.google.aac.decoder");
			} else {
				mAudioCodec = MediaCodec.createDecoderByType(mMimeType);
				Log.d(tag, "Build.Product = " + Build.PRODUCT + " Create Audio MediaCodec by tyoe: " + mMimeType);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(tag, "ArrayIndexOutOfBoundsException:", e);
			return -1;
		} catch (Exception e) {
			Log.e(tag, "createDecoderByType:" + mMimeType + " Failed", e);
			return -1;
		}
		Log.d(tag, "mCodecId = " + mCodecId + " mSampleRate = " + mSampleRate
				+ " mChanel = " + mChannel);
		MediaFormat format = MediaFormat.createAudioFormat(mMimeType,
				mSampleRate, mChannel);
		if (csd0 != null) {
			format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
		}

		try {
			mAudioCodec.configure(format, null, null, 0);
			mAudioCodec.start();
			mInputBuffers = mAudioCodec.getInputBuffers();
			mDequeueOutputBuffers = mAudioCodec.getOutputBuffers();
		} catch (Exception e) {
			e.printStackTrace();
			// Nulling the codec after release keeps stop from touching a released instance.
			mAudioCodec.release();
			mAudioCodec = null;
			return -1;
		}

		Log.d(tag, "Audio MediaCodec Create OK " + mAudioCodec);
		return 0;
	}

	// time span in ms between the first and the last queued packet
	private int getBufferedMs() {
		synchronized (mLock) {
			if (mPacketsQueue.size() == 0) {
				return 0;
			}
			// Example: queued timestamps 1000 through 6200 give 5200 ms, which exceeds mMaxBuffMs.
			return mPacketsQueue.get(mPacketsQueue.size() - 1).timestamp
					- mPacketsQueue.get(0).timestamp;
		}
	}

	void checkBufferingEnd() {
		// Reports the end of buffering only when the queue is already empty.
		if (mBufferingListener != null && mPacketsQueue.isEmpty()) {
			mBufferingListener.onBuffeing(MediaPlayer.MEDIAPLAYER_BUFFERING_END, 0, 0);
		}
	}

	void waitUntilDrained() {
		synchronized (mLock) {
			// Returns once buffering has ended, the player has stopped, or the queue has emptied,
			// checking every 10 ms.
			while (mIsPlayerbufering == 1 && mStopped == 0
					&& !mPacketsQueue.isEmpty()) {
				try {
					mLock.wait(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	void writePacket(byte[] audioBuffer, int time) {
		// write data into buffer;
		synchronized (mLock) {
			if (mFormated == 0) {
				// If creation fails, this packet is dropped and the next write tries again.
				int ret = createDecoder(audioBuffer);
				if (ret == -1) {
					return;
				} else {
					mFormated = 1;
				}
			}
			AudioPacket packet = new AudioPacket(audioBuffer, time);
			if (mStartPlaybackPosition == -1) {
				// The first packet after construction or flush becomes the base for getElapsedMs.
				mStartPlaybackPosition = time;
			}
			mPacketsQueue.add(packet);

			/*
			 * Limit the buffer size !
			 */
			if (mIsLiveing == 0) {
				// Blocks the writer while more than 5000 ms is queued; wait releases mLock so
				// the player thread can dequeue.
				while (getBufferedMs() > mMaxBuffMs) {
					try {
						mLock.wait(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Too Big;
				if (getBufferedMs() > mMinBuffMs * 50) {
					Log.d(tag, "Living Stream buffer too big " + getBufferedMs()
							+ "ms, drop the buffer");
					// In live mode, a backlog over 50000 ms is discarded entirely, including the
					// packet just added.
					mPacketsQueue.clear();
					return;
				} else if (getBufferedMs() > mMaxBuffMs) {
					if (mLiveSampleRate != mSampleRate * 21 / 20) {
						// A backlog over 5000 ms plays 5% fast to catch up, e.g. 16000 Hz becomes
						// 16800 Hz.
						mLiveSampleRate = mSampleRate * 21 / 20;
						if (mAudioTrack != null) {
							mAudioTrack.setPlaybackRate(mLiveSampleRate);
						}
						Log.d(tag, "Living Stream buffer a little big " + getBufferedMs()
								+ "ms, set audio samplerate to " + mLiveSampleRate);
					}
				} else if (getBufferedMs() < mMinBuffMs) {
					if (mLiveSampleRate != mSampleRate) {
						// Below 1000 ms the normal rate returns; between 1000 and 5000 ms the
						// current rate is kept.
						mLiveSampleRate = mSampleRate;
						if (mAudioTrack != null) {
							mAudioTrack.setPlaybackRate(mLiveSampleRate);
						}
						Log.d(tag, "Living Stream buffer " + getBufferedMs()
								+ "ms, set audio samplerate to " + mLiveSampleRate);
					}
				}
			}

			// report buffering progress until enough data is queued
			if (mIsPlayerbufering == 1) {
				if (getBufferedMs() > mMinBuffMs) {
					mIsPlayerbufering = 0;
					// Wakes the player thread waiting on an empty queue.
					mLock.notify();
					if (mBufferingListener != null) {
						mBufferingListener.onBuffeing(MediaPlayer.MEDIAPLAYER_BUFFERING_END, 0, 0);
					}
				} else if (mBufferingListener != null) {
					// Example: 400 ms buffered reports 40%; the value is capped at 100.
					int persent = getBufferedMs() * 100 / (mMinBuffMs);
					persent = persent > 100 ? 100 : persent;
					mBufferingListener.onBuffeing(MediaPlayer.MEDIAPLAYER_BUFFERING_START, persent, 0);
				}
			}
		}
	}

	int setLiveStream() {
		// Switches writePacket from blocking the writer to dropping packets and changing the
		// playback rate.
		mIsLiveing = 1;
		return 0;
	}

	int setMute(int mute) {
		synchronized (mLock) {
			if (mAudioTrack != null) {
				if (mute == 1) {
					// Mute sets the gain to 0 and unmute restores full gain; with no track yet,
					// the call does nothing.
					applyVolume(mAudioTrack, 0.0f);
				} else {
					applyVolume(mAudioTrack, 1.0f);
				}
			}
		}
		return 0;
	}

	private int applyVolume(AudioTrack audiotrack, float gain) {
		int result = -1;
		try {
			Class<?> clazz = Class.forName("android.media.AudioTrack");
			// setVolume is looked up through reflection; any failure is logged and the method
			// returns -1.
			Method applyVolume = clazz.getMethod(
					"setVolume", float.class);
			if (applyVolume != null) {
				Object retobj = applyVolume.invoke(audiotrack, gain);
				Log.d(tag, "setVolume return " + retobj);
				// Returns setVolume's integer result as the method's result.
				result = (Integer) retobj;
			} else {
				Log.w(tag, "not found setVolume");
			}
		} catch (Exception e) {
			Log.e(tag, "failed to call setVolume()");
		}
		return result;
	}
}
