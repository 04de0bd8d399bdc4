/*
 * Feeds the test TS to MediaCapture in chunks of ten packets, each chunk led by a packet that
 * holds only a PCR, and checks the progress and finish callbacks, the MP4 it writes, its time
 * limit, a tmp path that can't be made, and cancel. The callback lists are synchronized so the
 * test thread can read what the callbacks add.
 */
package com.media.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureTest {

	private final List<Integer> remaining = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> finished = Collections.synchronizedList(new ArrayList<>());
	private final File tmp = new File(Media.DIR, "capture.ts");
	private final File out = new File(Media.DIR, "capture.mp4");

	/** A TS packet of PID 483 that carries only a PCR of the given time. */
	private static byte[] pcrPacket(long ms) {
		byte[] packet = new byte[188];
		// The 0xFF fill leaves every byte after the header as stuffing.
		Arrays.fill(packet, (byte) 0xFF);
		// The PCR base counts a 90 kHz clock, so 1 ms is 90 ticks: 100000 ms gives 9,000,000.
		long base = ms * 90;
		// Sync byte, PID 483 split over two bytes, 0x20 for an adaptation field with no payload,
		// field length 183, flag 0x10 for a PCR, then the 33-bit base over four bytes and one bit,
		// reserved bits and a zero extension.
		byte[] head = {0x47, 483 >> 8, (byte) (483 & 0xFF), 0x20, (byte) 183, 0x10, (byte) (base >> 25),
				(byte) (base >> 17), (byte) (base >> 9), (byte) (base >> 1), (byte) (((base & 1) << 7) | 0x7E), 0};
		System.arraycopy(head, 0, packet, 0, head.length);
		return packet;
	}

	/** Starts a capture and writes the test TS with a PCR each 10 packets, 60 ms apart. */
	private MediaCapture capture(long duration) throws Exception {
		tmp.delete();
		out.delete();
		MediaCapture capture = new MediaCapture();
		capture.setCaptureListener(new MediaCapture.onCaptureListener() {
			@Override
			public int onCaptureProcess(int past) {
				remaining.add(past);
				return 0;
			}

			@Override
			public int onCaptureFinish() {
				finished.add(1);
				return 0;
			}
		});
		assertEquals(0, capture.startCapture(tmp.getPath(), out.getPath(), duration));
		assertEquals(1, capture.isCapturing());
		byte[] ts = Files.readAllBytes(Paths.get(Media.ts()));
		for (int i = 0; i < ts.length; i += 188 * 10) {
			ByteBuffer chunk = ByteBuffer.allocate(188 * 11);
			// Chunk k starts at packet 10k, so its PCR is 100000 + 60k ms: chunk 2 gets 100120.
			chunk.put(pcrPacket(100000 + i / 188 * 6)).put(ts, i, Math.min(188 * 10, ts.length - i)).flip();
			capture.WriteTSData(chunk);
		}
		return capture;
	}

	@Test
	public void capturesStreamIntoFile() throws Exception {
		MediaCapture capture = capture(60000);
		assertTrue(Media.waitFor(() -> remaining.size() == 50));
		// Reports fall by 60 ms each, one per chunk, matching the PCR step between chunks.
		assertEquals(60999 - 60, (int) remaining.get(1));
		assertEquals(60999 - 49 * 60, (int) remaining.get(49));
		capture.stopCapture();
		assertTrue(Media.waitFor(() -> finished.size() == 1 && !tmp.exists()));
		assertEquals(0, capture.isCapturing());
		String probe = Media.probe(out.getPath());
		assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
		assertEquals(3000, Media.duration(probe), 200);
	}

	@Test
	public void finishesWhenTimeIsUsed() throws Exception {
		MediaCapture capture = capture(1000);
		assertTrue(Media.waitFor(() -> finished.size() == 1));
		assertEquals(0, capture.isCapturing());
		// With 1000 ms the last report is 1999 - 33*60 = 19, the 34th; one more step would fall
		// below zero.
		assertEquals(1999 - 33 * 60, (int) remaining.get(remaining.size() - 1));
		// After the finish, WriteTSData takes nothing and returns 0.
		assertEquals(0, capture.WriteTSData(ByteBuffer.wrap(pcrPacket(0))));
	}

	@Test
	public void endsWhenTmpFileCannotBeMade() throws Exception {
		MediaCapture capture = new MediaCapture();
		// startCapture still returns 0 though the directory doesn't exist; the failure only shows
		// as isCapturing falling to 0.
		assertEquals(0, capture.startCapture(new File(Media.DIR, "none/capture.ts").getPath(), out.getPath(), 1000));
		assertTrue(Media.waitFor(() -> capture.isCapturing() == 0));
	}

	@Test
	public void cancelKeepsNoOutput() throws Exception {
		MediaCapture capture = capture(60000);
		// cancelCapture stops at once, with no finish callback, and half a second on nothing has
		// been written.
		capture.cancelCapture();
		assertEquals(0, capture.isCapturing());
		Media.idle(500);
		assertFalse(out.exists());
		assertTrue(finished.isEmpty());
	}
}
