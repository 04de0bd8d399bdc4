/*
 * Runs MediaExtractor on the test MP4 and TS, a missing file and a stream fed through writeBuffer,
 * collecting each listener message as type, data and time. It checks the duration and audio config
 * messages, how the SPS, frames and ADTS audio are packed, how seek waits for flush, and when end
 * of file is sent. Each test starts the extractor through start(), which asserts a 0 result, and
 * ends with stop().
 */
package com.media.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages the native demuxer hands to MediaExtractor's listener. */
@RunWith(RobolectricTestRunner.class)
public class MediaExtractorTest {

	/**
	 * One listener call: message type, payload bytes and time.
	 */
	static final class Message {
		final int type;
		final byte[] data;
		final int time;

		Message(int type, byte[] data, int time) {
			this.type = type;
			this.data = data;
			this.time = time;
		}
	}

	private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

	private MediaExtractor start(String url) {
		MediaExtractor extractor = new MediaExtractor(url);
		extractor.setListener((type, data, time) -> messages.add(new Message(type, data, time)));
		assertEquals(0, extractor.start());
		return extractor;
	}

	private List<Message> of(int type) {
		// A synchronized list must be locked by hand while it is iterated, or a message added
		// meanwhile could break the loop.
		synchronized (messages) {
			List<Message> list = new ArrayList<>();
			for (Message m : messages) if (m.type == type) list.add(m);
			return list;
		}
	}

	private static int nalType(byte[] data, int offset) {
		// The byte after a 4-byte start code is the NAL header; its low five bits give the type, 7
		// for an SPS and 8 for a PPS.
		return data[offset + 4] & 0x1F;
	}

	/** Both containers give the duration, the audio config, the SPS apart and ADTS audio. */
	@Test
	public void sendsConfigSpsApartAndAdtsAudio() throws Exception {
		for (String url : new String[] {Media.mp4(), "file://" + Media.ts()}) {
			messages.clear();
			MediaExtractor extractor = start(url);
			assertTrue(Media.waitFor(() -> of(MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE).size() == 1));
			extractor.stop();
			Message first = messages.get(0);
			assertEquals(MediaExtractor.MEDIAEXTRACTOR_META_DURATION, first.type);
			// The duration arrives as a little-endian int of ms.
			assertEquals(3000, ByteBuffer.wrap(first.data).order(ByteOrder.LITTLE_ENDIAN).getInt(), 100);
			assertEquals("codec_id:86018,samplerate:44100,channel:2",
					new String(of(MediaExtractor.MEDIAEXTRACTOR_AUDIO_CONFIG_DATA).get(0).data));

			List<Message> video = of(MediaExtractor.MEDIAEXTRACTOR_VIDEO_PACKET);
			byte[] sps = video.get(0).data;
			assertEquals(7, nalType(sps, 0));
			// Any further start code inside the first packet must open a PPS, so that packet holds
			// the SPS and PPS and no frame.
			for (int i = 1; i < sps.length - 4; i++) {
				if (sps[i] == 0 && sps[i + 1] == 0 && sps[i + 2] == 0 && sps[i + 3] == 1) assertEquals(8, nalType(sps, i));
			}
			byte[] frame = video.get(1).data;
			assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(frame, 4));
			// The second packet is a frame: not an SPS, a PPS or an access unit delimiter (type
			// 9).
			assertTrue(nalType(frame, 0) != 7 && nalType(frame, 0) != 8 && nalType(frame, 0) != 9);
			assertEquals(75 + 7, video.size(), 8);
			// The last frame is the 75th at 25 fps: 74 x 40 = 2960 ms.
			assertEquals(2960, video.get(video.size() - 1).time, 50);

			List<Message> audio = of(MediaExtractor.MEDIAEXTRACTOR_AUDIO_PACKET);
			assertTrue(audio.size() > 120);
			for (Message m : audio) {
				// 0xFF 0xF1 is the ADTS sync word with MPEG-4 and no CRC.
				assertEquals((byte) 0xFF, m.data[0]);
				assertEquals((byte) 0xF1, m.data[1]);
				// The 13-bit frame length spans bytes 3 to 5 and must equal the packet size, so
				// each packet is one whole ADTS frame.
				int length = ((m.data[3] & 3) << 11) | ((m.data[4] & 0xFF) << 3) | ((m.data[5] & 0xFF) >> 5);
				assertEquals(m.data.length, length);
				// Sampling index 4 is 44100 Hz; the channel configuration, split over bytes 2 and
				// 3, must be 2.
				assertEquals(4, (m.data[2] >> 2) & 0xF);
				assertEquals(2, ((m.data[2] & 1) << 2) | ((m.data[3] >> 6) & 3));
			}
		}
	}

	/**
	 * A seek, also after the end of the file, waits for flush() before it sends the new place;
	 * stop() ends that wait.
	 */
	@Test
	public void seeksAfterEndOfFile() throws Exception {
		MediaExtractor extractor = start(Media.mp4());
		assertTrue(Media.waitFor(() -> of(MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE).size() == 1));
		int before = messages.size();
		assertEquals(0, extractor.seek(2000));
		Media.idle(300);
		// The seek alone sends nothing for 300 ms.
		assertEquals(before, messages.size());
		extractor.flush();
		assertTrue(Media.waitFor(() -> of(MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE).size() == 2));
		// A second seek without flush waits again; stop() still returns 0.
		extractor.seek(0);
		assertEquals(0, extractor.stop());
		Message next = messages.get(before);
		// Playback resumes at or before the 2000 ms asked, at most 600 ms earlier, and sends fewer
		// than half the first pass's messages.
		assertTrue(next.time >= 1400 && next.time <= 2000);
		assertTrue(messages.size() - before < before / 2);
	}

	@Test
	public void missingFileSendsOpenError() throws Exception {
		MediaExtractor extractor = start("/no/such/file.ts");
		assertTrue(Media.waitFor(() -> of(MediaExtractor.MEDIAEXTRACTOR_OPEN_ERROR).size() == 1));
		assertEquals(0, of(MediaExtractor.MEDIAEXTRACTOR_OPEN_ERROR).get(0).data.length);
		// The file source refuses fed bytes with -1.
		assertEquals(-1, extractor.writeBuffer(new byte[188]));
		assertEquals(0, extractor.stop());
	}

	/** Stream bytes are demuxed as they are fed; flush drops those not read yet. */
	@Test
	public void demuxesFedStreamBytes() throws Exception {
		byte[] ts = Files.readAllBytes(Paths.get(Media.ts()));
		MediaExtractor extractor = start("p2p://camera");
		extractor.flush();
		assertEquals(ts.length / 2, extractor.writeBuffer(Arrays.copyOf(ts, ts.length / 2)));
		assertTrue(Media.waitFor(() -> of(MediaExtractor.MEDIAEXTRACTOR_VIDEO_PACKET).size() > 10));
		extractor.writeBuffer(Arrays.copyOfRange(ts, ts.length / 2, ts.length));
		assertTrue(Media.waitFor(() -> of(MediaExtractor.MEDIAEXTRACTOR_VIDEO_PACKET).size() > 70));
		// A fed stream never sends end of file.
		assertEquals(0, of(MediaExtractor.MEDIAEXTRACTOR_META_END_OF_FILE).size());
		assertEquals(0, extractor.stop());
	}
}
