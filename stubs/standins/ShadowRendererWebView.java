// Stand-in for the web view's page renderer, which cannot be had here: a Robolectric shadow of WebView whose
// capturePicture() records the web view as it draws, at its current size. As on a device, a call off the main
// thread throws.
package standins;

import android.graphics.Picture;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
	@RealObject WebView realWebView;

	@Implementation
	protected Picture capturePicture() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("web view called on thread " + Thread.currentThread().getName());
		}
		Picture picture = new Picture();
		// Records only the view's current size; a device's capturePicture covers the whole page.
		realWebView.draw(picture.beginRecording(realWebView.getWidth(), realWebView.getHeight()));
		picture.endRecording();
		return picture;
	}
}
