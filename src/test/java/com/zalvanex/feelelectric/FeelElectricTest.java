/*
 * Drives the FeelElectric activity under Robolectric through its intro screens, downloads, media
 * picking, video playback and pausing, checking what it shows and what it hands the engine. Which
 * intro screen shows is read from the drawable behind R.id.layout, and touches land at fractions
 * of the display. The engine's calls appear as cocos2d-x log lines, which lastEngineLog reads
 * back. Files come from a bucket folder or a local HTTP server named by the feelelectric.cloud
 * property, which is reset before each test. The app's own threads are waited on by await, which
 * idles the main looper until a condition holds.
 */
package com.zalvanex.feelelectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeelElectricTest {
	/**
	 * Read once at class load, before any test changes the property, so it keeps the value the run
	 * started with.
	 */
	private static final String STUB_CLOUD = System.getProperty("feelelectric.cloud");
	/**
	 * Touch points as fractions of the display's width and height; e.g. on a 320 by 470 display OK
	 * lands at (128, 329) and CANCEL at (224, 329), and the sorry screen's own OK sits between
	 * them at SORRY_OK.
	 */
	private static final float[] OK = {.4f, .7f}, CANCEL = {.7f, .7f}, SORRY_OK = {.55f, .7f};
	/**
	 * Gives each test a fresh folder, in which bucket makes its cloud folder; newFolder refuses a
	 * name that already exists, so a test calls bucket, or game, only once.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void cloudIsTheStandIn(){
		// Tests point the property at their own bucket or server, so it is put back here before
		// each one.
		System.setProperty("feelelectric.cloud", STUB_CLOUD);
	}

	@Test
	public void startShowsSplashThenAddDataAndGoesToGameWhenNothingIsMissing() throws Exception {
		// setupActivity runs the activity through create, start and resume before returning.
		FeelElectric app = Robolectric.setupActivity(FeelElectric.class);
		// The path ends in a slash, so later checks can join file names straight onto it, as the
		// camera check does with fe_.
		assertEquals(app.getExternalCacheDir() + "/FeelElectricFiles/", FeelElectric.FILE_DIRECTORY);
		// Setting the cache path must be the last call the engine saw by the time setup returns.
		assertEquals("nativeSetCachePath " + FeelElectric.FILE_DIRECTORY, lastEngineLog());
		assertEquals(R.drawable.splash, screen(app));
		// With the run's own bucket the app leaves the splash for the add-data screen by itself;
		// await gives its threads time.
		await(() -> screen(app) == R.drawable.background_add_data);

		// A second start against an empty listing must reach the game layout.
		game();
	}

	@Test
	public void okWithRoomDownloadsWhatIsMissingIntoTheFolderOnly() throws Exception {
		// ../x checks that a listed name cannot land outside the folder, and cut.dat that a broken
		// download leaves no file behind.
		File cloud = bucket("a.dat", "b.dat", "../x", "cut.dat");
		// Port 0 asks for any free loopback port, which is read back when the property is set.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> { // serves the bucket; the connection drops in the middle of cut.dat
			String name = exchange.getRequestURI().getPath();
			// A length of 0 sends the body chunked, so the client cannot spot a short body by its
			// length; stopping the server after cut.dat's bytes drops the connection before the
			// final chunk.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(Files.readAllBytes(new File(cloud, name).toPath()));
			exchange.getResponseBody().flush();
			if (name.equals("/cut.dat")) server.stop(0); else exchange.close();
		});
		server.start();
		// This must follow bucket, which has already pointed the property at the folder's file:
		// URI; the trailing slash keeps the same form.
		System.setProperty("feelelectric.cloud", "http://localhost:" + server.getAddress().getPort() + "/");
		// b.dat exists beforehand with other content and must survive, showing that only missing
		// files are fetched.
		File present = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "FeelElectricFiles/b.dat");
		present.getParentFile().mkdirs();
		Files.write(present.toPath(), "kept".getBytes());
		// ShadowStatFs counts 4096-byte blocks: 42240 × 4096 = 173,015,040 bytes, which is 165
		// MiB. The next test's 41984 blocks, 164 MiB, are refused, so the room needed is above 164
		// MiB and at most 165 MiB.
		ShadowStatFs.registerStats("/sdcard/", 50000, 42240, 42240); // 165 MB
		FeelElectric app = Robolectric.setupActivity(FeelElectric.class);
		touch(app, OK); // leaves the splash
		// On the add-data screen, OK with enough room starts the download, which shows a progress
		// background and a dialog.
		touch(app, OK);
		assertEquals(R.drawable.background_progress, screen(app));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// After the downloads the app shows the splash again and then the game.
		await(() -> screen(app) == R.drawable.splash);
		await(() -> screen(app) == R.layout.game_demo);
		assertArrayEquals(Files.readAllBytes(new File(cloud, "a.dat").toPath()), Files.readAllBytes(new File(FeelElectric.FILE_DIRECTORY, "a.dat").toPath()));
		assertEquals("kept", new String(Files.readAllBytes(present.toPath())));
		assertFalse(new File(FeelElectric.FILE_DIRECTORY, "../x").exists());
		assertFalse(new File(FeelElectric.FILE_DIRECTORY, "cut.dat").exists()); // so the next start fetches it again
	}

	@Test
	public void okWithoutRoomShowsSorryWhoseOkCloses(){
		// This is one MiB less than the 165 that passes in the download test.
		ShadowStatFs.registerStats("/sdcard/", 50000, 41984, 41984); // 164 MB
		FeelElectric app = Robolectric.setupActivity(FeelElectric.class);
		touch(app, OK);
		touch(app, OK);
		assertEquals(R.drawable.background_sorry, screen(app));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("enough space"));
		// The sorry screen ignores a touch at CANCEL's spot; only its own OK finishes the
		// activity.
		touch(app, CANCEL);
		assertFalse(app.isFinishing());
		touch(app, SORRY_OK);
		assertTrue(app.isFinishing());
	}

	@Test
	public void cancelAsksToCloseWhoseCancelGoesBack(){
		FeelElectric app = Robolectric.setupActivity(FeelElectric.class);
		touch(app, OK);
		// Cancel on the add-data screen opens the close screen.
		touch(app, CANCEL);
		assertEquals(R.drawable.background_close, screen(app));
		// The close screen's cancel returns to add-data. A second cancel there reopens the close
		// screen without finishing, and OK on it finishes.
		touch(app, CANCEL);
		assertEquals(R.drawable.background_add_data, screen(app));
		touch(app, CANCEL);
		assertFalse(app.isFinishing());
		touch(app, OK);
		assertTrue(app.isFinishing());
	}

	@Test
	public void pickedMediaGoesToTheEngine() throws Exception {
		FeelElectric app = game().get();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		String[][] picks = { // type, intent started, item picked, what the engine is handed
			{"image", "android.intent.action.PICK image/* null", "content://media/external/images/media/1", "/sdcard/external/images/media/1"},
			{"video", "android.intent.action.PICK video/* null", "content://media/external/video/media/2", "/sdcard/external/video/media/2"},
			{"videocam", "android.media.action.VIDEO_CAPTURE null null", "content://media/external/video/media/3", "/sdcard/external/video/media/3"},
			{"music", "android.intent.action.PICK null " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "content://media/external/audio/media/4", "/sdcard/external/audio/media/4,,Song"}};
		for (String[] pick : picks){
			Intent started = pickMedia(app, pick[0]);
			// Joins action, MIME type and data with spaces, printing null as null; e.g. the music
			// pick has no type but the audio collection as its data.
			assertEquals(pick[1], started.getAction() + " " + started.getType() + " " + started.getData());
			// Delivers the pick as if the picker had returned it, reaching the activity's result
			// handling.
			shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse(pick[2])));
			// The engine gets the provider's path for the URI; for music it gets the path, two
			// commas, then the title.
			assertEquals("nativeSetMedia " + pick[3], lastEngineLog());
		}

		Intent camera = pickMedia(app, "camera");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is given a file URI to write to, and its path is kept to compare with what
		// the engine gets.
		String picture = camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath();
		assertTrue(picture.startsWith(FeelElectric.FILE_DIRECTORY + "fe_") && picture.endsWith(".jpg"));
		// No data comes back with this result, yet the engine still gets the path chosen before
		// the capture.
		shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("nativeSetMedia " + picture, lastEngineLog());

		// A cancelled pick hands the engine the word cancelled instead of a path.
		shadowOf(app).receiveResult(pickMedia(app, "image"), Activity.RESULT_CANCELED, null);
		assertEquals("nativeSetMedia cancelled", lastEngineLog());
	}

	@Test
	public void videosPlayInTurnAndOnlyThoseWithoutSAreSkipped() throws Exception {
		FeelElectric app = game().get();
		ShadowVideoView video = shadowOf(app.video);
		MediaPlayer player = preparedPlayer();
		// The ;S suffix is not part of the URI played, and such an entry ignores a skipping touch
		// while the others obey it.
		FeelElectric.PlayVideos(new String[]{"one.mp4", "two.mp4;S", "three.mp4"});
		// Runs the main looper, so the views are checked after whatever the static call posted.
		idle();
		assertEquals("one.mp4", video.getVideoURIString());
		// Child 1 of the view flipper holds the video; child 0, restored after the last video, is
		// the game.
		assertEquals(1, app.vf.getDisplayedChild());
		// ShadowVideoView never prepares media by itself, so the prepared callback is fired by
		// hand with a prepared player.
		video.getOnPreparedListener().onPrepared(player);
		assertTrue(FeelElectric.isVideoPlaying());
		// A touch during one.mp4, which has no S, moves on to two.mp4.
		touch(app.video);
		idle();
		assertEquals("two.mp4", video.getVideoURIString());
		video.getOnPreparedListener().onPrepared(player);
		// A touch during two.mp4;S leaves it playing; only its completion moves on.
		touch(app.video);
		idle();
		assertEquals("two.mp4", video.getVideoURIString());
		video.getOnCompletionListener().onCompletion(player);
		idle();
		assertEquals("three.mp4", video.getVideoURIString());
		video.getOnPreparedListener().onPrepared(player);
		// The last video's completion ends playback and brings the game back.
		video.getOnCompletionListener().onCompletion(player);
		idle();
		assertFalse(FeelElectric.isVideoPlaying());
		assertEquals(0, app.vf.getDisplayedChild());
	}

	@Test
	public void galleryVideoHasABackButtonThatStopsIt() throws Exception {
		FeelElectric app = game().get();
		ShadowVideoView video = shadowOf(app.video);
		// A gallery video is a single file path, not a list.
		FeelElectric.PlayGalleryVideo("/sdcard/DCIM/clip.mp4");
		idle();
		video.getOnPreparedListener().onPrepared(preparedPlayer());
		touch(app.video);
		assertTrue(FeelElectric.isVideoPlaying());

		// mpController is private, so it is read by reflection; the Back button is its last child.
		MediaController controller = ReflectionHelpers.getField(app, "mpController");
		Button back = (Button) controller.getChildAt(controller.getChildCount() - 1);
		assertEquals("Back", back.getText().toString());
		// Clicking Back stops the view, ends playback and shows the game again.
		back.performClick();
		assertFalse(FeelElectric.isVideoPlaying());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertEquals(0, app.vf.getDisplayedChild());
	}

	@Test
	public void pausingKillsUnlessPickingAndBackIsIgnored() throws Exception {
		ActivityController<FeelElectric> controller = game();
		FeelElectric app = controller.get();
		// Back is ignored while the game shows.
		app.onBackPressed();
		assertFalse(app.isFinishing());

		Intent picker = pickMedia(app, "image");
		// Pausing with a picker open must leave the process alive; the result is delivered after
		// the pause.
		controller.pause();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(app).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// Once the pick is over, the next pause kills the process after pausing the GL view.
		controller.resume().pause();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("GL view onPause", lastEngineLog());
		assertTrue(logs("cocos2d-x").contains("GL view onResume"));

		// An app thread logs memory use under the feelElectric tag, and await waits for that line.
		await(() -> logs("feelElectric").stream().anyMatch(m -> m.startsWith("Memory: Pss=")));
	}

	/** Stands in for the MediaStore: each item's file is /sdcard plus its path, and every song is "Song". */
	public static class MediaStoreProvider extends ContentProvider {
		@Override public boolean onCreate(){ return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order){
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(MediaStore.Audio.Media.TITLE) ? "Song" : "/sdcard" + uri.getPath();
			cursor.addRow(row);
			return cursor;
		}
		@Override public String getType(Uri uri){ return null; }
		@Override public Uri insert(Uri uri, ContentValues values){ return null; }
		@Override public int delete(Uri uri, String selection, String[] args){ return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args){ return 0; }
	}

	/** Makes a bucket listing these names, each file holding its own name, and points the app at it. */
	private File bucket(String... names) throws Exception {
		// The listing goes in FeelElectricFiles.txt, one name per line; with no names it is an
		// empty file.
		File cloud = tmp.newFolder("cloud");
		Files.write(new File(cloud, "FeelElectricFiles.txt").toPath(), String.join("\n", names).getBytes());
		for (String name : names)
			Files.write(new File(cloud, name).toPath(), name.getBytes());
		// toURI ends an existing directory's URI with a slash, like the HTTP base used in the
		// download test.
		System.setProperty("feelelectric.cloud", cloud.toURI().toString());
		return cloud;
	}

	/** Starts the app with nothing missing, which shows the game. */
	private ActivityController<FeelElectric> game() throws Exception {
		// An empty listing names no files, so nothing is missing.
		bucket();
		ActivityController<FeelElectric> controller = Robolectric.buildActivity(FeelElectric.class).setup();
		// Waits for the app's threads to switch from the intro to the game.
		await(() -> screen(controller.get()) == R.layout.game_demo);
		return controller;
	}

	/** The background that the intro shows, or the game's layout once the game shows. */
	private static int screen(FeelElectric app){
		// The intro has a view with id layout and the game does not, so null means the game.
		View layout = app.findViewById(R.id.layout);
		// Robolectric records the resource id a drawable was loaded from, which identifies the
		// background.
		return layout == null ? R.layout.game_demo : shadowOf(layout.getBackground()).getCreatedFromResId();
	}

	private static void touch(FeelElectric app, float[] at){
		DisplayMetrics metrics = new DisplayMetrics();
		// Turns the fractions into pixels of the default display.
		app.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		touch(app.findViewById(R.id.layout), at[0] * metrics.widthPixels, at[1] * metrics.heightPixels);
	}

	private static void touch(View view){
		// Touches just inside the view's corner, where only the touch itself matters.
		touch(view, 1, 1);
	}

	private static void touch(View view, float x, float y){
		// Sends only ACTION_DOWN, with no matching up, so the screens under test must react to the
		// down alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static Intent pickMedia(FeelElectric app, String type){
		// The request is static; idle lets the activity start the picker before it is read back.
		FeelElectric.startPickingMedia(type);
		idle();
		// Takes the oldest started request not yet read, so each pick reads its own intent.
		return shadowOf(app).getNextStartedActivityForResult().intent;
	}

	private static MediaPlayer preparedPlayer() throws Exception {
		// ShadowMediaPlayer cannot prepare a source without media info; this one is 1000 ms long
		// and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("clip");
		player.prepare();
		return player;
	}

	private static List<String> logs(String tag){
		// Returns the tag's messages in the order they were logged.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList());
	}

	private static String lastEngineLog(){
		List<String> engine = logs("cocos2d-x");
		// Throws if the engine has logged nothing yet.
		return engine.get(engine.size() - 1);
	}

	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's own threads have brought about what is awaited. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the app's threads about 10 seconds, idling the main looper
		// after each sleep so their posted work runs.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++){
			Thread.sleep(50);
			idle();
		}
		// Fails the test if the condition never held.
		assertTrue(done.getAsBoolean());
	}
}
