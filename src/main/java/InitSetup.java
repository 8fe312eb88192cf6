/*
 * Adjusts the activity window and WebView for the app on request. "Do" keeps the screen on, sets
 * the scroll bars and consumes long presses; "Cancel" only clears the keep-screen-on flag. Both
 * changes run on the UI thread, and any other action gets an error.
 */
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InitSetup extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
	    
	    boolean launched = true;
 
	    Log.w("InitSetup", "start !");
	    
	    // Action names are compared ignoring case, so "do" and "DO" also match.
	    if (action.equalsIgnoreCase("Do")) {
	    		Runnable do_fct=new Runnable() {@Override public void run() {
	    							Log.w("InitSetup","Do start");
	    							cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    							WebView view=(WebView) webView.getView();
	    							view.setVerticalScrollBarEnabled(true);
	    							view.setHorizontalScrollBarEnabled(false);
	    							// Returning true marks long presses as handled, so the WebView
	    							// gets no default long-press behaviour.
	    							view.setOnLongClickListener(new View.OnLongClickListener(){
			    							    public boolean onLongClick(View v) {return true;}
	    							});
	    							view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	    							Log.w("InitSetup","Do end");
	    							callbackContext.success();
		    }};
	    		cordova.getActivity().runOnUiThread(do_fct);
	    }else if (action.equalsIgnoreCase("Cancel")) {
	    		Runnable cancel_fct=new Runnable(){@Override public void run(){
							cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							callbackContext.success();
	    		}};
	    		cordova.getActivity().runOnUiThread(cancel_fct);
	    }else{
		    	// The error is sent immediately, and returning false also marks the action unknown
		    	// to Cordova.
		    	callbackContext.error("unknown action"+action);
	    		launched = false;
	    }
	    
	    return launched;
    }
}
