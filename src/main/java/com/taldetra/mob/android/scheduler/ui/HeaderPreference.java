/*
 * Builds a non-persisted preference row that shows a fixed two-line promotional header and opens
 * an information dialog when tapped. The view is built in code rather than inflated, and the click
 * listener is attached while the view is created. Tapping the row shows a dialog whose neutral
 * button opens the SDK's web page in a browser.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeaderPreference extends Preference {

	   public HeaderPreference( Context context ) {
	      // Holds no value, so nothing is written to shared preferences for this row.
	      super( context );
	      this.setPersistent( false );
	   }

	   @Override
	   protected View onCreateView( ViewGroup parent )
	   {
	      final LinearLayout layout = new LinearLayout( getContext() );
	      final TextView titleText  = new TextView( getContext() );
	      // Both text views share these params: centred horizontally with weight 1 inside the
	      // vertical layout.
	      final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
	      layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
	      layoutParams.weight  = 1.0f;

	      layout.setPadding( 15, 5, 10, 5 );
	      layout.setOrientation( LinearLayout.VERTICAL );

	      titleText.setText( this.getTitle() );
	      titleText.setTextSize( 18 );
	      titleText.setTypeface( Typeface.SANS_SERIF, Typeface.BOLD );
	      titleText.setGravity( Gravity.CENTER_HORIZONTAL);
	      titleText.setLayoutParams( layoutParams );
	      titleText.setTextColor(Color.parseColor("#FABE53"));
	      // This fixed heading replaces the preference title set a few lines above, so the row
	      // never shows getTitle().
	      titleText.setText("Powered by TaldeTra SDK");
	      
	      final TextView bodyText  = new TextView( getContext() );
	      bodyText.setText( this.getTitle() );
	      bodyText.setTextSize( 14 );
	      bodyText.setTypeface( Typeface.SANS_SERIF, Typeface.NORMAL );
	      bodyText.setGravity( Gravity.CENTER_HORIZONTAL);
	      bodyText.setTextColor(Color.parseColor("#53B9FA"));
	      bodyText.setLayoutParams( layoutParams );
	      // This fixed text likewise replaces the title set on the body view.
	      bodyText.setText( "Android Developer? Add TaldeTra SDK to your App for free. Click to learn more." );
	      
	      layout.addView( titleText );
	      layout.addView( bodyText );
	      
	      layout.setId( 999 );
	      // The listener is registered each time the view is created; setting it again just
	      // replaces the previous one.
	      this.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	.setCancelable(true)
.setTitle("TaldeTra SDK").setMessage("TaldeTra SDK for Android developers allow you to schedule a background task within minutes and gives you advanced notifications settings.\n\nThe SDK is free to use and also gives you free real-time analytics about your App.\n\nLearn more at\n http://hub.sdkvendor.example")
.setNeutralButton("go to sdkvendor.example", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	// The host app's package name goes into the query string, so the landing page can tell
	    	// which app sent the visitor.
	    	Uri uri = Uri.parse("http://hub.sdkvendor.example/m/sdk?utm_source=app&utm_medium=" + getContext().getPackageName() + "&utm_campaign=sdkconfig");
	    	getContext().startActivity(new Intent(Intent.ACTION_VIEW,uri));
	    }
	})
.setPositiveButton("Close", null);
				
				AlertDialog di = builder.create();
				di.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
	      return layout;
	   }
	}
