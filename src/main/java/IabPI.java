/*
 * Exposes in-app billing to a Cordova web layer through three actions: init builds the helper and
 * starts its asynchronous setup, while query_items and buy_item start asynchronous work that the
 * caller then polls. The listeners write their outcome into inventory_status, buying_item_status
 * and have_feature, and later execute calls read those fields back. init must run before the other
 * actions, because they use mHelper. Purchase results return through onActivityResult, which
 * passes them to the helper.
 */
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.moio.util.IabHelper;
import com.moio.util.IabResult;
import com.moio.util.Inventory;
import com.moio.util.Purchase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabPI extends CordovaPlugin{
    // Debug tag, for logging
    static final String TAG = "IabPI";

    // SKU of the subscription
    static final String MYAPPFEATURE = "ssvssmsub";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 235485;
    /**
     * Static, so it is shared by every plugin instance: 1 once the subscription is seen as owned
     * or bought, otherwise 0.
     */
    static int have_feature = 0;
    /**
     * Setup outcome: 1 on success, -1 when setup failed, -2 when the helper was gone by the time
     * setup finished.
     */
    static int iabok = 0;

    // The helper object
    IabHelper mHelper;
    CallbackContext callbackContext;
    
    public final String ACTION_INIT = "init";
    public final String ACTION_QUERY_ITEMS = "query_items";
    public final String ACTION_BUY_ITEM = "buy_item";
    
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";	

    /**
     * -1 means never queried, 0 means a query is pending, 1 means done and -2 means failed.
     */
    int inventory_status  =  -1;
    /**
     * -1 means idle or reset, 1 means a flow is running, 0 means failed or refused, 2 means
     * another SKU was bought and 3 means the subscription was bought.
     */
    int buying_item_status = -1;
    @Override
    public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
        // The setup listener in init answers through this field, so an execute call made before
        // setup finishes takes over the setup reply.
        this.callbackContext =callbackContext;
        boolean launched = false;
        if(action.equals(ACTION_INIT)){
            init();
            launched = true;
        }else if(action.equals(ACTION_QUERY_ITEMS)){
            try {
                int start =args.getInt(0);
                int istatus = this.inventory_status;
                JSONObject ret = new JSONObject();
                Log.w("start","->"+ start);
                // With start 1 and istatus -1, a query is launched and -1 is returned. A failed
                // status of -2 is also below 0, so start 1 re-queries after a failure, and start 2
                // always re-queries. Polling with start 0 returns 1 plus the flag when the query
                // is done, -1 while it is pending and 0 when no query has run or the last one
                // failed.
                if((start == 1 &&  istatus < 0) || start == 2 )
                {
                    this.query_items();
                    ret.put("result", -1);
                }
                else if(istatus == 1)
                {
                    ret.put("result", 1);
                    ret.put("subscription", have_feature);
                }
                else if(istatus == 0)
                    ret.put("result", -1);
                else if(istatus < 0)              
                    ret.put("result", 0);
                
                // This reply is sent at once, so the query's own result reaches the caller only
                // through a later poll.
                callbackContext.success(ret);
                launched = true;
            }catch (JSONException e) {
                callbackContext.error(1);
                launched = false;
            }
        } else if(action.equals(ACTION_BUY_ITEM)){
            try{
                String item = args.getString(0);
                int start = args.getInt(1);
                JSONObject ret = new JSONObject();
                int value ;
                // Start 1 launches the flow and answers 1 at once; any other value polls the
                // stored status instead.
                if(start == 1){
                    this.buy_item(item);
                    value = 1;
                } else value = this.get_buying_status();
                ret.put("result", value);
                callbackContext.success(ret);
                launched =true;
            } catch(JSONException e){
                callbackContext.error(1);
                launched = false;
            }
        }
        return launched;
    }

private void init() {

    // Create the helper, passing it our context and the public key to verify signatures with
    mHelper = new IabHelper(this.cordova.getActivity().getApplicationContext(), base64EncodedPublicKey);

    // enable debug logging (for a production application, you should set this to false).
    mHelper.enableDebugLogging(false);

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    Log.d(TAG, "Starting IAB setup.");
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
        	JSONObject ret;
        	try {

        		if (!result.isSuccess()) {
        			iabok = -1;
        			ret = new JSONObject();
        			ret.put("result", 0);
        			ret.put("err", 1);
        			callbackContext.error(ret);    		
        		} else if (mHelper == null) {
        			iabok = -2;
        			ret = new JSONObject();
        			ret.put("result", 0);
        			ret.put("err", 2);
        			callbackContext.error(ret);    		
        		} else {
        			iabok = 1;
        			ret = new JSONObject();
        			ret.put("result", 1);
        			callbackContext.success(ret);
        		}
        	} catch (JSONException e) {
        		
        	}
        }
    });

}    
    
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        // not handled, so handle it ourselves (here's where you'd
        // perform any handling of activity results not related to in-app
        // billing...
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/** Accepts every purchase; the developer payload is not checked. */
boolean verifyDeveloperPayload(Purchase p) {
    p.getDeveloperPayload();
    return true;
}

@Override
public void onDestroy() {
    super.onDestroy();

    // very important:
    if (mHelper != null) {
        // Nulling after dispose makes listeners that fire later see null and record a failure.
        mHelper.dispose();
        mHelper = null;
    }
}





void alert(final String message) {
    // Dialogs need an activity context and the UI thread
    cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
            AlertDialog.Builder bld = new AlertDialog.Builder(cordova.getActivity());
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            Log.d(TAG, "Showing alert dialog: " + message);
            bld.create().show();
        }
    });
}


// Listener that's called when we finish querying the items and subscriptions we own
IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (mHelper == null){
        	inventory_status = -2;
        	return;
        }
        // Is it a failure?
        if (result.isFailure()) {
        	inventory_status = -2;
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        /*
         * Check for items we own. Notice that for each purchase, we check
         * the developer payload to see if it's correct! See
         * verifyDeveloperPayload().
         */

       
        // Check whether we own the subscription
        Purchase subsPurchase = inventory.getPurchase(MYAPPFEATURE);
        // A missing purchase resets the flag to 0, so a subscription that is no longer owned
        // clears an earlier 1.
        if (subsPurchase != null && verifyDeveloperPayload(subsPurchase)) {
            have_feature = 1;
        }
        else
            have_feature = 0;

    	// This is set after have_feature, so a poll that sees 1 reads the updated flag.
    	inventory_status = 1;
    }
};


//LISTENER PER GLI ACQUISTI

IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
  public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (mHelper == null){
        	buying_item_status = 0;
        	return;
        }

        if (result.isFailure()) {
        	buying_item_status = 0;
            return;
        }
        if (!verifyDeveloperPayload(purchase)) {
        	buying_item_status = 0;
            return;
        }

        // Any other SKU counts as status 2 and leaves have_feature unchanged.
        if (purchase.getSku().equals(MYAPPFEATURE)){
        	have_feature = 1;
        	buying_item_status = 3; //ACQUISTATO
        }
        else buying_item_status = 2; //SENCONOSCIUTO
    }
};    

    
/**
 * Final states are returned once and then reset to -1, for example 3 on one poll and -1 on the
 * next, while 1 persists as long as the flow runs.
 */
int get_buying_status() {
	int ret = buying_item_status;
	if(buying_item_status != 1)
		buying_item_status = -1; //RESET PER I NUOVI ACQUISTI
	return ret;		
}
    
int query_items ( ) {
    int ret = 0;
        
    // With no helper (before init or after destroy), the method returns 0 and leaves
    // inventory_status unchanged. execute ignores this return value and answers -1 either way.
    if(mHelper != null) {
    	inventory_status = 0;
    	mHelper.queryInventoryAsync(mGotInventoryListener);
    	ret = 1;

    } else ret = 0;    
    return ret;
    
} // fine query_items

int buy_item ( String item_name ) {
	int ret = 0;
    // Only MYAPPFEATURE ever starts a flow: a device without subscription support gets a dialog
    // and status 0, and any other item name gets status 0 in the else branch.
    if(item_name.equals(MYAPPFEATURE) &&
            !mHelper.subscriptionsSupported()) {
        alert("Subscriptions not supported on your device yet. Sorry!");
        buying_item_status = 0;
        
    }
    else {
        String payload = "pippo";
        if(item_name.equals(MYAPPFEATURE)){
        	  // This makes Cordova send the activity result to this plugin's onActivityResult,
        	  // which hands it to the helper; it must be set before the flow is launched.
        	  cordova.setActivityResultCallback(this);
              buying_item_status = 1; //SE STO ACQUISTANDO
              mHelper.launchPurchaseFlow(this.cordova.getActivity(), item_name, "subs", RC_REQUEST ,
                      mPurchaseFinishedListener, payload);

        } else buying_item_status = 0;
    
        // This returns 1 whenever the subscription support check passes, even when no flow was
        // started.
        ret = 1;
    }
	return ret;
	} // fine buy_item
	
} // fine del plugin
