/*
 * Small stateless Activity helpers for the soft keyboard, the status bar height and delayed
 * main-thread work.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

@SuppressWarnings("deprecation")
public class UiUtils {


	public static void hideKeyboard(Activity activity){

		InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

		// Uses the root view's window token, so it works whichever view holds focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }
    
    public static void showKeyboard(Activity activity){
		// Changes the window's soft input mode instead of requesting the keyboard directly.
		activity.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public static int getStatusBarHeight(Activity activity){

		// getIdentifier returns 0 when the platform has no such dimen, and the method then returns
		// 0 pixels.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ?
				activity.getResources().getDimensionPixelSize(resourceId)
				: 0;
	}

	public static void runOnUiThreadWithDelay(Context context, Runnable runnable, int time){
		// time is the delay in milliseconds; the runnable runs on the context's main looper.
		new Handler(context.getMainLooper()).postDelayed(runnable, time);
	}

}
