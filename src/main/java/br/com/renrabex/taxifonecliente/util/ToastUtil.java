/*
 * Shows toasts. The showWithMainThread variants post the toast to the main looper so any thread
 * can call them, while showDarkToastShort inflates a custom dark layout and shows it on the
 * caller's thread.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;

public class ToastUtil {

    public static void showWithMainThread(String message, Context context){
        // Posting to the main looper lets background threads call this; the toast appears once the
        // main thread reaches the posted task.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showWithMainThread(String message, int lentgh, Context context){
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, lentgh).show());
    }

    public static void showLongWithMainThread(String message){
        // Uses the application context, so no activity reference is needed.
        showWithMainThread(message, Toast.LENGTH_LONG, TaxifoneClientApplication.getContext());
    }

    public static void showDarkToastShort(Context context, String message){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the toast, not a view group, hosts the view.
        View view = inflater.inflate(R.layout.toast_dark, null);
        TextView messageTextView = view.findViewById(R.id.messageTextView);
        messageTextView.setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
