/*
 * Checks the InitSetup plugin's Do and Cancel actions on a started app. Do is expected to keep the
 * screen on, turn the vertical scroll bar on and the horizontal one off, set inside-overlay scroll
 * bars, and install a long-click listener that consumes the click. Cancel is expected to clear the
 * keep-screen-on flag again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shell.AppShell;

@RunWith(RobolectricTestRunner.class)
public class InitSetupTest {

	boolean keepsScreenOn(AppShell shell) {
		return (shell.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void doSetsUpTheScreenAndCancelLetsItSleep() throws Exception {
		AppShell shell = AppShell.start();
		WebView view = shell.webView();
		// The scroll bars start set the other way, so the checks after Do prove that Do changed
		// them.
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(true);
		assertEquals(PluginResult.Status.OK.ordinal(), shell.call("InitSetup", "Do", "[]").getStatus());
		assertTrue(keepsScreenOn(shell));
		assertTrue(view.isVerticalScrollBarEnabled());
		assertFalse(view.isHorizontalScrollBarEnabled());
		assertEquals(View.SCROLLBARS_INSIDE_OVERLAY, view.getScrollBarStyle());
		assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));

		assertEquals(PluginResult.Status.OK.ordinal(), shell.call("InitSetup", "Cancel", "[]").getStatus());
		assertFalse(keepsScreenOn(shell));
	}

	@Test
	public void unknownActionAnswersAnError() throws Exception {
		PluginResult r = AppShell.start().call("InitSetup", "Bogus", "[]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		// The error message is a JSON string, so the expected text keeps its quotes.
		assertEquals("\"unknown actionBogus\"", r.getMessage());
	}
}
