import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import shell.AppShell;

@RunWith(RobolectricTestRunner.class)
public class IabPITest {
	/**
	 * The purchase data the store would hand back; its productId is the sku these tests buy.
	 * purchase() always signs exactly this text, so sending any other data with that signature
	 * makes verification fail.
	 */
	static final String PURCHASE = "{\"productId\":\"ssvssmsub\",\"developerPayload\":\"pippo\",\"purchaseToken\":\"t1\"}";

	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly started app and no
	 * billing state carries over.
	 */
	AppShell shell = AppShell.start();

	String call(String action, String args) throws Exception {
		return shell.call("IabPI", action, args).getMessage();
	}

	/** The store's purchase screen answers: delivers its result to the activity, as the host does. */
	void deliver(int resultCode, Intent data) {
		// Takes the next screen started for a result; if the plugin started none, screen is null
		// and the asserts below throw NullPointerException.
		ShadowActivity.IntentForResult screen = shadowOf(shell.activity).getNextStartedActivityForResult();
		assertEquals(IabPI.RC_REQUEST, screen.requestCode);
		assertEquals(IabPI.MYAPPFEATURE, screen.intent.getStringExtra("sku"));
		shadowOf(shell.activity).receiveResult(screen.intent, resultCode, data);
	}

	static Intent purchase(String data, KeyPair signer) throws Exception {
		// Signs PURCHASE, never the data argument, so passing changed data gives a pair whose
		// signature does not match, as anUnverifiedPurchaseFails relies on.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(signer.getPrivate());
		sig.update(PURCHASE.getBytes());
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(sig.sign()));
	}

	static KeyPair keyPair() throws Exception {
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	IabPI useKey(KeyPair keys) {
		IabPI plugin = (IabPI) shell.plugin("IabPI");
		plugin.base64EncodedPublicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		return plugin;
	}

	@Test
	public void initAndQueryFindNoSubscription() throws Exception {
		assertEquals("{\"result\":1}", call("init", "[]"));
		// query_items with 1 or 2 answers -1 throughout these tests; only 0 carries the
		// subscription field, which is 1 once a verified purchase is owned.
		assertEquals("{\"result\":-1}", call("query_items", "[1]"));
		assertEquals("{\"result\":1,\"subscription\":0}", call("query_items", "[0]"));
	}

	@Test
	public void buyOpensThePurchaseScreenUntilItIsCancelled() throws Exception {
		call("init", "[]");
		// Opens the purchase screen; the 0 call that follows answers 1 because the screen is still
		// open, and 0 only after the cancel is delivered.
		assertEquals("{\"result\":1}", call("buy_item", "[\"ssvssmsub\",1]"));
		assertEquals("{\"result\":1}", call("buy_item", "[\"ssvssmsub\",0]"));
		deliver(Activity.RESULT_CANCELED, null);
		assertEquals("{\"result\":0}", call("buy_item", "[\"ssvssmsub\",0]"));
	}

	@Test
	public void buyingAnotherItemFails() throws Exception {
		call("init", "[]");
		assertEquals("{\"result\":1}", call("buy_item", "[\"other\",1]"));
		// No screen is started for a sku other than the one deliver() expects as MYAPPFEATURE, and
		// the purchase then stands at 0.
		assertNull(shadowOf(shell.activity).getNextStartedActivityForResult());
		assertEquals("{\"result\":0}", call("buy_item", "[\"other\",0]"));
	}

	@Test
	public void aMissingArgumentAnswersError1() throws Exception {
		// A short argument array makes the plugin answer ERROR with message 1; buy_item without
		// its second argument answers the same.
		PluginResult r = shell.call("IabPI", "query_items", "[]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		assertEquals("1", r.getMessage());
		assertEquals("1", call("buy_item", "[\"ssvssmsub\"]"));
	}

	@Test
	public void destroyingTheActivityDisposesTheHelper() throws Exception {
		call("init", "[]");
		IabPI plugin = (IabPI) shell.plugin("IabPI");
		assertNotNull(plugin.mHelper);
		// Driving the activity through pause, stop and destroy lets its plugins see onDestroy,
		// after which the helper field is expected to be null.
		shell.controller.pause().stop().destroy();
		assertNull(plugin.mHelper);
	}

	@Test
	public void aVerifiedPurchaseIsOwned() throws Exception {
		KeyPair keys = keyPair();
		useKey(keys);
		call("init", "[]");
		call("buy_item", "[\"ssvssmsub\",1]");
		deliver(Activity.RESULT_OK, purchase(PURCHASE, keys));
		// Only after a purchase that passes the signature check does buy_item 0 answer 3 and
		// query_items 0 report the subscription.
		assertEquals("{\"result\":3}", call("buy_item", "[\"ssvssmsub\",0]"));
		assertEquals("{\"result\":-1}", call("query_items", "[2]"));
		assertEquals("{\"result\":1,\"subscription\":1}", call("query_items", "[0]"));
	}

	@Test
	public void anUnverifiedPurchaseFails() throws Exception {
		KeyPair keys = keyPair();
		// the shipped placeholder key verifies nothing
		call("init", "[]");
		call("buy_item", "[\"ssvssmsub\",1]");
		deliver(Activity.RESULT_OK, purchase(PURCHASE, keys));
		assertEquals("{\"result\":0}", call("buy_item", "[\"ssvssmsub\",0]"));
		// a signature of other data
		useKey(keys);
		call("init", "[]");
		call("buy_item", "[\"ssvssmsub\",1]");
		// The key now matches, but the t2 text differs from the signed t1 text, so verification
		// fails and no subscription is recorded.
		deliver(Activity.RESULT_OK, purchase(PURCHASE.replace("t1", "t2"), keys));
		assertEquals("{\"result\":0}", call("buy_item", "[\"ssvssmsub\",0]"));
		assertEquals("{\"result\":-1}", call("query_items", "[2]"));
		assertEquals("{\"result\":1,\"subscription\":0}", call("query_items", "[0]"));
	}
}
