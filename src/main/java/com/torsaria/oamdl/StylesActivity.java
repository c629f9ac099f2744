/*
 * Shows the map styles offered by the vendor server and installs a chosen one into the Locus
 * and/or Orux folders set in AppSettings. loadStyles fetches and parses the product JSON off the
 * main thread, then swaps the result into allStyles. The search box rebuilds filteredStyles and
 * sets a new adapter on each change. Tapping a row opens a dialog whose OK button saves the
 * install choices and starts DownloadStyleTask. The loading task and the download task both drive
 * the single progressDialog field, so whichever was created last owns it.
 */
package com.torsaria.oamdl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.torsaria.oamdl.net.HttpFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StylesActivity extends ActionBarActivity {
	AppSettings settings = null;
	ProgressDialog progressDialog = null;
	
	private EditText searchBox = null;
	private StickyListHeadersListView stylesList = null;
	/**
	 * Holds the full list from the last successful load; filteredStyles is rebuilt from it on
	 * every search change.
	 */
	private List<StyleProduct> allStyles = null;
	private List<StyleProduct> filteredStyles = null;
	/**
	 * Replaced, never updated in place, whenever the shown list changes. The click handler reads
	 * rows through whichever adapter is current.
	 */
	private StyleListAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_styles);
		
		settings = AppSettings.getInstance(this);
		allStyles = new ArrayList<StyleProduct>();
		filteredStyles = new ArrayList<StyleProduct>();
		
		searchBox = (EditText) findViewById(R.id.edtSearchStyles);
		stylesList = (StickyListHeadersListView) findViewById(R.id.stylesList);
		
		stylesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the current adapter, which may hold the filtered list, so the
				// product is taken from the adapter rather than from allStyles.
				final StyleProduct curProduct = adapter.getStyle(position);
				
				LayoutInflater inflater = StylesActivity.this.getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_download, null);
				
				final CheckBox chkInstallLocus = (CheckBox) dialogView.findViewById(R.id.cbxInstallLocus);
				final CheckBox chkInstallOrux = (CheckBox) dialogView.findViewById(R.id.cbxInstallOrux);
				// The checkboxes start from the saved choices and OK writes them back, so the last
				// choice becomes the default next time.
				chkInstallLocus.setChecked(settings.installLocus);
				chkInstallOrux.setChecked(settings.installOrux);

			    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StylesActivity.this);
			    dialogBuilder.setMessage(null)
			           .setTitle(getResources().getString(R.string.install_dialog_title));
			    
			    dialogBuilder.setPositiveButton(
			    		getResources().getString(R.string.ok), 
			    		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The download task reads these same settings fields when it
								// extracts, so they must be set before it starts; save also
								// persists them.
								settings.installLocus = chkInstallLocus.isChecked();
						    	settings.installOrux = chkInstallOrux.isChecked();
						    	settings.save(StylesActivity.this);
						    	
						    	// With neither box ticked, nothing is downloaded.
						    	if (settings.installLocus || settings.installOrux) {
						    		progressDialog = new ProgressDialog(StylesActivity.this);
									progressDialog.setMessage(
				    						getResources().getString(R.string.install_style_downloading));
									progressDialog.setIndeterminate(true);
									progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.setCancelable(true);
									
									final DownloadStyleTask downloadTask = new DownloadStyleTask(StylesActivity.this);
									// zipFileName is passed straight to new URL, so the server's
									// zip_fn value must be a full URL. execute runs onPreExecute
									// on this thread, which shows the dialog; the cancel listener
									// is attached right after, before the user can touch it.
									downloadTask.execute(curProduct.zipFileName);
									progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											// cancel(true) interrupts the worker, and the copy
											// loop also polls isCancelled. The download therefore
											// stops at the next chunk and onPostExecute is
											// skipped.
											downloadTask.cancel(true);
										}
									});
						    	}
							}
			    		});
			    dialogBuilder.setNegativeButton(
			    		getResources().getString(R.string.cancel), 
			    		new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int id) {
			            	   // Nothing to do...
			               }
			           });
			    dialogBuilder.setNeutralButton(
			    		getResources().getString(R.string.details),
			    		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the style's "co" value from the product JSON.
								Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(curProduct.info_url));
								startActivity(i);
							}
						});
			    
				
			    dialogBuilder.setView(dialogView);
			    
			    AlertDialog dialog = dialogBuilder.create();
			    dialog.show();
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			     // Filter list based on text
				String filter = s.toString().toLowerCase(Locale.US);
				int filterLength = filter.length();
				
				Iterator<StyleProduct> iter = null;
				StyleProduct curStyle = null;
				
				filteredStyles.clear();
				iter = allStyles.iterator();
				while (iter.hasNext()) {
					curStyle = iter.next();
					if (filterLength <= curStyle.productId.length() && 
							curStyle.productId.toLowerCase(Locale.US).contains(filter))
						filteredStyles.add(curStyle);
				}
				
				// A fresh adapter is set on every change instead of notifying the old one.
				adapter = new StyleListAdapter(StylesActivity.this, filteredStyles);
				stylesList.setAdapter(adapter);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		loadStyles();
		
		// [START Analytics code]
        Tracker tracker = ((OAMDLApplication) getApplication()).getTracker(
                OAMDLApplication.TrackerId.APP_TRACKER);
        tracker.a("Styles");
        tracker.a(new com.google.android.gms.analytics.b.a().a());
        // [End Analytics code]
	}

	@SuppressLint("NewApi")
	private void loadStyles() {
		// The task's return value is unused; success or failure is carried by hasError and the
		// styles list.
		final AsyncTask<byte[], Object, Object> task = new AsyncTask<byte[], Object, Object>() {
			private boolean hasError = false;
			// Filled off the main thread, and shown in place of allStyles once complete.
			private List<StyleProduct> styles = new ArrayList<StyleProduct>();

			@Override
			protected Object doInBackground(byte[]... params) {
				return fetchStyles();
			}

			@Override
			protected void onPostExecute(Object result) {
				if (isCancelled())
					return;

				progressDialog.dismiss();
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StylesActivity.this);
				    
			    dialogBuilder.setTitle(getResources().getString(R.string.error));
				// Any failure, including an array that was only partly parsed, shows the
				// connection error and leaves allStyles as it was.
				if (hasError) {
			    	dialogBuilder.setMessage(getResources().getString(R.string.connection_error));
				    dialogBuilder.setPositiveButton(
				    		getResources().getString(R.string.ok),
				    		new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) { }
							});
				    
				    dialogBuilder.show();
				}
				else {
					// On success the whole list is shown. Text already in the search box isn't
					// applied again until it changes.
					allStyles = styles;
					adapter = new StyleListAdapter(StylesActivity.this, allStyles);
				    stylesList.setAdapter(adapter);
				}
			}

			protected String fetchStyles() {
				String strJSONProducts = null;
				JSONObject jCurObject = null;
				JSONArray jCategoryMaps = null;
				StyleProduct curStyle = null;

				try {
					strJSONProducts = HttpFetcher
							.downloadText("http://vendor.example/iap/getProducts?product=styles&s=android");
					// A null body is turned into an exception, so it takes the same path as a
					// parse error or a missing key.
					if (strJSONProducts == null)
						throw new Exception();

					jCategoryMaps = new JSONArray(strJSONProducts);
					for (int i = 0; i < jCategoryMaps.length(); i++) {
						jCurObject = jCategoryMaps.getJSONObject(i);

						curStyle = new StyleProduct();
						// Each object must carry pid, grp, cat, zip_fn, co and v. getString and
						// getDouble throw if one is missing, which fails the whole load.
						curStyle.productId = jCurObject.getString("pid");
						curStyle.group = jCurObject.getString("grp");
						curStyle.category = jCurObject.getString("cat");
						curStyle.zipFileName = jCurObject.getString("zip_fn");
						curStyle.info_url = jCurObject.getString("co");
						// v is read as a double and narrowed to float.
						curStyle.version = (float) jCurObject.getDouble("v");
						
						styles.add(curStyle);
					}
				} catch (Exception e) {
					hasError = true;
					Log.e("OSMDL", "Error: " + e.getMessage());
					return null;
				}

				return null;
			}
		};

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					// cancel(false) lets the fetch finish in the background. Because the task is
					// cancelled, its onPostExecute doesn't run, so the list stays unchanged.
					task.cancel(false);
				} catch (Exception e) {
					Log.e("OSMDL", "Exception: " + e.toString());
				}
			}
		});
		progressDialog.setMessage(getResources().getString(R.string.loading_styles));
		progressDialog.show();
		
		// From Honeycomb on, plain execute runs tasks one at a time. The thread pool lets this
		// load run alongside a style download.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_styles, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_styles_refresh:
			// Reloads with a new progress dialog; the list is replaced only if the new fetch
			// succeeds.
			loadStyles();
			return true;
			
		case R.id.action_styles_help:
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
					"http://www.vendor.example/andro_downloader#styles"));
			startActivity(intent);
		}
		
		// Unhandled items return false so the default handling may run.
		return false;
	}
	
	/**
	 * Downloads one style zip to a temporary file, extracts it into each chosen target, and
	 * reports the outcome as a toast. The result string is null on success and an error message
	 * otherwise.
	 */
	final class DownloadStyleTask extends AsyncTask<String, Integer, String> {
		private Context context;
		
		public DownloadStyleTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			return downloadStyle(params);
		}
		
		private String downloadStyle(String... params) {
			InputStream in = null;
			OutputStream os = null;
			HttpURLConnection urlConnection = null;
			// temporaryLocation ends with a slash, giving a path like .../OAMDL/tmpstyle.dat.
			// Every download reuses this one file.
			String fileName = StylesActivity.this.settings.temporaryLocation + "tmpstyle.dat";
			int paddedContentLength = 0;

			try {
				URL url = new URL(params[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();

				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + urlConnection.getResponseCode()
							+ " " + urlConnection.getResponseMessage();
				}

				// getContentLength gives -1 when the size is unknown, which pads to 1 and fails
				// the check below, so the bar stays indeterminate. For a 1000-byte file the
				// divisor is 1002, so reading all of it reports 1000*100/1002 = 99, never 100,
				// before extraction.
				paddedContentLength = urlConnection.getContentLength() + 2;
				in = urlConnection.getInputStream();

				// Removes a file left by an earlier run before writing.
				if (new File(fileName).exists())
					new File(fileName).delete();

				// create temporary style file
				os = new FileOutputStream(fileName);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = in.read(data)) != -1) {
					// Returning here leaves the partial file in place; the next download deletes
					// it.
					if (isCancelled()) {
						in.close();
						return null;
					}

					total += count;
					if (paddedContentLength > 2)
						publishProgress((int) (total * 100 / paddedContentLength));
					
					os.write(data, 0, count);
				}
			} catch (Exception e) {
				// Errors come back as text, which onPostExecute appends to the install error
				// message.
				return e.toString();
			} finally {
				try {
					if (os != null)
						os.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
				}

				if (urlConnection != null)
					urlConnection.disconnect();
			}

			// Reports 99 while extracting, and 100 only after every chosen target has succeeded.
			publishProgress(99); // unzip...
			if (StylesActivity.this.settings.installLocus) {
				// If the Locus extraction fails, Orux is not tried and the temporary file is kept.
				if (!ZipProcessor.extractZipToPath(fileName, StylesActivity.this.settings.locusPath + "mapsVector/_themes/"))
					return "Error extracting style zip file into Locus.";
			}
			if (StylesActivity.this.settings.installOrux) {
				if (!ZipProcessor.extractZipToPath(fileName, StylesActivity.this.settings.oruxPath + "mapstyles/"))
					return "Error extracting style zip file into Oruxmaps.";
			}
			publishProgress(100);
			
			if (new File(fileName).exists())
				new File(fileName).delete();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The first update switches the dialog from an indeterminate bar to a 0–100 bar.
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, 
						StylesActivity.this.getResources().getString(R.string.install_style_error) +
						result, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(context, 
						StylesActivity.this.getResources().getString(R.string.install_style_success),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Style list adapter with sticky category headers
	private final class StyleListAdapter extends ArrayAdapter implements StickyListHeadersAdapter {
		private List<StyleProduct> styles;

		public StyleListAdapter(Context context, List<StyleProduct> values) {
			// values is kept by reference, so the adapter sees later changes to that list, such as
			// filteredStyles being cleared and refilled.
			super(context, R.layout.styles_listview_row, values);
			this.styles = values;
		}
		
		@Override
		public int getCount() {
			return styles.size();
		}
		
		public StyleProduct getStyle(int position) {
			return styles.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getStyle(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and only its title text is reset.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.styles_listview_row, null);
			}

			StyleProduct product = styles.get(position);
			if (product != null) {
				TextView txtTitle = (TextView) convertView.findViewById(R.id.listview_file_text);
				txtTitle.setText(product.productId);
			}
			
			return convertView;
		}
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.styles_listview_header, null);
			}

			StyleProduct product = styles.get(position);
			if (product != null) {
				TextView header = (TextView) convertView.findViewById(R.id.text1);
				header.setText(product.category);
			}

			return convertView;
		}
		
		@Override
		public long getHeaderId(int position) {
			// Equal category strings give equal ids, so neighbouring rows of one category share a
			// header.
			return styles.get(position).category.hashCode();
		}
	}
}
