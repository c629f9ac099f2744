/*
 * Home screen that wires five buttons to navigation. One opens a chooser of map sources that leads
 * to the Mapsforge maps screen. Two open the styles and settings screens. One opens a help page in
 * the browser. The last is hidden at start and shows an info dialog that can open a contact page.
 * All listeners are attached once in onCreate, and the activity keeps no state beyond the button
 * fields.
 */
package com.torsaria.oamdl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity
{	
	private Button 	downloadMapsButton 		= null;
	private Button	downloadStylesButton 	= null;
	private Button 	settingsButton 			= null;
	private Button 	requestMapsButton 		= null;
	private Button 	generalHelpButton 		= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or every lookup below returns null and the
		// setOnClickListener calls fail.
		setContentView(R.layout.activity_main);

		downloadMapsButton 	= (Button) findViewById(R.id.btnDownloadMaps);
		downloadStylesButton = (Button) findViewById(R.id.btnDownloadStyles);
		settingsButton 		= (Button) findViewById(R.id.btnSettings);
		
		requestMapsButton 	= (Button) findViewById(R.id.btnRequestMaps);
		generalHelpButton 	= (Button) findViewById(R.id.btnGeneralHelp);
		
		// GONE hides the button and frees its layout space; the listener set below stays attached,
		// so it only runs if the button is shown again.
		requestMapsButton.setVisibility(View.GONE);
		
		downloadMapsButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setTitle(getResources().getString(R.string.map_source)+":");
				
				// Checked item -1 means no entry starts selected; a tap on an entry fires this
				// listener at once, so picking a source acts without any confirm button.
				alertDialogBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.map_sources), -1, new DialogInterface.OnClickListener() 
				{
					public final void onClick(DialogInterface dialog, int which) 
					{
						Intent activityIntent = null;
						
						// Index 0 of the map_sources array opens the Mapsforge maps screen; any
						// other index leaves the intent null, so nothing starts and the dialog
						// just closes.
						switch(which)
						{
							case 0:	activityIntent = new Intent(MainActivity.this, MapsforgeMapsActivity.class);
									break;
							default: break;
						}

						if(activityIntent!=null) 
						{
							startActivity(activityIntent);
						}
						
						// Dismissed in every case, so the chooser is not still showing over the
						// home screen when the user comes back.
						dialog.dismiss();
					}
				});

				alertDialogBuilder
				.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() 
				{
					public final void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				});

				alertDialogBuilder.create().show();
			}
		});

		downloadStylesButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				Intent stylesActivityIntent = new Intent(MainActivity.this, StylesActivity.class);
				startActivity(stylesActivityIntent);
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(settingsActivityIntent);
			}
		});

		requestMapsButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				
				alertDialogBuilder.setTitle(getResources().getString(R.string.information));
				alertDialogBuilder.setMessage(getResources().getString(R.string.dialog_request_maps));

				// The contact page is opened through ACTION_VIEW, so whichever app handles web
				// links shows it.
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.open_contact_form), new DialogInterface.OnClickListener() 
				{
					public final void onClick(DialogInterface dialog, int which) 
					{
						Uri url = Uri.parse("http://www.app-vendor.example/contact");
						Intent i = new Intent(Intent.ACTION_VIEW).setData(url);
						MainActivity.this.startActivity(i);
						
					}
				});

				// The listener body can stay empty because an AlertDialog button dismisses the
				// dialog by itself.
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() 
				{
					public final void onClick(DialogInterface dialog, int which) 
					{
						// Do nothing
					}
				});

				alertDialogBuilder.show();
			}
		});

		generalHelpButton.setOnClickListener(new View.OnClickListener() 
		{
			public final void onClick(View v) 
			{
				// Uses the same ACTION_VIEW route as the contact button to show the help page
				// outside the app.
				Uri url = Uri.parse("http://www.map-provider.example/andro_downloader");
				Intent i = new Intent(Intent.ACTION_VIEW).setData(url);
				MainActivity.this.startActivity(i);
			}
		});
	}
	
}
