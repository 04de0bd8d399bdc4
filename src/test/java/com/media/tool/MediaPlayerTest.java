/*
 * Plays the test MP4 and TS, TS and raw H.264 fed by the app, and files with GPS data through
 * MediaPlayer onto a Robolectric surface. setUp registers pass-through decoders so packets flow
 * without a real codec. Listener callbacks are gathered in synchronized lists that Media.waitFor
 * polls, and audio writes are counted through Media.audioWrites, whose pacing makes playback take
 * about real time. Each test stops the player in a finally block, so its threads end even when an
 * assertion fails.
 */
package com.media.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	private final List<GPSData> fixes = Collections.synchronizedList(new ArrayList<>());
	private final List<ByteBuffer> tracks = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Shared by the GPS tests: fixes gets each decoded GPSData and tracks each GPS track buffer.
	 */
	private final MediaPlayer.onVideoLocationListener locations = new MediaPlayer.onVideoLocationListener() {
		@Override
		public int onVideoLocationChange(GPSData data) {
			fixes.add(data);
			return 0;
		}

		@Override
		public int onVideoLocationDataBuffer(ByteBuffer data) {
			tracks.add(data);
			return 0;
		}
	};

	@Before
	public void setUp() {
		// Pass-through decoders for H.264 and AAC let packets reach the surface and AudioTrack.
		Media.registerCodecs();
	}

	@Test
	public void playsFileOntoSurface() throws Exception {
		List<AudioTrack> audio = Media.audioWrites();
		int[] duration = {0};
		MediaPlayer player = new MediaPlayer(Media.surface());
		player.setInfoListener((mp, what, extra0, extra1) -> {
			if (what == MediaPlayer.MEDIA_DURATION_UPDATE) duration[0] = extra0;
			return true;
		});
		try {
			player.setDataSource(Media.mp4());
			assertEquals(0, player.start());
			// Waits for end of file with at least 70 of the 3 s clip's 75 frames shown.
			assertTrue(Media.waitFor(() -> player.isEOF() == 1 && player.getVideoShowNumber() >= 70));
			assertEquals(3000, duration[0], 100);
			assertEquals(duration[0], player.getDuration());
			assertTrue(audio.size() > 100);
			assertTrue(player.getCurrentPosition() > 2000);
			player.stop();
			assertEquals(-1, player.getCurrentPosition());
		} finally {
			player.stop();
		}
	}

	@Test
	public void pausesResumesSeeksAndMutes() throws Exception {
		List<AudioTrack> audio = Media.audioWrites();
		MediaPlayer player = new MediaPlayer(Media.surface());
		try {
			player.setDataSource("file://" + Media.ts());
			// Pausing before start makes start begin paused: in 500 ms no audio is written and no
			// frame is shown.
			player.pause();
			player.start();
			assertFalse(player.isPlaying());
			Media.idle(500);
			assertEquals(0, audio.size());
			assertEquals(0, player.getVideoShowNumber());

			player.resume();
			assertTrue(player.isPlaying());
			assertTrue(Media.waitFor(() -> player.isEOF() == 1 && player.getVideoShowNumber() >= 70));

			// seekTo keeps 2 s before the end: from the key frame at 960 ms, 2 s of audio play again.
			int played = audio.size();
			player.seekTo(2500);
			assertTrue(Media.waitFor(() -> player.isEOF() == 1 && audio.size() - played >= 85));
			Media.idle(300);
			assertEquals(89, audio.size() - played, 4);
			assertTrue(player.getCurrentPosition() >= 1000);
			// The shown-frame count, at least 70 before, is now under 60, so the seek starts it
			// again.
			assertTrue(player.getVideoShowNumber() < 60);

			// The level that mute sets is read by reflection from PlayerBase's private left
			// volume, on the first track written.
			Field volume = Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume");
			volume.setAccessible(true);
			player.mute(1);
			assertEquals(0f, volume.getFloat(audio.get(0)), 0);
			player.mute(0);
			assertEquals(1f, volume.getFloat(audio.get(0)), 0);
		} finally {
			player.stop();
		}
	}

	@Test
	public void playsStreamFedByApp() throws Exception {
		List<int[]> buffering = Collections.synchronizedList(new ArrayList<>());
		MediaPlayer player = new MediaPlayer(Media.surface());
		try {
			// A null source plays what the app feeds through writeRawData; each write of 40 TS
			// packets returns its full length.
			player.setDataSource(null);
			player.setBufferingListener((what, extra0, extra1) -> buffering.add(new int[] {what, extra0}));
			player.start();
			byte[] ts = Files.readAllBytes(Paths.get(Media.ts()));
			for (int i = 0; i < ts.length; i += 188 * 40) {
				int length = Math.min(188 * 40, ts.length - i);
				assertEquals(length, player.writeRawData(ByteBuffer.wrap(ts, i, length)));
			}
			assertTrue(Media.waitFor(() -> player.getVideoShowNumber() >= 70));
			// A fed stream never reaches end of file.
			assertEquals(0, player.isEOF());
			// Buffering start comes with a percentage strictly between 0 and 100, and a buffering
			// end follows.
			assertTrue(buffering.stream().anyMatch(b -> b[0] == MediaPlayer.MEDIAPLAYER_BUFFERING_START && b[1] > 0 && b[1] < 100));
			assertTrue(buffering.stream().anyMatch(b -> b[0] == MediaPlayer.MEDIAPLAYER_BUFFERING_END));
		} finally {
			player.stop();
		}
	}

	/** With the live flag every fed buffer goes to the stream, also one that isn't TS. */
	@Test
	public void liveStreamTakesAllBytes() throws Exception {
		MediaPlayer player = new MediaPlayer(Media.surface());
		try {
			player.setDataSource("p2p://camera");
			player.setLiveStreamingFlag();
			// Five bytes that are no TS packet are still all taken.
			assertEquals(5, player.writeRawData(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 9})));
		} finally {
			player.stop();
		}
	}

	/** The NAL units of raw H.264, each behind a 4-byte start code. */
	private static List<byte[]> nalUnits() throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(Media.make("raw.h264", "-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=25", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p")));
		List<byte[]> units = new ArrayList<>();
		int start = -1;
		// The loop looks for each 00 00 01; at i = length - 2, with fewer than three bytes left,
		// it falls through and closes the last unit at the end of the data.
		for (int i = 0; i + 2 < data.length + 2; i++) {
			boolean next = i + 2 < data.length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
			if (!next && i + 2 < data.length) continue;
			if (start >= 0) {
				// Trailing zeros before end are dropped, so the extra zero of a 4-byte start code
				// isn't kept as the unit's tail.
				int end = next ? i : data.length;
				while (data[end - 1] == 0) end--;
				ByteArrayOutputStream unit = new ByteArrayOutputStream();
				unit.write(new byte[] {0, 0, 0, 1});
				unit.write(data, start, end - start);
				units.add(unit.toByteArray());
			}
			// start skips the three code bytes, and i += 2 with the loop's i++ resumes after them:
			// a code at 1 gives start 4 and next i 4.
			start = i + 3;
			i += 2;
		}
		return units;
	}

	private static byte[] gpsRecord(String prefix, int time, int latitude, int longitude, int word) {
		// The prefix, then four little-endian ints: time, latitude and longitude in millionths of
		// a degree, and the packed word, 16 bytes after the prefix.
		ByteBuffer record = ByteBuffer.allocate(prefix.length() + 16).order(ByteOrder.LITTLE_ENDIAN);
		record.put(prefix.getBytes()).putInt(time).putInt(latitude).putInt(longitude).putInt(word);
		return record.array();
	}

	@Test
	public void playsRawH264FedByApp() throws Exception {
		MediaPlayer player = new MediaPlayer(Media.surface());
		player.setLocationListener(locations);
		player.setVideoResolution(160, 120);
		player.setFastMode(false);
		try {
			player.start();
			// writeRawData returns -1 for each raw H.264 unit.
			for (byte[] unit : nalUnits()) assertEquals(-1, player.writeRawData(ByteBuffer.wrap(unit)));
			// Word bits: 31-30 coordType 3, from bit 16 altitude 100, from bit 7 angle 90, bits
			// 0-6 speed 20.
			player.writeRawData(ByteBuffer.wrap(gpsRecord("ISPG", 7, 31234567, -121500000, (3 << 30) | (100 << 16) | (90 << 7) | 20)));
			// coordType 1 with altitude -5 kept to 14 bits, angle 45 and speed 7.
			player.writeRawData(ByteBuffer.wrap(gpsRecord("ISPG", 8, 0, 0, (1 << 30) | ((-5 & 0x3FFF) << 16) | (45 << 7) | 7)));
			assertTrue(Media.waitFor(() -> player.getVideoShowNumber() >= 40 && fixes.size() == 2));
			GPSData gps = fixes.get(0);
			assertEquals(7, gps.time);
			assertEquals(31.234567, gps.latitude, 1e-9);
			assertEquals(-121.5, gps.longitude, 1e-9);
			assertEquals(GPSData.COORD_TYPE_GPS, gps.coordType);
			// With the GPS type the altitude is the word's upper 16 bits as a short: 0xC000 | 100
			// = 0xC064, which is negative.
			assertEquals((short) 0xC064, gps.altitude);
			assertEquals(90, gps.angle);
			assertEquals(20, gps.speed);
			gps = fixes.get(1);
			assertEquals(1, gps.coordType);
			// The other type gives the 14-bit field sign-extended, so -5 comes back.
			assertEquals(-5, gps.altitude);
			assertEquals(45, gps.angle);
			assertEquals(7, gps.speed);
		} finally {
			player.stop();
		}
	}

	/** An SEI packet that carries the SPS configures the decoder. */
	@Test
	public void configuresFromSpsAfterSei() throws Exception {
		List<byte[]> units = nalUnits();
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// Unit 2, asserted below to be an SEI (type 6), goes first, then units 0, 1 and 3, all in
		// one buffer.
		first.write(units.get(2));
		first.write(units.get(0));
		first.write(units.get(1));
		first.write(units.get(3));
		assertEquals(6, units.get(2)[4] & 0x1F);
		MediaPlayer player = new MediaPlayer(Media.surface());
		try {
			player.start();
			player.writeRawData(ByteBuffer.wrap(first.toByteArray()));
			for (byte[] unit : units.subList(4, units.size())) player.writeRawData(ByteBuffer.wrap(unit));
			assertTrue(Media.waitFor(() -> player.getVideoShowNumber() >= 20));
		} finally {
			player.stop();
		}
	}

	@Test
	public void reportsGpsTrackOfRecording() throws Exception {
		byte[] payload = "track: 31.2N 121.5E".getBytes();
		ByteBuffer file = ByteBuffer.allocate(21000);
		// A box of 16 + 19 = 35 bytes: size, "gpsigpsi", a zero int and the payload.
		file.putInt(16 + payload.length).put("gpsigpsi".getBytes()).putInt(0).put(payload);
		// The size is read before the put, so a "free" box of 21000 - 35 = 20965 bytes fills the
		// rest.
		file.putInt(file.remaining()).put("free".getBytes());
		File mp4 = new File(Media.DIR, "track.mp4");
		Files.write(mp4.toPath(), file.array());
		MediaPlayer player = new MediaPlayer(Media.surface());
		player.setLocationListener(locations);
		try {
			player.setDataSource(mp4.getPath());
			// setDataSource alone, without start, hands the payload to onVideoLocationDataBuffer.
			assertTrue(Media.waitFor(() -> tracks.size() == 1));
			assertEquals(ByteBuffer.wrap(payload), tracks.get(0));
			assertArrayEquals(payload, MediaPlayer.findMP4GPSData("file://" + mp4.getPath()));
			// Cut to 1000 bytes, shorter than its free box claims, the file gives null.
			Files.write(mp4.toPath(), Arrays.copyOf(file.array(), 1000));
			assertNull(MediaPlayer.findMP4GPSData(mp4.getPath()));
		} finally {
			player.stop();
		}
	}

	/** The 16-byte records of a stream's data stream are decoded to GPSData. */
	@Test
	public void decodesGpsPacketsOfStream() throws Exception {
		File records = new File(Media.DIR, "gps.bin");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 30 records of the GPS type with angle 90; record i has time i and latitude 31234567 + i,
		// so the last is 31234596.
		for (int i = 0; i < 30; i++) out.write(gpsRecord("", i, 31234567 + i, 121000000, (3 << 30) | (90 << 7)));
		Files.write(records.toPath(), out.toByteArray());
		// ffmpeg muxes the records as a data stream of 16-byte packets beside the MP4's streams,
		// copying all of them.
		String ts = Media.make("gps.ts", "-i", Media.mp4(), "-f", "data", "-raw_packet_size", "16", "-i",
				records.getPath(), "-map", "0", "-map", "1", "-c", "copy");
		MediaPlayer player = new MediaPlayer(Media.surface());
		player.setLocationListener(locations);
		try {
			player.setDataSource(ts);
			player.start();
			assertTrue(Media.waitFor(() -> fixes.size() == 30));
			assertEquals(29, fixes.get(29).time);
			assertEquals(31.234596, fixes.get(29).latitude, 1e-9);
			assertEquals(121.0, fixes.get(29).longitude, 1e-9);
			assertEquals(90, fixes.get(29).angle);
		} finally {
			player.stop();
		}
	}
}
