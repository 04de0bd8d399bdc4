/*
 * Runs MediaProcess in CONVERT and THUMBNAIL modes on the test media, checks the output with
 * ffprobe, and checks the progress and thumbnail messages the listener gets. convert() sets the
 * output, runs start(), then destroy() and a single main-looper pass, so posted messages reach the
 * lists before they are read. Thumbnails come from a clip that is red, then lime, then blue, for
 * one second each.
 */
package com.media.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaProcessTest {

	private final List<Integer> progress = new ArrayList<>();
	private final List<Bitmap> frames = new ArrayList<>();
	private final List<Integer> times = new ArrayList<>();

	private MediaProcess process(int type, String in) {
		MediaProcess process = new MediaProcess(type);
		// param1 is the progress for MSG_CONVERT_PROGRESS and the frame time for MSG_THUMBNAIL.
		process.setListener((what, param1, bitmap) -> {
			if (what == MediaProcess.MSG_CONVERT_PROGRESS) progress.add(param1);
			if (what == MediaProcess.MSG_THUMBNAIL) {
				times.add(param1);
				frames.add(bitmap);
			}
		});
		process.setInputFile(in);
		return process;
	}

	private String convert(MediaProcess process, String name) throws Exception {
		String out = new File(Media.DIR, name).getAbsolutePath();
		new File(out).delete();
		process.setOutFile(out);
		// The output is probed straight after start() and destroy(), so start() has written it by
		// the time it returns.
		assertEquals(0, process.start());
		process.destroy();
		// Runs the main looper once, so posted messages reach the lists.
		Media.idle(0);
		return Media.probe(out);
	}

	@Test
	public void convertsTsIntoMp4() throws Exception {
		String probe = convert(process(MediaProcess.CONVERT, Media.ts()), "converted.mp4");
		assertTrue(probe, probe.contains("codec_name=h264|width=160|height=120"));
		assertTrue(probe, probe.contains("codec_name=aac|sample_rate=44100|channels=2"));
		assertEquals(3000, Media.duration(probe), 100);
		// Progress ends at 100 after more than three reports.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(progress.size() > 3);
	}

	/** Stream data written through writeInput lands in the input file; without one it is refused. */
	@Test
	public void convertsWrittenInput() throws Exception {
		MediaProcess process = new MediaProcess(MediaProcess.CONVERT);
		byte[] ts = Files.readAllBytes(Paths.get(Media.ts()));
		// With no input file set, writeInput is refused with a negative value.
		assertTrue(process.writeInput(ts, 0, ts.length) < 0);
		File in = new File(Media.DIR, "written.ts");
		in.delete();
		process.setInputFile(in.getPath());
		// Once a file is set, each write returns the count of bytes it wrote.
		assertEquals(1000, process.writeInput(ts, 0, 1000));
		assertEquals(ts.length - 1000, process.writeInput(ts, 1000, ts.length - 1000));
		String probe = convert(process, "written.mkv");
		assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
	}

	@Test
	public void scalesVideo() throws Exception {
		MediaProcess process = process(MediaProcess.CONVERT, Media.mp4());
		// A zero width is refused.
		assertTrue(process.setOutResolution(0, 60) < 0);
		assertEquals(0, process.setOutResolution(80, 60));
		String probe = convert(process, "scaled.mp4");
		assertTrue(probe, probe.contains("codec_name=h264|width=80|height=60"));
		assertEquals(3000, Media.duration(probe), 100);
	}

	@Test
	public void codesAudioAgainOrLeavesItOut() throws Exception {
		MediaProcess process = process(MediaProcess.CONVERT, Media.ts());
		// s16 at 8000 Hz mono gives little-endian 16-bit PCM, kept in Matroska.
		process.setOutAudio(true, "s16", 8000, 1);
		String probe = convert(process, "pcm.mkv");
		assertTrue(probe, probe.contains("codec_name=pcm_s16le|sample_rate=8000|channels=1"));
		assertEquals(3000, Media.duration(probe), 100);

		process = process(MediaProcess.CONVERT, Media.ts());
		// A null codec and 0 channels still give AAC, at 22050 Hz with the source's two channels.
		process.setOutAudio(true, null, 22050, 0);
		probe = convert(process, "aac.mp4");
		assertTrue(probe, probe.contains("codec_name=aac|sample_rate=22050|channels=2"));

		process = process(MediaProcess.CONVERT, Media.ts());
		// With audio off, no stream has a sample rate; only the video is left.
		process.setOutAudio(false, null, 0, 0);
		probe = convert(process, "silent.mp4");
		assertFalse(probe, probe.contains("sample_rate"));
		assertTrue(probe, probe.contains("codec_name=h264"));
	}

	@Test
	public void clipsSegment() throws Exception {
		MediaProcess process = process(MediaProcess.CONVERT, Media.mp4());
		// Start 1000 ms, length 1000 ms: about one second comes out, and progress still reaches
		// 100.
		process.setOutClip(1000, 1000);
		assertEquals(1000, Media.duration(convert(process, "clip.mp4")), 300);
		assertEquals(100, (int) progress.get(progress.size() - 1));
	}

	@Test
	public void missingInputFails() throws Exception {
		MediaProcess process = process(MediaProcess.CONVERT, "/no/such/input.ts");
		process.setOutFile(new File(Media.DIR, "none.mp4").getPath());
		// A missing input makes start() negative in both modes and sends no message.
		assertTrue(process.start() < 0);
		process = process(MediaProcess.THUMBNAIL, "/no/such/input.ts");
		assertTrue(process.start() < 0);
		Media.idle(0);
		assertTrue(progress.isEmpty() && frames.isEmpty());
	}

	private static String colours() throws Exception {
		// One second each of red, lime and blue at 64x48, so the colour tells which second a frame
		// is from.
		return Media.make("colours.mp4", "-f", "lavfi", "-i", "color=c=red:s=64x48:r=25:d=1", "-f", "lavfi", "-i",
				"color=c=lime:s=64x48:r=25:d=1", "-f", "lavfi", "-i", "color=c=blue:s=64x48:r=25:d=1",
				"-filter_complex", "concat=n=3:v=1:a=0", "-c:v", "libx264", "-pix_fmt", "yuv420p");
	}

	@Test
	public void takesThumbnails() throws Exception {
		MediaProcess process = process(MediaProcess.THUMBNAIL, colours());
		// Three thumbnails 1000 ms apart, expected at 0, 1000 and 2000 ms, one in each colour.
		process.setThumbnailInfo(3, 1000);
		assertEquals(0, process.start());
		Media.idle(0);
		assertEquals(3, frames.size());
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
		for (int i = 0; i < 3; i++) {
			Bitmap frame = frames.get(i);
			assertEquals(64, frame.getWidth());
			assertEquals(48, frame.getHeight());
			// The centre pixel is checked within 16 per channel; lime is full green, the same as
			// Color.GREEN.
			int pixel = frame.getPixel(32, 24);
			assertEquals(Color.alpha(colours[i]), Color.alpha(pixel));
			assertEquals(Color.red(colours[i]), Color.red(pixel), 16);
			assertEquals(Color.green(colours[i]), Color.green(pixel), 16);
			assertEquals(Color.blue(colours[i]), Color.blue(pixel), 16);
			assertEquals(i * 1000, (int) times.get(i));
		}
		process.destroy();
	}

	@Test
	public void scalesThumbnails() throws Exception {
		MediaProcess process = process(MediaProcess.THUMBNAIL, colours());
		process.setOutResolution(80, 60);
		// A clip that starts at 2000 ms with length 0 yields one frame, from the blue second,
		// scaled to 80x60.
		process.setOutClip(2000, 0);
		assertEquals(0, process.start());
		Media.idle(0);
		assertEquals(1, frames.size());
		assertEquals(80, frames.get(0).getWidth());
		assertEquals(60, frames.get(0).getHeight());
		assertEquals(255, Color.blue(frames.get(0).getPixel(40, 30)), 16);
		assertEquals(0, Color.red(frames.get(0).getPixel(40, 30)), 16);
		process.destroy();
	}
}
