package com.db.android.api.type;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.db.android.api.AdCache;
import com.db.android.api.AdSystem;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.url.ServerUrls;
import com.db.android.api.utils.Utils;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import stubs.AdServer;

/** Each job of the three slots, driven as a host Activity drives them, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class SlotsTest {

	static AdServer server;
	Activity activity;
	RelativeLayout parent;
	final List<String> heard = new ArrayList<>();
	final BaseAd.OnAdListener listener = new BaseAd.OnAdListener() {
		public void onAdOpened(boolean success) { heard.add("opened:" + success); }
		public void onAdCloseed() { heard.add("closed"); }
		public void onAdCloseed(String url, int seconds) { heard.add("closed:" + url + ":" + seconds); }
		public void onAdClick() { heard.add("click"); }
		public void onAdVideoStart() { heard.add("videoStart"); }
		public void onAdVideoEnd() { heard.add("videoEnd"); }
		public void onAdScreenEnd(String url, int seconds) { heard.add("screenEnd:" + url + ":" + seconds); }
		public void onAdKeyDownExit() { heard.add("keyExit"); }
		public void onAdViewTouchCancel() { heard.add("touchCancel"); }
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServer(0);
		System.setProperty("dbad.server", "http://localhost:" + server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		AdSystem.isInit = false;
		server.got.clear();
		activity = Robolectric.setupActivity(Activity.class);
		parent = new RelativeLayout(activity);
		activity.setContentView(parent);
	}

	<T extends BaseAd> T open(T ad) {
		ad.setListener(listener);
		ad.open();
		return ad;
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the clock on until the picture ad's view shows its next picture. */
	static void nextPicture(BaseAd ad, int seconds) throws InterruptedException {
		ImageView picture = ((PictureAdView) ad.mAdView).imageView;
		Drawable shown = picture.getDrawable();
		idle(seconds);
		until(() -> picture.getDrawable() != shown);
	}

	/** Whether the stand-in got a request to path with these parameters ("*": any value). */
	static boolean got(String path, String... keyValues) {
		for (Map<String, String> p : server.got) {
			boolean all = path.equals(p.get("path"));
			for (int i = 0; i < keyValues.length; i += 2) {
				String value = p.get(keyValues[i]);
				all &= keyValues[i + 1].equals("*") ? value != null : keyValues[i + 1].equals(value);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	static String media(String name) {
		return "http://localhost:" + server.port() + "/media/" + name;
	}

	List<String> ids(int position) {
		List<String> ids = new ArrayList<>();
		for (Object e : AdCache.getInstance(activity).findAll(position)) {
			ids.add(((InfoEntity) e).getAdId());
		}
		return ids;
	}

	/** A host's first launch: the splash verifies the app, then each slot refreshes its cache. */
	void fill() throws InterruptedException {
		new SplashAd(activity).open();
		until(() -> ids(1).size() == 3);
		new PopupAd(activity, parent).open();
		new ScreenAd(activity).open();
		until(() -> ids(5).size() == 1 && ids(2).size() == 2);
	}

	/** Leaves only the given splash ad in the cache. */
	void onlySplash(String adId) throws InterruptedException {
		until(() -> ids(1).size() == 3);
		for (String id : ids(1)) {
			if (!id.equals(adId)) {
				AdCache.getInstance(activity).delete(id);
			}
		}
	}

	/** Leaves only this ad at its position in the cache, with one field of its JSON changed. */
	void only(InfoEntity ad, String key, Object value) throws Exception {
		for (String id : ids(ad.getAdPosition())) {
			AdCache.getInstance(activity).delete(id);
		}
		AdCache.getInstance(activity).save(InfoEntity.fromJson(new JSONObject(ad.getJson()).put(key, value)));
	}

	@Test
	public void verifyAcceptsListedAppAndRefusesOthers() throws Exception {
		open(new PopupAd(activity, parent));
		open(new ScreenAd(activity));
		assertEquals(Arrays.asList("opened:false", "opened:false"), heard);

		server.apps.remove(activity.getPackageName());
		open(new SplashAd(activity));
		until(() -> heard.size() == 3);
		server.apps.add(activity.getPackageName());
		assertEquals("opened:false", heard.get(2));
		assertFalse(AdSystem.isInit);

		open(new SplashAd(activity));
		until(() -> AdSystem.isInit);
		assertTrue(got("/verify", "packagename", activity.getPackageName()));
	}

	@Test
	public void refreshStoresEachSlotsAds() throws Exception {
		fill();
		assertEquals(Arrays.asList("splash-picture", "splash-video", "splash-gif"), ids(1));
		assertEquals(Arrays.asList("popup-picture"), ids(5));
		assertEquals(Arrays.asList("screen-first", "screen-second"), ids(2));
	}

	@Test
	public void cacheGivesTheLeastShownAdOfAPosition() throws Exception {
		fill();
		// each save moves the ad to the end of the stored order: picture 2, video 1, GIF 3 shows
		int[] shows = {2, 1, 3};
		for (int i = 0; i < shows.length; i++) {
			InfoEntity ad = (InfoEntity) AdCache.getInstance(activity).findAll(1).get(0);
			ad.setShowTimes(shows[i]);
			AdCache.getInstance(activity).save(ad);
		}
		assertEquals("splash-video", AdCache.getInstance(activity).findLeastShown(1).getAdId());
		assertNull(AdCache.getInstance(activity).findLeastShown(3));
	}

	@Test
	public void splashPictureAdShowsItsPicturesThenCloses() throws Exception {
		fill();
		InfoEntity picture = AdCache.getInstance(activity).find("splash-picture");
		SplashAd splash = open(new SplashAd(activity));
		until(() -> heard.contains("opened:true"));
		nextPicture(splash, 2);
		assertFalse(heard.contains("closed"));
		idle(3);
		assertEquals(Arrays.asList("opened:true", "closed", "closed:" + media("a.png") + ":4"), heard);
		assertNull(splash.mAdView);
		until(() -> got("/report", "adid", "splash-picture", "showtimes", "1", "clicktimes", "0",
				"dbadvalidate", "*") && got("/ping", "adid", "splash-picture", "ev", "show"));

		// a picture that can't be had: the first fails the open, a later one closes the ad, here
		// in the same splash opened again
		heard.clear();
		only(picture, "admediaurls", new JSONArray().put(media("none.png")));
		open(new SplashAd(activity));
		until(() -> heard.contains("opened:false"));
		only(picture, "admediaurls", new JSONArray().put(media("a.png")).put(media("none.png")));
		splash.open();
		until(() -> heard.contains("opened:true"));
		idle(2);
		until(() -> heard.contains("closed"));
		assertEquals(Arrays.asList("opened:false", "opened:true", "closed"), heard);
	}

	void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	@Test
	public void splashVideoAdPlaysWithNetworkOnly() throws Exception {
		fill();
		onlySplash("splash-video");
		network(true);
		SplashAd splash = open(new SplashAd(activity));
		VideoView video = ((VideoAdView) splash.mAdView).videoView;
		assertEquals(media("video.mp4"), shadowOf(video).getVideoPath());
		idle(4);
		assertEquals(Arrays.asList("closed", "closed:" + media("video.mp4") + ":3"), heard);

		onlySplash("splash-video");
		network(false);
		open(new SplashAd(activity));
		assertEquals("opened:false", heard.get(2));
	}

	@Test
	public void gifAdOpensOnlyWhenItsFileMatchesItsMd5() throws Exception {
		fill();
		File gif = new File(Utils.cachePath(AdCache.getInstance(activity).find("splash-gif").getAdMediaUrls()));
		until(gif::exists);
		onlySplash("splash-gif");
		open(new SplashAd(activity));
		assertEquals(Arrays.asList("opened:true"), heard);

		onlySplash("splash-gif");
		Files.write(gif.toPath(), new byte[]{1, 2, 3});
		open(new SplashAd(activity));
		gif.delete();
		assertEquals("opened:false", heard.get(1));
		assertNull(AdCache.getInstance(activity).find("splash-gif"));
	}

	@Test
	public void clickCountsOnlyWhenAnActivityResolvesItsParams() throws Exception {
		fill();
		PopupAd popup = open(new PopupAd(activity, parent));
		until(() -> heard.contains("opened:true"));
		KeyEvent ok = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(popup.mAdView.dispatchKeyEvent(ok));
		SplashAd splash = open(new SplashAd(activity));
		until(() -> heard.size() == 2);
		splash.mAdView.performClick();
		assertEquals(Arrays.asList("opened:true", "opened:true"), heard);

		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "com.example.advertiser";
		target.activityInfo.name = "com.example.advertiser.Landing";
		Intent click = Intent.parseUri(AdCache.getInstance(activity).find("popup-picture").getClickparams(), 0);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(click, target);
		splash.mAdView.performClick();
		popup.mAdView.requestFocus();
		assertTrue(popup.mAdView.dispatchKeyEvent(ok));
		assertEquals(click.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(click.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
		until(() -> got("/report", "adid", "popup-picture", "clicktimes", "1")
				&& got("/report", "adid", "splash-picture", "clicktimes", "1")
				&& got("/ping", "adid", "popup-picture", "ev", "click")
				&& got("/ping", "adid", "splash-picture", "ev", "click"));
		assertEquals(2, heard.stream().filter("click"::equals).count());
	}

	@Test
	public void popupPictureAdSitsBottomRightAndCloses() throws Exception {
		fill();
		PopupAd popup = open(new PopupAd(activity, parent));
		until(() -> heard.contains("opened:true"));
		assertEquals(parent, popup.mAdView.getParent());
		int[] rules = ((RelativeLayout.LayoutParams) popup.mAdView.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		idle(4);
		assertEquals(Arrays.asList("opened:true", "closed", "closed:" + media("b.png") + ":3"), heard);
		assertNull(popup.mAdView);
		until(() -> got("/report", "adid", "popup-picture", "showtimes", "1"));

		// a picture ad with no picture fails to open and leaves nothing behind
		heard.clear();
		only(AdCache.getInstance(activity).find("popup-picture"), "admediaurls", new JSONArray());
		open(new PopupAd(activity, parent));
		idle(1);
		assertEquals(Arrays.asList("opened:false"), heard);
		assertEquals(0, parent.getChildCount());
	}

	@Test
	public void screenShowsItsAdsInTurnAndExitsOnTouch() throws Exception {
		fill();
		ScreenAd screen = open(new ScreenAd(activity));
		until(() -> heard.contains("opened:true"));
		nextPicture(screen, 3);
		idle(3);
		assertEquals(Arrays.asList("opened:true", "closed", "closed:" + media("a.png") + ":2",
				"screenEnd:" + media("b.png") + ":2"), heard);
		until(() -> got("/report", "adid", "screen-second", "showtimes", "1"));

		heard.clear();
		screen.open();
		until(() -> heard.contains("opened:true"));
		screen.mAdView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle(1);
		assertEquals(Arrays.asList("opened:true", "touchCancel", "keyExit"), heard);

		// a first picture that fails to load fails the open and takes the view away
		heard.clear();
		only(AdCache.getInstance(activity).find("screen-first"), "admediaurls", new JSONArray().put(media("none.png")));
		screen = open(new ScreenAd(activity));
		until(() -> heard.contains("opened:false"));
		assertNull(screen.mAdView);
	}

	@Test
	public void reportAnsweredZeroDeletesTheAd() throws Exception {
		fill();
		// an answer with no list leaves the ads cached
		AtomicInteger answered = new AtomicInteger();
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		empty.createContext("/", x -> {
			x.sendResponseHeaders(HttpURLConnection.HTTP_OK, 2);
			x.getResponseBody().write("[]".getBytes());
			x.close();
			answered.incrementAndGet();
		});
		empty.start();
		String report = ServerUrls.report;
		ServerUrls.report = "http://localhost:" + empty.getAddress().getPort() + "/report";
		try {
			open(new SplashAd(activity));
			until(() -> heard.size() == 1);
			idle(5);
			open(new PopupAd(activity, parent));
			until(() -> heard.size() == 4);
			idle(4);
			until(() -> answered.get() == 2);
			Thread.sleep(500);
			idle(0);
		} finally {
			ServerUrls.report = report;
			empty.stop(0);
		}
		assertTrue(AdCache.getInstance(activity).find("splash-picture") != null && AdCache.getInstance(activity).find("popup-picture") != null);

		heard.clear();
		onlySplash("splash-picture");
		server.times.put("splash-picture", 1);
		server.times.put("popup-picture", 1);
		open(new SplashAd(activity));
		open(new PopupAd(activity, parent));
		until(() -> heard.size() == 2);
		idle(5);
		until(() -> AdCache.getInstance(activity).find("splash-picture") == null && AdCache.getInstance(activity).find("popup-picture") == null);
		server.times.put("splash-picture", 3);
		server.times.put("popup-picture", 3);
	}
}
