package com.media.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	@Before
	public void setUp() {
		Media.registerCodecs();
	}

	@Test
	public void playsFileOntoSurface() throws Exception {
		List<Integer> audio = Media.audioWrites();
		int[] duration = {0};
		MediaPlayer player = new MediaPlayer(Media.surface());
		player.setInfoListener((mp, what, extra0, extra1) -> {
			if (what == MediaPlayer.MEDIA_DURATION_UPDATE) duration[0] = extra0;
			return true;
		});
		try {
			player.setDataSource(Media.mp4());
			assertEquals(0, player.start());
			assertTrue(Media.waitFor(() -> player.isEOF() == 1 && player.getVideoShowNumber() >= 70));
			assertEquals(3000, duration[0], 100);
			assertEquals(duration[0], player.getDuration());
			assertTrue(audio.size() > 100);
			assertTrue(player.getCurrentPosition() > 0);
		} finally {
			player.stop();
		}
	}
}
