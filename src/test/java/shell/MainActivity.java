/*
 * Hosts the plugins as a Cordova activity and keeps every plugin result by callback id, for
 * AppShell to wait on. Its plugin list is config.xml plus the feature entries of plugin.xml, read
 * from the working directory. Its web view prints and stores each result sent to the page, then
 * passes it on as usual.
 */
package shell;

import android.os.Bundle;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.xmlpull.v1.XmlPullParser;

/** The app around the plugins, as Cordova's app template has it. */
public class MainActivity extends CordovaActivity {
	/** The plugin results that reached the web view, by callback id. */
	final Map<String, PluginResult> results = new ConcurrentHashMap<String, PluginResult>();
	/**
	 * Kept here because AppShell reaches the plugin manager and the view through it.
	 */
	CordovaWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}

	/** config.xml, with the features that `cordova plugin add` copies from plugin.xml. */
	@Override
	protected void loadConfig() {
		super.loadConfig();
		ConfigXmlParser parser = new ConfigXmlParser();
		// The relative path resolves against the working directory; if the file is missing or
		// unreadable, startup fails with IllegalStateException.
		try (Reader in = new FileReader("plugin.xml")) {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in);
			parser.parse(xml);
		} catch (Exception e) {
			throw new IllegalStateException("plugin.xml", e);
		}
		pluginEntries.addAll(parser.getPluginEntries());
	}

	@Override
	protected CordovaWebView makeWebView() {
		webView = new CordovaWebViewImpl(makeWebViewEngine()) {
			@Override
			public void sendPluginResult(PluginResult cr, String callbackId) {
				System.out.println(callbackId + " " + PluginResult.Status.values()[cr.getStatus()] + " " + cr.getMessage());
				// putIfAbsent keeps the first result for each id, so a later result sent to the
				// same callback does not change what call() returns.
				results.putIfAbsent(callbackId, cr);
				super.sendPluginResult(cr, callbackId);
			}
		};
		return webView;
	}
}
