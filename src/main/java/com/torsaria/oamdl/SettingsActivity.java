/*
 * Edits three folder paths and the compressed-download option kept in AppSettings. onCreate fills
 * the fields from the settings. Each change button opens FileDialog with the field's current text
 * as the start path and its own request code. The picked path comes back through onActivityResult
 * into the matching field. onPause copies every field back, adds a trailing slash to each path and
 * saves.
 */
package com.torsaria.oamdl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class SettingsActivity extends Activity 
{
	private AppSettings settings = null;
	
	private Button 		changeLocusPathButton 	= null;
	private Button 		changeOruxPathButton 	= null;
	private Button 		changeTempPathButton 	= null;
	private EditText	locusPathEdit			= null;
	private EditText	oruxPathEdit			= null;
	private EditText	tempPathEdit			= null;
	
	private CheckBox 	compressedMapsCheckBox 	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// The fields below are read from this object, and onPause writes them back into it before
		// saving.
		settings = AppSettings.getInstance(this);

		changeLocusPathButton = (Button)findViewById(R.id.btnChangeLocusPath);
		changeOruxPathButton = (Button)findViewById(R.id.btnChangeOruxPath);
		changeTempPathButton = (Button)findViewById(R.id.btnChangeTempPath);
		
		locusPathEdit = (EditText)findViewById(R.id.edtLocusPath);
		oruxPathEdit = (EditText)findViewById(R.id.edtOruxPath);
		tempPathEdit = (EditText)findViewById(R.id.edtTempPath); 
		
		compressedMapsCheckBox = (CheckBox)findViewById(R.id.cbxDownloadCompressedMaps);
		
		locusPathEdit.setText(settings.locusPath);
		oruxPathEdit.setText(settings.oruxPath);
		tempPathEdit.setText(settings.temporaryLocation);
		compressedMapsCheckBox.setChecked(settings.downloadCompressedMaps);
		
		
		changeLocusPathButton.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				Intent intent = new Intent(SettingsActivity.this, FileDialog.class);
				intent.putExtra("START_PATH", locusPathEdit.getText().toString());
				// Request code 1 marks the Locus field, 2 the Orux field and 3 the temporary
				// folder; onActivityResult relies on the same numbers, so the two places must stay
				// in step.
				startActivityForResult(intent, 1);
			}
		});
		
		changeOruxPathButton.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				Intent intent = new Intent(SettingsActivity.this, FileDialog.class);
				intent.putExtra("START_PATH", oruxPathEdit.getText().toString());
				startActivityForResult(intent, 2);
			}
		});
		
		changeTempPathButton.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				Intent intent = new Intent(SettingsActivity.this, FileDialog.class);
				intent.putExtra("START_PATH", tempPathEdit.getText().toString());
				startActivityForResult(intent, 3);
				
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		// This also runs when FileDialog opens, which stores the old text; a path picked there is
		// stored at the next pause.
		super.onPause();
		
		settings.locusPath = locusPathEdit.getText().toString();
		
		settings.oruxPath = oruxPathEdit.getText().toString();
		
		settings.temporaryLocation = tempPathEdit.getText().toString();
		
		// Every stored folder ends in a slash: "/sdcard/Locus" becomes "/sdcard/Locus/", a path
		// already ending in "/" is kept as is, and an empty field becomes "/".
		if(!settings.locusPath.endsWith("/"))
		{
			settings.locusPath += "/";
		}
		
		if(!settings.oruxPath.endsWith("/"))
		{
			settings.oruxPath += "/";
		}
		
		if(!settings.temporaryLocation.endsWith("/"))
		{
			settings.temporaryLocation += "/";
			
		}
		settings.downloadCompressedMaps = compressedMapsCheckBox.isChecked();
		
		settings.save(this);
		
	}

	/**
	 * Puts the path that FileDialog returns under RESULT_PATH into the field that matches the
	 * request code sent by the change buttons.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result code other than RESULT_OK, such as a cancelled pick, leaves all three fields
		// unchanged.
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == 1)
			{
				// Get the result of Selected file path
				locusPathEdit.setText(data.getStringExtra("RESULT_PATH"));

			}
			else if(requestCode == 2)
			{
				// Get the result of Selected file path
				oruxPathEdit.setText(data.getStringExtra("RESULT_PATH"));

			}
			
			else if(requestCode == 3)
			{
				// Get the result of Selected file path
				tempPathEdit.setText(data.getStringExtra("RESULT_PATH"));

			}
			
		}		
	}
}
