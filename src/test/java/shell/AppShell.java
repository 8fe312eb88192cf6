package shell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import standins.MediaStoreProvider;

/**
 * The start: runs the app under Robolectric and sends each line of the calls file
 * (service, action, JSON array of arguments) through the app's PluginManager, as Cordova's bridge does.
 * mvn test -Dtest=AppShell -Dcalls=FILE [-Dpictures=FOLDER for the media store stand-in]
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	/**
	 * Numbers the calls so each gets its own callback id, such as IabPI1, which is the key its
	 * result is stored under.
	 */
	int callbackId;

	public static AppShell start() {
		return start(null);
	}

	/** Starts the app; with a pictures folder, the media store stand-in holds the pictures below it. */
	public static AppShell start(String pictures) {
		// as on Android, decoding a missing or broken picture gives null, not a made-up bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		if (pictures != null) {
			Robolectric.setupContentProvider(MediaStoreProvider.class, "media").load(new File(pictures));
		}
		AppShell shell = new AppShell();
		// setup() takes the activity through create, start and resume, so the plugins are loaded
		// before the first call.
		shell.controller = Robolectric.buildActivity(MainActivity.class).setup();
		shell.activity = shell.controller.get();
		// lay the web view out at the screen's size: without a renderer, layout() leaves it at 0 x 0
		DisplayMetrics screen = shell.activity.getResources().getDisplayMetrics();
		shell.webView().setRight(screen.widthPixels);
		shell.webView().setBottom(screen.heightPixels);
		return shell;
	}

	/** Sends one call, as a page's cordova.exec(ok, fail, service, action, args) does; answers its result or null. */
	public PluginResult call(String service, String action, String args) throws InterruptedException {
		String id = service + (++callbackId);
		// Plugin work run on Cordova's thread pool shows up as active tasks; counting them first
		// lets the loop wait only for work added by this call.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) plugin(CoreAndroid.PLUGIN_NAME).cordova.getThreadPool();
		int busy = pool.getActiveCount();
		activity.webView.getPluginManager().exec(service, action, id, args);
		long start = System.currentTimeMillis();
		// Runs the queued main-thread work and stops as soon as the result arrives. Otherwise it
		// keeps going while extra pool tasks run, and always for at least 300 ms, so a call that
		// answers nothing gives null after that time.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.results.containsKey(id)) break;
			Thread.sleep(10);
		} while (pool.getActiveCount() > busy || System.currentTimeMillis() - start < 300);
		return activity.results.get(id);
	}

	public CordovaPlugin plugin(String service) {
		return activity.webView.getPluginManager().getPlugin(service);
	}

	public WebView webView() {
		return (WebView) activity.webView.getView();
	}

	@Test
	public void run() throws Exception {
		AppShell shell = start(System.getProperty("pictures"));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// The split makes at most three parts, so JSON arguments containing spaces stay whole.
			// Lines with fewer than two words, or starting with #, are skipped, and missing
			// arguments become "[]".
			String[] call = line.trim().split("\\s+", 3);
			if (call.length < 2 || call[0].startsWith("#")) continue;
			shell.call(call[0], call[1], call.length > 2 ? call[2] : "[]");
		}
	}
}
