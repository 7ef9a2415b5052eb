/*
 * Shows alert dialogs and toasts. showDismissAble shows a message with a checkbox unless the user
 * has opted out before. It stores that choice in the default shared preferences under a key built
 * from the caller's id and reports the result through CustomWarningHandler. showToast and
 * showError post their work to the activity's UI thread, so they can be called from background
 * threads.
 */
package com.sellevik.android.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DialogHelper 
{
	//
	// Handler que deverá ser chamado quando o usuario der "ok", "Cancelar" 
	// ou "Ja sei"
	public interface CustomWarningHandler
	{
		public void onDismiss();
		public void onRemember();
		public void onCancel();
	};
	
	//
	// Caso a restrição ainda não tenha sido dismissed
	// mostra um dialogo com um checkbox na parte inferior
	public static AlertDialog showDismissAble(
			Context ctx,
			final String id, 
			final String title, 
			final String body, 
			final CustomWarningHandler customClick) 
	{
		// Stays null when the warning was already dismissed, so in that case callers get null back
		// instead of a dialog.
		AlertDialog dialog = null;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final String pref = "dismissAble." + id;
		final boolean isDismissed = prefs.getBoolean(pref, false);
		if (isDismissed == false)
		{
			final LinearLayout layout = new LinearLayout(ctx);
        	layout.setOrientation(LinearLayout.VERTICAL);
        	int padding = ImageHelper.dipToPixel(ctx, 10);
        	layout.setPadding(padding, 0, padding, 0);

        	TextView message = new TextView(ctx);
        	message.setText(body);
        	layout.addView(message);
        	
        	final CheckBox check = new CheckBox(ctx);
        	check.setText("Always show this message");
        	// Checked by default, so pressing the positive button without touching the box keeps
        	// the warning active; only unchecking it stores the opt-out.
        	check.setChecked(true);
        	layout.addView(check);
        	
			dialog = new AlertDialog.Builder(ctx)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setView(layout)
			
			.setPositiveButton(customClick!=null ? "Ok" : "Close", new DialogInterface.OnClickListener() {
				 
				 public void onClick(DialogInterface dialog, int which) {
					 
					 // An unchecked box means the user asked not to see this warning again. The
					 // flag is written, so later calls with the same id go straight to onDismiss.
					 if (check.isChecked()==false) 
					 {
						 SharedPreferences.Editor edit = prefs.edit();
						 edit.putBoolean(pref, true);
						 SharedPreferencesCompat.apply(edit);
						 
						 if (customClick!=null) {
							 customClick.onDismiss();
						 }
					 } else {
						 if (customClick!=null) {
							 customClick.onRemember();
						 }
					 }
				 }
				 
			 }).create();

			
			// The Cancel button exists only when there is a handler to notify; closing the dialog
			// any other way, such as with the back key, calls no handler method.
			if (customClick!=null)
			{
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					 
					 public void onClick(DialogInterface dialog, int which) {
						 customClick.onCancel();
					 }
				});
			}
			
			dialog.show();
			
		} else {
			// Already dismissed: the handler is told at once, exactly as if the user had pressed
			// Ok with the box unchecked.
			if (customClick!=null) {
				customClick.onDismiss();
			}
		}
		
		return dialog;
	}
	
	//
	// exibe uma msg na tela
	public static void showToast(final Activity activity, final String message)
	{		
        // Toasts must be created on the UI thread; runOnUiThread runs the Runnable at once when
        // already on that thread and queues it otherwise.
        activity.runOnUiThread(new Runnable() {

            public void run() {
            	Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            	toast.show();  
            }
        });
	}
	
	//
	// exibe uma msg na tela
	public static void showError(final Activity context, final String title, final String message)
	{		
        context.runOnUiThread(new Runnable() {

            public void run() {
            	final AlertDialog alertDialog = new AlertDialog.Builder(context).setIcon(
        				android.R.drawable.ic_dialog_alert).setTitle(
        				title).setMessage(
        				message).setPositiveButton(
        				"Dismiss",
        				new DialogInterface.OnClickListener() {

							// The listener is empty because an AlertDialog button closes the
							// dialog on its own.
							public void onClick(
									DialogInterface dialog,
									int which) {				
							}

        				}).create();
            	alertDialog.show();
            }
        });
	}
	
}
