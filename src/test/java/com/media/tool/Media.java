package com.media.tool;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

/** Test media made with Debian's ffmpeg command, and the host's setup that the jobs run on. */
final class Media {
	static final File DIR = new File("target/test-media");

	/** Makes DIR/name with ffmpeg's arguments, once. */
	static String make(String name, String... args) throws Exception {
		File file = new File(DIR, name);
		if (!file.exists()) {
			DIR.mkdirs();
			List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
			command.addAll(Arrays.asList(args));
			command.add(file.getPath());
			Process process = new ProcessBuilder(command).inheritIO().start();
			if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + command);
		}
		return file.getAbsolutePath();
	}

	/** Three seconds of 160x120 H.264 at 25 fps, a key frame each 12, with stereo AAC. */
	static String mp4() throws Exception {
		return make("av.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=44100", "-t", "3", "-c:v", "libx264", "-g", "12",
				"-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2");
	}

	static String ts() throws Exception {
		return make("av.ts", "-i", mp4(), "-c", "copy");
	}

	/** Registers decoders with buffers of a real codec's size; the output is the input. */
	static void registerCodecs() {
		ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in));
		ShadowMediaCodec.addDecoder("video/avc", config);
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", config);
	}

	/** The tracks that are given audio from now on, one entry a write. */
	static List<AudioTrack> audioWrites() {
		List<AudioTrack> writes = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writes.add(track);
			// a device's track takes the samples at their rate, which paces the player
			LockSupport.parkNanos(data.length * 1_000_000_000L / (format.getSampleRate() * format.getChannelCount() * 2));
		});
		return writes;
	}

	/** The streams of a media file and its duration, as ffprobe reads them. */
	static String probe(String file) throws Exception {
		Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name,width,height,sample_rate,channels:format=duration", "-of", "compact", file).start();
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}

	/** The format duration in ms that probe gave. */
	static int duration(String probe) {
		Matcher matcher = Pattern.compile("duration=([0-9.]+)").matcher(probe);
		return matcher.find() ? (int) (Double.parseDouble(matcher.group(1)) * 1000) : -1;
	}

	static Surface surface() {
		return new Surface(new SurfaceTexture(0));
	}

	/** Lets the host's clock and main looper run for ms of real time. */
	static void idle(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1_000_000;
		waitFor(() -> System.nanoTime() > end);
	}

	/** Lets the host's clock and main looper run until the condition holds, for 20 s at most. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 20_000_000_000L;
		do {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(1);
		} while (System.nanoTime() < end);
		return false;
	}
}
