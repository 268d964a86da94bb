// Stand-in for the adavlis commons utility library's AppUtils (no registry serves it; the code
// holds no copy): the dialog and toast helpers this app calls.
package br.com.adavlissoftware.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class AppUtils {

	private AppUtils() {}

	/**
	 * Mostra um diálogo com título, mensagem e um botão que o fecha.
	 */
	public static void showSimpleDialog(Context context, String title, String message, String button) {
		showSimpleDialog(context, title, message, button, null);
	}

	/**
	 * Mostra um diálogo com título, mensagem e um botão; o listener (se houver) é chamado ao tocar no botão,
	 * e o diálogo fecha em seguida.
	 */
	public static void showSimpleDialog(Context context, String title, String message, String button,
			DialogInterface.OnClickListener listener) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, listener)
				.show();
	}

	/**
	 * Mostra um toast de longa duração.
	 */
	public static void showToastLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
