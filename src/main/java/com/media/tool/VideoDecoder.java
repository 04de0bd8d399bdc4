/*
 * Takes compressed video packets and tagged GPS records from a caller thread and decodes the video
 * on its own handler thread with the platform MediaCodec, rendering frames to the given Surface.
 * feedFrame sorts each packet by its leading bytes, posts the first configuration unit as a config
 * message that creates and starts the codec, and posts later packets as packet messages. Each
 * packet message fills an input buffer and triggers a frame message, which drains one output
 * buffer, paces it with throttleFrame and reschedules itself every 10 ms. The two threads share
 * counters and the pause, stop and flush flags under lock, while a static count guarded by
 * sLockDecoderCount makes a new config wait until codecs counted by earlier decoders are released.
 * stop must be the last call, since it quits the handler thread and blocks until that count is
 * zero.
 */
package com.media.tool;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VideoDecoder {

    private String logTag = "MT_VideoPlayer";
    private String mimeType = "video/avc";

    private final String avcMime = "video/avc";
    private final String mpeg4Mime = "video/mp4v-es";
    private final static int MSG_VIDEO_DECODER_START = 10000;
    private final static int MSG_VIDEO_DECODER_CONFIG = 10001;
    private final static int MSG_VIDEO_DECODER_PACKET = 10002;
    private final static int MSG_VIDEO_DECODER_FRAME = 10003;
    private final static int MSG_VIDEO_DECODER_STOP = 10004;

    private Surface surface = null;
    private MediaCodec codec = null;
    private ByteBuffer[] inputBuffers = null;
    private HandlerThread handlerThread = null;
    private DecodeHandler handler = null;
    private AudioPlayer syncClock = null;
    private int width = 1920;
    private int height = 1080;
    /**
     * Configuration progress: 0 until a config unit is seen, 1 once feedFrame has posted the
     * config message, 2 once the decode thread has configured the codec; packets arriving while it
     * is 0 are dropped.
     */
    private int configState = 0;
    private byte[] codecConfig = null;

    private final int nalSlice = 1;
    private final int nalIdr = 5;
    private final int nalSei = 6;
    private final int nalSps = 7;

    /**
     * Count of input buffers queued on the decode thread; reset by flush.
     */
    private int queuedInputs = 0;
    /**
     * Output buffers taken from the codec; 0 triggers the checkBufferingEnd call, and above 1
     * throttleFrame first calls waitUntilDrained.
     */
    private int decodedFrames = 0;
    /**
     * Wall-clock millisecond of the previous pacing point, used by throttleFrame to subtract time
     * already spent since the last frame.
     */
    private long lastSleepTime = 0;
    /**
     * -1 means no frame has been paced since start or flush; otherwise the millisecond pts of the
     * last paced frame.
     */
    private int lastVideoTime = -1;
    private int startVideoTime = -1;
    /**
     * Estimated frame interval in ms, re-derived every 30 fed packets and used to pace frames
     * whose pts is 0.
     */
    private long frameIntervalMs = 30;
    private long startNanos = -1;

    /**
     * The two bits in pendingFlags: reset is cleared by feedFrame when a unit the decoder can
     * restart from arrives, flush is cleared by the decode thread on the first packet after a
     * flush.
     */
    private final int flagReset = 1;
    private final int flagFlush = 2;

    /**
     * Frames are rendered only while this is 0, so output stays hidden until both bits are cleared
     * after a flush.
     */
    private int pendingFlags = 0;

    /**
     * Guards the pause, stop, flag and counter fields shared between the caller thread and the
     * decode thread, and is the monitor that the backpressure and pause waits use.
     */
    private final Object lock = new Object();

    private MediaPlayer.onVideoLocationListener locationListener = null;
    private int paused = 0;
    private int stopping = 0;
    private int packetCount = 0;
    private int renderedCount = 0;
    /**
     * Packets posted by feedFrame but not yet queued into the codec; incremented on the caller
     * thread, decremented on the decode thread.
     */
    private int pendingInputs = 0;
    /**
     * Backpressure threshold; setLimitFrameRate sets it to 3000 / 100 = 30 while limiting, or back
     * to 200.
     */
    private int maxPendingInputs = 200;
    private boolean limitFrameRate = false;
    private int frameIntervalLimit = 100;

    /**
     * Codecs counted as created and not yet released, shared by all instances; a config waits for
     * it to reach 0 before creating a codec.
     */
    private static int sMediaCodecCount;
    private static final Object sLockDecoderCount = new Object();


    /**
     * The handler thread is started here, so its looper exists before the handler is built and
     * messages can be posted right after construction.
     */
    VideoDecoder(Surface surface, AudioPlayer syncClock) {
        this.surface = surface;
        this.syncClock = syncClock;
        this.handlerThread = new HandlerThread("VideoPlayer");
        this.handlerThread.start();
        this.handler = new DecodeHandler(handlerThread.getLooper());
        Log.d(logTag, "VideoPlayer Created sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
    }

    /**
     * Only posts a start message, which just logs; the codec is created later, when the first
     * config unit arrives through feedFrame.
     */
    int start() {
        Log.d(logTag, "VideoPlayer start sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
        handler.sendEmptyMessage(MSG_VIDEO_DECODER_START);
        return 0;
    }

    /**
     * 重置播放，重置时间，pendingInput
     */
    void flush() {
        // Sets both flag bits so that non-key H.264 units are skipped until a restart point, the
        // first packet afterwards gets timestamp 0, and nothing is rendered meanwhile; the
        // removals below drop queued packets and the pending output poll.
        synchronized (lock) {
            pendingFlags = flagReset | flagFlush;
            /**
             * 已经渲染到surface的帧数
             */
            renderedCount = 0;
            pendingInputs = 0;
            lastVideoTime = -1;
            startVideoTime = -1;
            queuedInputs = 0;
            decodedFrames = 0;
            packetCount = 0;
        }
        handler.removeMessages(MSG_VIDEO_DECODER_PACKET);
        handler.removeMessages(MSG_VIDEO_DECODER_FRAME);
    }

    void setLocationListener(MediaPlayer.onVideoLocationListener listener) {
        locationListener = listener;
    }

    /**
     * notify wakes one waiter on lock, such as a caller blocked in the backpressure wait; the
     * decode thread polls the pause flag every 10 ms and does not need waking.
     */
    void pause() {
        synchronized (lock) {
            if (paused == 0) {
                paused = 1;
                lock.notify();
            }
        }
    }

    void resume() {
        synchronized (lock) {
            if (paused == 1) {
                paused = 0;
                lock.notifyAll();
            }
        }
    }

    boolean isPlaying() {
        synchronized (lock) {
            return paused == 0;
        }
    }

    /**
     * Clears the pause so a decode thread looping in the pause wait can leave it, and sets
     * stopping so a packet that finds no input buffer is not re-posted.
     */
    int stop() {
        Log.d(logTag, "VideoPlayer stop sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
        synchronized (lock) {
            paused = 0;
            stopping = 1;
            lock.notifyAll();
        }
        // flush drops queued packets and frame polls, so the stop message below is handled without
        // decoding them first.
        flush();
        handler.sendEmptyMessage(MSG_VIDEO_DECODER_STOP);
        /**
         * 等待解码器释放
         */
        synchronized (sLockDecoderCount) {
            // Blocks the caller until the decode thread has released its codec and the shared
            // count is back to 0; with no codec ever created the count may already be 0 and this
            // returns at once.
            while (sMediaCodecCount > 0) {
                try {
                    sLockDecoderCount.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return 0;
    }

    /**
     * 向解码器中填充meta数据
     *
     * @param data 元数据
     * @param pts  时间戳
     */
    int pushMetadata(byte[] data, int pts) {
        // The third argument is true here and false for frames; the packet handler sends packets
        // whose metadata field is set to dispatchGpsData instead of the codec.
        AudioPacket packet = new AudioPacket(data, pts, true);
        Message msg = handler.obtainMessage(MSG_VIDEO_DECODER_PACKET, packet);
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * 向解码器中填充Frame数据，依据数据头区分H264、MPEG4和GPS数据
     *
     * @param data 帧数据
     * @param pts  时间戳
     */
    int feedFrame(byte[] data, int pts) {

        if (data == null || data.length < 5) {
            Log.d(logTag, "Frame data too short, length = " + (data == null ? 0 : data.length));
            return 0;
        }

        /**
         * 依据Frame类型，填充不同的数据
         */
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
            /**
             * 如果是普通的帧，不涉及配置，handleH264Nal返回0，该帧会被渲染
             */
            if (handleH264Nal(data, pts) == -1) {
                // SPS reaches the codec as csd-0 through the config message, so the SPS packet
                // itself is not queued; nor is a unit skipped after a flush.
                return 0;
            }
        } else if (data[0] == 0 && data[1] == 0 && data[2] == 1 && ((data[3] & 0xff) == 0xB0 || (data[3] & 0xff) == 0xB6 && (data[4] & 0xC0) == 0)) {
            // The MPEG-4 header is both a config trigger and a packet that is queued to the codec
            // below.
            handleMpeg4Header(data, pts);
        } else if (data[0] == 'I' && data[1] == 'S' && data[2] == 'P' && data[3] == 'G') {
            // Strips the four-byte ASCII tag so dispatchGpsData sees the record from its first
            // field.
            byte[] gpsData = new byte[data.length - 4];
            System.arraycopy(data, 4, gpsData, 0, gpsData.length);
            pushMetadata(gpsData, pts);
            return 0;
        } else {
            // Data matching no known header is silently dropped.
            return 0;
        }

        // Drops packets until some config unit has been posted, since the codec does not exist
        // before that.
        if (configState == 0) {
            Log.d(logTag, "Raw Stream Error, VOS/SPS should come first, Current Data " +
                    data[0] + " " + data[1] + " " + data[2] + " " + data[3] + " " + data[4]);
            return 0;
        }

        synchronized (lock) {
            // Counted before posting; if the count reaches maxPendingInputs, the caller blocks up
            // to 50 ms or until the decode thread queues an input and calls notifyAll, then posts
            // anyway, so the wait slows the caller but never drops the packet.
            pendingInputs++;
            /**
             * 背压处理：待解码的包过多时，最多等待50ms
             */
            if (pendingInputs >= maxPendingInputs) {
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        AudioPacket packet = new AudioPacket(data, pts, false);
        Message msg = handler.obtainMessage(MSG_VIDEO_DECODER_PACKET, packet);
        handler.sendMessage(msg);
        // Every 30 packets the rate is measured and frameIntervalMs recomputed.
        packetCount++;

        // The first fed pts after start or flush becomes the origin for getPastVideoTime.
        if (startVideoTime == -1) {
            startVideoTime = pts;
        }
        if (startNanos == -1) {
            startNanos = System.nanoTime();
        }
        if (packetCount % 30 == 0) {
            // 3E10 ns is 30 packets times 1e9 ns per second, so this gives packets per second;
            // e.g. 30 packets over 1.5 s gives 20 fps, clamped to the 15 to 30 range.
            double frameRate = 3E10 / (System.nanoTime() - startNanos);
            if (frameRate > 30) {
                frameRate = 30;
            } else if (frameRate < 15) {
                frameRate = 15;
            }
            // The 20 fps example gives 1000 / 20 - 1 = 49 ms; 60 fps is clamped to 30 and gives 33
            // - 1 = 32 ms.
            frameIntervalMs = ((long) (1000 / frameRate)) - 1;
            startNanos = System.nanoTime();
        }

        return 0;
    }

    /**
     * Only the first header after construction switches the MIME type and posts it as the codec
     * config; any header also ends the skip that follows a flush, since MPEG-4 headers are not
     * filtered.
     */
    private int handleMpeg4Header(byte[] data, int pts) {
        if (configState == 0) {
            mimeType = mpeg4Mime;
            Message msg = handler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, data);
            handler.sendMessage(msg);
            configState = 1;
        }

        synchronized (lock) {
            if ((pendingFlags & flagReset) != 0) {
                pendingFlags = pendingFlags & ~flagReset;
            }
        }

        return 0;
    }

    /**
     * Returns -1 when feedFrame must not queue the unit: an SPS, or any other non-restart unit
     * while the reset flag is set after a flush.
     */
    private int handleH264Nal(byte[] data, int pts) {

        // The NAL type is read from the low four bits of the byte after the four-byte start code.
        int nalType = data[4] & 0xf;

        synchronized (lock) {
            if ((pendingFlags & flagReset) != 0) {
                // IDR, SPS and SEI units end the skip; slices and others are dropped until one of
                // them arrives.
                if ((nalType != nalIdr) && (nalType != nalSps) && (nalType != nalSei)) {
                    Log.d(logTag, "Skip the naltype " + nalType + " after flush");
                    return -1;
                } else {
                    pendingFlags = pendingFlags & ~flagReset;
                }
            }
        }

        /**
         * data 这时data中有SPS
         */
        if (nalType == nalSps) {
            Log.d(logTag, "H264 Config Data Coming NALType = " + nalType);
            // Only the first SPS configures the codec; later SPS units are ignored because the
            // codec already holds its csd-0.
            if (configState == 0) {
                Message msg = handler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, data);
                handler.sendMessage(msg);
                configState = 1;
                mimeType = avcMime;
            }
            return -1;
        }

        /**
         * data 为SEI信息，sei信息后放着sps，此时取出SPS，也发送解码信息
         */
        if (nalType == nalSei) {
            // When no SPS has come alone, an SEI unit can carry one inline; the span from the SPS
            // start code up to the first IDR or slice start code becomes the config data, and the
            // SEI unit is then queued like a frame.
            if (configState == 0) {
                int startcode = 0;
                int spsstart = -1;
                int spsend = -1;
                for (int i = 0; i < data.length - 1; i++) {
                    // Keeps the last four bytes in an int; it equals 1 exactly when data[i-3..i]
                    // is 00 00 00 01, so i-3 is where that start code begins.
                    startcode = (startcode << 8) | data[i];
                    if (startcode != 1) {
                        continue;
                    }
                    int curNalType = data[i + 1] & 0xf;
                    if (curNalType == nalSps) {
                        // A later SPS in the same packet overwrites this, so the last SPS before
                        // the first IDR or slice wins.
                        spsstart = i - 3;
                        Log.d(logTag, "Find SPS after SEI, Pos = " + (i - 3));
                    }
                    if (curNalType == nalIdr || curNalType == nalSlice) {
                        spsend = i - 3;
                        Log.d(logTag, "Find NAL " + curNalType + " after SEI, Pos = " + (i - 3));
                        break;
                    }
                }
                Log.d(logTag, "spsstart = " + spsstart + " spsend = " + spsend);

                // Nothing is configured when no SPS is found or no IDR or slice follows it, and
                // configState stays 0 so the next packets keep being dropped.
                if ((spsstart != -1) && (spsend > spsstart)) {
                    byte[] spsData = new byte[spsend - spsstart];
                    System.arraycopy(data, spsstart, spsData, 0, spsData.length);
                    Message msg = handler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, spsData);
                    handler.sendMessage(msg);
                    configState = 1;
                }
            }
            // Returns 0 so feedFrame still queues this SEI packet, whether or not it produced the
            // config.
            return 0;
        }
        return 0;
    }

    /**
     * 设置编解码配置信息
     *
     * @param data 配置信息数据
     */
    void setCodecConfig(byte[] data) {
        codecConfig = data;
    }

    /**
     * 处理GPS数据，主要是经纬度的解析
     *
     * @param gpsData gps原始数据
     */
    private void dispatchGpsData(byte[] gpsData) {
        // Four little-endian ints are needed: time, latitude, longitude and a packed
        // altitude/angle/speed word.
        if (gpsData == null || gpsData.length < 16) {
            Log.d(logTag, "GPS data too short, length = " + (gpsData == null ? 0 : gpsData.length));
            return;
        }
        if (locationListener != null) {
            ByteBuffer gpsBuffer = ByteBuffer.wrap(gpsData);
            gpsBuffer.order(ByteOrder.LITTLE_ENDIAN);
            GPSData data = new GPSData();
            data.time = gpsBuffer.getInt();
            // Coordinates are stored as integer millionths of a degree; e.g. 31230000 becomes
            // 31.23.
            data.latitude = gpsBuffer.getInt() / 1000000d;
            data.longitude = gpsBuffer.getInt() / 1000000d;
            int altitudeAndAngle = gpsBuffer.getInt();
            // When both top bits are set, the upper 16 bits are read as a signed altitude;
            // otherwise the top two bits give coordType and altitude comes from bits 16 to 29.
            if ((altitudeAndAngle & 0xc0000000) == 0xc0000000) {
                data.coordType = GPSData.COORD_TYPE_GPS;
                data.altitude = altitudeAndAngle >> 16;
                // In both branches the angle is bits 7 to 15 and the speed the low 7 bits.
                data.angle = ((altitudeAndAngle & 0x0000ffff) >>> 7);
                data.speed = altitudeAndAngle & 0x7f;
            } else {
                data.coordType = altitudeAndAngle >>> 30;
                // Shifting left by 2 drops the coordType bits, the mask keeps bits 16 to 29 now at
                // 18 to 31, and the signed shift right by 18 returns them as a signed 14-bit
                // value.
                data.altitude = ((altitudeAndAngle << 2) & 0xffff0000) >> 18;
                data.angle = (altitudeAndAngle & 0x0000ffff) >>> 7;
                data.speed = altitudeAndAngle & 0x7f;
            }
            // Called on the decode thread, so the listener runs there and delays the frames queued
            // behind it.
            locationListener.onVideoLocationChange(data);
            Log.i(logTag, "data = " + data);
        } else {
            Log.d(logTag, "Please set the Location Listener");
        }

    }

    /**
     * Paces one decoded frame before it is released: a pts of 0 (set after a flush) uses the
     * estimated or fixed interval, otherwise the sync clock position when it is not -1, or the pts
     * gap to the previous frame.
     */
    private void throttleFrame(int pts) throws InterruptedException {
        /**
         * pts 为0时，按估算的帧间隔节流
         */
        if (pts == 0) {

            /**
             * sleepTime 表示等待时间
             */
            long sleepTime = frameIntervalMs;
            // With limiting on, the fixed 100 ms interval replaces the estimate; e.g. if the
            // interval is 32 ms and the last frame left 10 ms ago, drift is 22 and the thread
            // sleeps 22 ms.
            synchronized (lock) {
                //限帧时使用固定间隔
                if (limitFrameRate) sleepTime = frameIntervalLimit;
            }

            //判断时间差
            long drift = sleepTime - (System.currentTimeMillis() - lastSleepTime);
            if (drift > 0) {
                //距上一帧的时间小于sleepTime时，进入休眠
                Thread.sleep(Math.min(drift, sleepTime));
            }
            //记录这一帧的时间
            lastSleepTime = System.currentTimeMillis();
            return;
        }

        /**
         * 已解码超过一帧后，先等待同步时钟
         */
        if (decodedFrames > 1) {
            // Called from the second decoded frame on, before the clock position is read.
            syncClock.waitUntilDrained();
        }

        /**
         * 获取同步时钟的当前位置，用于音画对齐
         */
        long now = syncClock.getPosition();

        /**
         * 同步时钟不可用时，按相邻帧的pts差值休眠
         */
        if (now == -1) {
            /**
             * 第一帧只记录pts
             */
            if (lastVideoTime == -1) {
                // The first frame without a clock only sets the reference pts and is not delayed.
                lastVideoTime = pts;
                return;
            }

            /**
             * 进行同步等待，最多100ms
             */
            long sleepTime = 100;
            // The sleep is the pts gap capped at 100 ms, reduced by wall time already spent beyond
            // that gap; e.g. last pts 1000, pts 1040, 50 ms since the last frame gives 40 - (50 -
            // 40) = 30 ms.
            sleepTime = Math.min(Math.abs(pts - lastVideoTime), sleepTime);
            if ((pts - lastVideoTime) < (System.currentTimeMillis() - lastSleepTime)) {
                sleepTime = sleepTime - (System.currentTimeMillis() - lastSleepTime - (pts - lastVideoTime));
            }
            lastSleepTime = System.currentTimeMillis();
            //记录pts
            lastVideoTime = pts;
            if (sleepTime > 0) {
                Thread.sleep(sleepTime);
            }
            return;
        }

        // A negative delta means the frame is ahead of the clock; e.g. clock 900 and pts 950
        // sleeps 50 ms, while late frames are released at once.
        int delta = (int) (now - pts);
        if (delta <= 0) {
            // Video is ahead of the clock, wait up to 100ms.
            Thread.sleep(Math.min(Math.abs(delta), 100));
        }
        lastVideoTime = pts;
    }

    /**
     * @return 返回最后解码的视频帧时间
     **/
    int getLastVideoTime() {
        return lastVideoTime;
    }

    /**
     * @return 返回到目前为止，在线流的播放进度
     */
    int getPastVideoTime() {
        Log.d(logTag, "getPastVideoTime mLastPacketVideoTime = " + lastVideoTime + " mStartVideoTime = " + startVideoTime);
        // Elapsed stream time in ms from the first fed pts to the last paced pts, e.g. 4000 - 1000
        // = 3000; after a flush both are -1 until new frames arrive.
        return lastVideoTime - startVideoTime;
    }

    /**
     * @return 返回已经使用 codec 渲染的帧的数量
     **/
    int getRenderedCount() {
        synchronized (lock) {
            return renderedCount;
        }
    }

    /**
     * Called on the decode thread after each rendered release; getRenderedCount reads the same
     * counter from other threads under lock.
     */
    private int countRenderedFrame() {
        synchronized (lock) {
            renderedCount++;
        }
        return 0;
    }

    void setLimitFrameRate(boolean enable) {
        synchronized (lock) {
            limitFrameRate = enable;
            // Limiting lowers the backpressure threshold so at most about 3 s of packets at the
            // 100 ms fixed interval wait in the queue.
            if (limitFrameRate) maxPendingInputs = 3000 / frameIntervalLimit;
            else maxPendingInputs = 200;
        }
    }

    /**
     * Used only when the next config message builds the MediaFormat, so it must come before the
     * first config unit is fed.
     */
    void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
        Log.d(logTag, "device report camera resolution " + width + "x" + height);
    }

    /**
     * Runs every codec call on the handler thread, so the codec, inputBuffers, decodedFrames and
     * the pacing fields are touched only there, except for resets made by flush.
     */
    private class DecodeHandler extends Handler {

        DecodeHandler(Looper looper) {
            super(looper);
            // Raises the decode thread to audio priority so pacing sleeps and codec polling are
            // less delayed by other work.
            android.os.Process.setThreadPriority(handlerThread.getThreadId(), android.os.Process.THREAD_PRIORITY_AUDIO);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_DECODER_START:
                    Log.d(logTag, "Video Decoder start Finish" +
                            " sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
                    break;
                case MSG_VIDEO_DECODER_CONFIG:

                    Log.d(logTag, "MSG_VIDEO_DECODER_CONFIG" +
                            " sMediaCodecCount = " + sMediaCodecCount + "this = " + this);

                    // A second config message after the codec is configured is ignored.
                    if (configState == 2) {
                        Log.e(logTag, "Video Decoder Has been configed");
                        break;
                    }
                    // Blocks the decode thread until codecs counted by earlier decoders are
                    // released, then counts this one before creating it.
                    synchronized (sLockDecoderCount) {
                        while (sMediaCodecCount > 0) {
                            try {
                                sLockDecoderCount.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        sMediaCodecCount++;
                    }

                    /**
                     *  codec 创建
                     */
                    try {
                        codec = MediaCodec.createDecoderByType(mimeType);
                    } catch (Exception e) {
                        Log.e(logTag, "createDecoderByType:" + mimeType, e);
                        codec = null;
                    }
                    // On failure the count is given back and waiters woken; configState stays 1,
                    // so packets still reach the packet handler, which drops them while codec is
                    // null.
                    if (null == codec) {
                        synchronized (sLockDecoderCount) {
                            Log.e(logTag, "mMediaCodec Create Failed, sMediaCodecCount=" + sMediaCodecCount);
                            if (sMediaCodecCount > 0) {
                                sMediaCodecCount--;
                            }
                            sLockDecoderCount.notifyAll();
                        }
                        break;
                    } else {
                        Log.d(logTag, "mMediaCodec Create OK mMimeString = " + mimeType + " mWidth = " + width + " mHeight = " + height);
                    }

                    /**
                     * 配置信息设定
                     */
                    MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
                    // The config unit itself becomes csd-0, replacing any value set through
                    // setCodecConfig.
                    codecConfig = (byte[]) msg.obj;
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(codecConfig));

                    try {
                        /**
                         * codec 配置，并设定渲染的surface
                         */
                        codec.configure(format, surface, null, 0);
                        // If configure or start throws, the error is only printed and configState
                        // still becomes 2, so later packet handling may throw and be caught there.
                        codec.start();
                        // The input buffer array is fetched once and indexed by dequeueInputBuffer
                        // results for the rest of the codec's life.
                        inputBuffers = codec.getInputBuffers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(logTag, "Video Decoder confige Finish" +
                            " sMediaCodecCount = " + sMediaCodecCount + "this = " + this);

                    //状态转换
                    configState = 2;
                    break;
                case MSG_VIDEO_DECODER_PACKET:
                    if (codec == null) {
                        Log.e(logTag, "mMediaCodec not inited");
                        break;
                    }

                    // While paused, the decode thread polls every 10 ms, which also keeps later
                    // messages from running.
                    synchronized (lock) {
                        // Wait while paused, stop clears the pause
                        while (paused == 1) {
                            try {
                                lock.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        /**
                         * 提取AudioPacket
                         */
                        AudioPacket packet = (AudioPacket) msg.obj;
                        // Metadata packets never touch the codec and do not trigger a frame poll.
                        if (packet.metadata) {
                            dispatchGpsData(packet.data);
                            break;
                        }

                        synchronized (lock) {
                            // The first packet after a flush gets timestamp 0, so its output is
                            // paced by frame interval rather than by clock or pts gap.
                            if ((pendingFlags & flagFlush) != 0) {
                                pendingFlags = pendingFlags & ~flagFlush;
                                packet.timestamp = 0;
                            }
                        }

                        /**
                         * 调用codec，通过 dequeueInputBuffer API来等待可用的输入缓冲区的索引
                         */
                        int inputBufferIndex = codec.dequeueInputBuffer(5000);
                        // dequeueInputBuffer waits up to 5000 microseconds; with no free buffer
                        // the same packet is re-posted at the front of the queue, so order is
                        // kept.
                        if (inputBufferIndex < 0) {
                            if (stopping != 1) {
                                // During stop the packet is dropped instead of retried, so the
                                // stop message is reached.
                                sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_VIDEO_DECODER_PACKET, packet));
                            }
                        } else {
                            /**
                             * 获取解码器中的inputbuffer，将frame 数据复制进去
                             */
                            inputBuffers[inputBufferIndex].rewind();
                            // rewind sets the position to 0 so the packet is written from the
                            // start of the buffer; the microsecond timestamp below is the ms pts
                            // times 1000.
                            inputBuffers[inputBufferIndex].put(packet.data);

                            /**
                             * 填充数据后，进行 queueInputBuffer
                             */
                            codec.queueInputBuffer(inputBufferIndex, 0, packet.data.length, packet.timestamp * 1000L, 0);
                            queuedInputs++;
                            synchronized (lock) {
                                // Wakes a caller blocked in feedFrame's backpressure wait.
                                pendingInputs--;
                                lock.notifyAll();
                            }
                        }

                        /**
                         * 解码，将任务继续在解码线程中执行
                         */
                        sendMessageAtFrontOfQueue(this.obtainMessage(MSG_VIDEO_DECODER_FRAME));

                    } catch (IllegalStateException | ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                // Polls one output buffer per message and reposts itself; after a flush removes
                // it, the next packet restarts the poll.
                case MSG_VIDEO_DECODER_FRAME:
                    try {
                        MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

                        /**
                         * 从解码器取出输出缓冲区
                         */
                        int outputBufIndex = codec.dequeueOutputBuffer(outputInfo, 1000);

                        /**
                         * outputBufIndex 为可用输出缓冲区的索引，小于0表示暂无输出
                         */
                        if (outputBufIndex >= 0) {
                            /**
                             * 第一帧解码输出时通知同步时钟
                             */
                            if (decodedFrames == 0 && syncClock != null) {
                                syncClock.checkBufferingEnd();
                            }
                            decodedFrames++;

                            /**
                             * 依据帧时间等待一定的间隙，确保播放连续
                             */
                            throttleFrame((int) (outputInfo.presentationTimeUs / 1000));

                            /**
                             * 渲染到surface，flush后未恢复时不渲染
                             */
                            boolean render = pendingFlags == 0;
                            // The buffer is always returned to the codec, but shown on the Surface
                            // only when no flush flag is pending.
                            codec.releaseOutputBuffer(outputBufIndex, render);
                            if (render) countRenderedFrame();
                        }

                        /**
                         * 10ms后再次请求输出
                         */
                        removeMessages(MSG_VIDEO_DECODER_FRAME);

                        // Removing pending polls first keeps at most one delayed poll queued,
                        // however many packet messages also posted one.
                        this.sendEmptyMessageDelayed(MSG_VIDEO_DECODER_FRAME, 10);

                    } catch (IllegalStateException | ArrayIndexOutOfBoundsException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                // Clears any pause so nothing on this thread waits, stops and always releases the
                // codec, gives its count back and wakes stop and any waiting config, then quits
                // the looper.
                case MSG_VIDEO_DECODER_STOP:
                    Log.d(logTag, "MSG_VIDEO_DECODER_STOP" +
                            " sMediaCodecCount = " + sMediaCodecCount + "this = " + this);

                    synchronized (lock) {
                        if (paused == 1) {
                            paused = 0;
                            lock.notifyAll();
                        }
                    }

                    if (codec != null) {
                        try {
                            codec.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } finally {
                            codec.release();
                        }
                        synchronized (sLockDecoderCount) {
                            if (sMediaCodecCount > 0) {
                                sMediaCodecCount--;
                            }
                            sLockDecoderCount.notifyAll();
                        }
                    }

                    // After quit, messages sent to this handler are not processed, so the decoder
                    // cannot be restarted.
                    handlerThread.quit();

                    Log.d(logTag, "Video Decoder stop Finish" +
                            " sMediaCodecCount = " + sMediaCodecCount + "this = " + this);
                    break;
                default:
                    break;
            }
        }
    }

}
