/*
 * Checks how the main screen announces a new outstanding order. With speech on, it fetches one
 * clip per text from /speech/get/, joins the clips and plays the result. With speech off, or when
 * a clip cannot be had, it plays R.raw.sound and vibrates. Setup signs in, sets a short poll
 * interval and lets the first poll finish, so only orders added by a test count as new. Every
 * MediaPlayer created is collected in players, which the helpers inspect along with the sound pool
 * and the joined file.
 */
package com.dranodex.hktaxidriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** A new order in the list is announced from speech clips, or with the plain sound. */
public class SpeakerTest extends AppTest {
	/**
	 * Players in the order they were created, so index 0 is the first announcement and index 1 the
	 * next.
	 */
	private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Directory of the clip cache; the joined clip is the file "join" inside it, which joined()
	 * reads.
	 */
	private final File sound = new File(Environment.getExternalStorageDirectory(), C.TAG + "/sound");
	private ActivityController<MainActivity> main;

	@Before
	public void mainScreenWithTheFirstPollDone() {
		// Android plays the joined clip: one second long, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The listener sees every player the app creates, in creation order, which playing(i)
		// depends on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		signIn("91234567", "1234");
		C.refreshInterval = 2;
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitForRequests("/order/driver/getOutstandingOrders/", 1); // the first poll only records the ids
		settle();
	}

	@After
	public void closeMainScreen() {
		main.pause().stop().destroy();
	}

	@Test
	public void newOrdersAreAnnouncedFromThreeClipsFetchedCachedAndJoined() throws Exception {
		server.addOrder("觀塘", "九龍灣", "");
		server.addOrder("沙田", "大圍", "");
		waitUntil(() -> playing(0));
		// The server's clip for a text is that text's UTF-8 bytes, so the joined file reads as the
		// texts run together: 觀塘 + 去 + 九龍灣 gives 觀塘去九龍灣.
		String first = joined();
		advance(1); // the first clip ends, the next one plays
		waitUntil(() -> playing(1));
		// Compared as sets because either order may be announced first.
		assertEquals(Set.of("觀塘去九龍灣", "沙田去大圍"), Set.of(first, joined()));
		// Two orders need six clip texts in all, with 去 used by both.
		List<String> texts = server.requests("/speech/get/").stream().map(p -> p.get("text")).collect(Collectors.toList());
		assertEquals(5, texts.size()); // 去 once, then from the cache
		assertEquals(Set.of("觀塘", "去", "九龍灣", "沙田", "大圍"), Set.copyOf(texts));
	}

	@Test
	public void speechOffOrAMissingClipPlaysTheNotificationSoundAndVibrates() {
		C.notificationVibrate = true;
		C.isLocalitySpeakerEnable = false;
		server.addOrder("觀塘", "九龍灣", "");
		// First case: speech is off, so the sound plays with no clip fetched at all.
		waitUntil(this::soundPlayed);
		assertEquals(0, server.requests("/speech/get/").size());
		assertEquals(500, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		C.isLocalitySpeakerEnable = true;
		// Clearing the played record makes the next soundPlayed() answer for this order alone.
		soundPool().clearPlayed();
		server.failNext("/speech/get/", 500); // no reply for the first clip
		server.addOrder("沙田", "大圍", "");
		waitUntil(this::soundPlayed);

		soundPool().clearPlayed();
		server.errorNext("/speech/get/", "NoSpeech", "沒有語音"); // the server has no clip for it
		server.addOrder("荃灣", "屯門", "");
		waitUntil(this::soundPlayed);
		// Neither failed fetch ever led to a MediaPlayer, so each fallback was the sound pool
		// alone.
		assertEquals(0, players.size());
	}

	private boolean playing(int i) {
		// Returns false, not an error, while fewer than i+1 players exist, so it can be polled
		// before the player is created.
		return players.size() > i && shadowOf(players.get(i)).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private String joined() throws Exception {
		return new String(Files.readAllBytes(new File(sound, "join").toPath()), StandardCharsets.UTF_8);
	}

	private ShadowSoundPool soundPool() {
		return shadowOf(main.get().mSoundPool);
	}

	private boolean soundPlayed() {
		return soundPool().wasResourcePlayed(R.raw.sound);
	}
}
