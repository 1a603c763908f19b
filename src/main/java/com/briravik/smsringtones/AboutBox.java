/*
 * Builds and shows the about dialog. Show joins the version name from VersionName with several
 * string resources into one message. It puts that message in an inflated layout's text view and
 * opens it in a cancelable alert dialog with a close button.
 */
package com.briravik.smsringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutBox {
	static String VersionName(Context context) {

		String strVersName;

		try
		{
			strVersName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Used when the package manager cannot find this app's own package, so the dialog
			// still starts with a version line.
			strVersName = "Unknown";
		}

		return strVersName;
	}
	
	public static void Show(Activity activity) {
		CharSequence message;

		message = new SpannableString
		( "Version " + VersionName(activity)
			+ "\n\n"
			+ activity.getString(R.string.about_text1)
			+ " "
			+ activity.getString(R.string.company_name)
			+ " "
			+ activity.getString(R.string.about_text2) 
			+ " "
			+ activity.getString(R.string.privacy_url)
			+ " "
			+ activity.getString(R.string.about_text3) 
			+ " "
			+ activity.getString(R.string.support_email)
			);
		
		
		View view = null;
		TextView textView;
		
		try
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			// If inflation throws InflateException, a TextView built in code takes the layout's
			// place, so the message is still shown.
			view = inflater.inflate(R.layout.aboutbox, activity.findViewById(R.id.aboutView));
			textView = view.findViewById(R.id.aboutText);
		}
		catch(InflateException e)
		{
			textView = new TextView(activity);
			view = textView;
		}
		
		textView.setText(message);
		// Runs after setText because Linkify scans the view's current text, turning web addresses
		// and email addresses in the message into clickable links.
		Linkify.addLinks( textView, Linkify.ALL);
		        
		 new AlertDialog.Builder( activity )
	        .setTitle( activity.getString(R.string.app_name ))
	        .setCancelable( true )
	        .setIcon( R.drawable.ic_launcher )
	        .setPositiveButton( activity.getString(R.string.close), null )
	        .setView(view)
	        .show();
	}
}
