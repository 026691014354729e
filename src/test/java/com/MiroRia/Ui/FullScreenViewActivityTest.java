/*
 * Robolectric tests that drive FullScreenViewActivity end to end. setUp serves a solid red 120x80
 * PNG from a local HttpServer, and start launches the activity with a URL on that server, then
 * lets the main looper run until Picasso replaces the placeholder drawable. The tests check the
 * shown image, pinch zoom fed as synthetic two-finger MotionEvents, the close, save, share and
 * wallpaper buttons, and the storage permission flow. tearDown stops the server and clears
 * Picasso's static singleton, so each test gets a fresh Picasso bound to its own application.
 */
package com.MiroRia.Ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.MiroRia.Autres.TouchImageViewZoom;
import com.MiroRia.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FullScreenViewActivityTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Picasso.get() takes its Context from this provider, so the provider must be set up
		// before the activity loads any image.
		Robolectric.setupContentProvider(PicassoProvider.class);
		Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the OS pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/a.png");
			// Only /a.png gets a 200 with its exact length. Any other path gets a 404, where -1
			// means no body, which is the failure case that the missing.png check relies on.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			if (found)
				exchange.getResponseBody().write(png.toByteArray());
			// Closing the exchange ends the response, and without it the client would keep waiting
			// for more body.
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		// Picasso's singleton outlives the test, but the host stops its threads.
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		// Nulling the static field makes the next Picasso.get() build a new instance instead of
		// reusing one whose threads were stopped.
		singleton.set(null, null);
	}

	/** Starts the activity as the launcher would, and waits until Picasso has answered. */
	private FullScreenViewActivity start(String imagePath) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenViewActivity.class)
				.putExtra("imagePath", imagePath);
		FullScreenViewActivity activity = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();
		// The drawable shown right after setup is taken as the placeholder. The wait ends when any
		// other drawable appears, whether the image or the failure drawable.
		Drawable placeholder = image(activity).getDrawable();
		waitUntil(() -> image(activity).getDrawable() != placeholder);
		// If the wait ran out of rounds, this fails with a clear message instead of a later,
		// confusing size mismatch.
		assertNotSame("Picasso never answered", placeholder, image(activity).getDrawable());
		return activity;
	}

	/** Lets the main looper run, for up to 100 rounds of 20 ms, until done holds. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int round = 0; round < 100 && !done.getAsBoolean(); round++) {
			// Each round moves the looper clock forward 50 ms and then sleeps 20 ms of real time,
			// so Picasso's background threads can post their result. At most 100 rounds, this
			// comes to about 2 s of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	private static TouchImageViewZoom image(FullScreenViewActivity activity) {
		return activity.findViewById(R.id.imgDisplay);
	}

	private static void click(FullScreenViewActivity activity, int button, boolean answerYes) {
		activity.findViewById(button).performClick();
		if (answerYes) {
			// With answerYes, the confirmation dialog's positive button is pressed, and the looper
			// then runs whatever that click posted. With answerYes false, no dialog is touched.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void grantStorage() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void showsTheServedImageOrThePlaceholder() throws Exception {
		Drawable shown = image(start(base + "a.png")).getDrawable();
		// The drawable has the served bitmap's exact size, 120x80.
		assertEquals(120, shown.getIntrinsicWidth());
		assertEquals(80, shown.getIntrinsicHeight());

		Drawable failed = image(start(base + "missing.png")).getDrawable();
		// After the 404, the view shows a 64x64 drawable instead.
		assertEquals(64, failed.getIntrinsicWidth());
		assertEquals(64, failed.getIntrinsicHeight());
	}

	@Test
	public void pinchZoomsInAndBackToNormalSizeOnly() throws Exception {
		FullScreenViewActivity activity = start(base + "a.png");
		TouchImageViewZoom view = image(activity);
		// The base scale is read from the image matrix after layout, so it already includes the
		// fit applied by the scale type.
		float normal = scaleOf(view); 
		// The fingers spread from 90 to 150 px on each side of the centre, so the span grows by
		// 150/90, about 1.67, well above the 1.2 checked.
		pinch(activity, view.getWidth() / 2f, view.getHeight() / 2f, 90, 100, 115, 130, 150);
		assertTrue(scaleOf(view) > normal * 1.2f);
		// Closing from 150 to 88 scales by about 0.59, and 1.67 × 0.59 ≈ 0.98 falls below 1. zoom
		// clamps that to 1 and restores the normal scale type, so the original scale comes back
		// exactly.
		pinch(activity, view.getWidth() / 2f, view.getHeight() / 2f, 150, 135, 115, 100, 88);
		assertEquals(normal, scaleOf(view), 1e-4f);
	}

	private static float scaleOf(TouchImageViewZoom view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on a level with (x, y), each at the given offsets from it in turn. */
	private static void pinch(FullScreenViewActivity activity, float x, float y, float... offsets) {
		// The fingers sit symmetrically about (x, y) on one level, so the focus stays at (x, y)
		// and the span is always twice the current offset.
		float d = offsets[0];
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - d, y));
		// The second finger's down and up events carry pointer index 1 in the action bits, as
		// ScaleGestureDetector expects for a second pointer.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, y, x + d, y));
		for (float offset : offsets) {
			d = offset;
			activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - d, y, x + d, y));
		}
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, y, x + d, y));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - d, y));
		// Running the looper afterwards lets any work posted by the gesture finish before the
		// matrix is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static MotionEvent touch(int action, float... xy) {
		// The values come as x, y pairs, one pair per pointer. Pointer ids 0..count-1 match the
		// indices that pinch uses.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// SOURCE_TOUCHSCREEN marks these as finger touches, so ScaleGestureDetector treats them as
		// touch input.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void closeFinishesWithTheAdLoaded() throws Exception {
		FullScreenViewActivity activity = start(base + "a.png");
		// InterstitialAd.load calls onAdLoaded at once, so the ad already exists as soon as
		// onCreate has run.
		assertNotNull(AdManager2.getAd());
		click(activity, R.id.btnClose, false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveWritesTheImageUnderTheLastSegmentOfItsUrl() throws Exception {
		grantStorage();
		FullScreenViewActivity activity = start(base + "a.png");
		String appName = activity.getString(R.string.app_name);
		// The expected name, a.png, is the last segment of the image URL, inside a folder named
		// after the app.
		File file = new File(Environment.getExternalStorageDirectory(), appName + "/a.png");
		click(activity, R.id.btnSave, true);
		// The download runs off the main thread: the file is written only after the main looper
		// runs again.
		assertFalse("downloaded on the main thread", file.exists());
		waitUntil(file::exists);
		byte[] saved = Files.readAllBytes(file.toPath());
		// FF D8 is the JPEG start-of-image marker, so the PNG that was served has been saved as
		// JPEG.
		assertEquals((byte) 0xFF, saved[0]);
		assertEquals((byte) 0xD8, saved[1]);
		assertEquals("تم حِفظ الصورة في ملف " + appName, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersTheShownImageAsJpeg() throws Exception {
		grantStorage();
		FullScreenViewActivity activity = start(base + "a.png");
		click(activity, R.id.btnShare, true);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// A content scheme means the image is shared through a content URI, not a file path.
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void wallpaperIsTheShownImageAtScreenSize() throws Exception {
		FullScreenViewActivity activity = start(base + "a.png");
		click(activity, R.id.btnBackground, true);
		// The wallpaper shadow keeps the bitmap set for the system wallpaper, so it can be read
		// back here.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		DisplayMetrics screen = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
		// The wallpaper is scaled to the screen's pixel size, and its pixel stays red because the
		// source image is a single colour.
		assertEquals(screen.widthPixels, wallpaper.getWidth());
		assertEquals(screen.heightPixels, wallpaper.getHeight());
		assertEquals(Color.RED, wallpaper.getPixel(0, 0));
		assertEquals("تم وضعها كخلفية", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStorageAccessSaveAndShareAskThenSendToSettings() throws Exception {
		FullScreenViewActivity activity = start(base + "a.png");
		ShadowActivity shadow = shadowOf(activity);
		click(activity, R.id.btnSave, false);
		// Without storage access, the first save asks for both permissions with request code 100
		// and shows no dialog.
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
		assertEquals(100, shadow.getLastRequestedPermission().requestCode);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Once access has been asked for, both save and share show a dialog instead, and its
		// positive button opens this package's app details settings.
		for (int button : new int[]{R.id.btnSave, R.id.btnShare}) {
			click(activity, button, true);
			Intent settings = shadow.getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
			assertEquals("package:com.MiroRia", settings.getDataString());
		}
	}
}
