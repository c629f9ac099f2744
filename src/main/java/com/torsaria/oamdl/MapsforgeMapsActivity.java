/*
 * Shows the vendor's map catalogue, downloads the map a user taps, and installs finished downloads
 * into the folders chosen in a dialog. loadMaps fetches and parses the product list off the main
 * thread, then updateState derives each entry's state from the settings' purchasedMaps and
 * pendingDownloads. download enqueues a request and records its id in pendingDownloads.
 * checkDownloads runs after loading and on each completion broadcast while resumed; it queries
 * every pending id, calls install and saves the outcome. Because the settings persist, a download
 * still pending at the last save is picked up again on the next load.
 */
package com.torsaria.oamdl;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaria.oamdl.MapProductEntry.ProductState;
import com.torsaria.oamdl.net.HttpFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The vendor's Mapsforge maps with their states. A tap downloads a map through DownloadManager;
 * finished downloads are installed into Locus and/or OruxMaps.
 */
public class MapsforgeMapsActivity extends ActionBarActivity {
	/**
	 * Obtained once in onCreate; the changes made to its fields last only once save is called.
	 */
	AppSettings settings = null;
	ProgressDialog progressDialog = null;
	
	private StickyListHeadersListView mapsList = null;
	/**
	 * The loader replaces this list rather than filling it. Its positions are the click positions,
	 * because the adapter is built on the same list.
	 */
	private List<MapProductEntry> allMaps = new ArrayList<MapProductEntry>();
	private MapListAdapter adapter = null;
	
	/**
	 * Ignores the broadcast's download id, since checkDownloads queries every pending entry
	 * anyway.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkDownloads();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		
		settings = AppSettings.getInstance(this);
		mapsList = (StickyListHeadersListView) findViewById(R.id.mapsList);
		
		mapsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes allMaps directly because the adapter was built on that same
				// list.
				final MapProductEntry curMap = allMaps.get(position);
				
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_download, null);
				final CheckBox chkInstallLocus = (CheckBox) dialogView.findViewById(R.id.cbxInstallLocus);
				final CheckBox chkInstallOrux = (CheckBox) dialogView.findViewById(R.id.cbxInstallOrux);
				// The checkboxes start from the last saved choice, so the dialog shows what was
				// picked before.
				chkInstallLocus.setChecked(settings.installLocus);
				chkInstallOrux.setChecked(settings.installOrux);
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MapsforgeMapsActivity.this);
				dialogBuilder.setTitle(getResources().getString(R.string.install_dialog_title));
				dialogBuilder.setView(dialogView);
				dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
				dialogBuilder.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								settings.installLocus = chkInstallLocus.isChecked();
								settings.installOrux = chkInstallOrux.isChecked();
								// Nothing is downloaded unless at least one target is ticked, but
								// the ticked state is saved either way.
								if (settings.installLocus || settings.installOrux)
									download(curMap);
								settings.save(MapsforgeMapsActivity.this);
							}
						});
				dialogBuilder.create().show();
			}
		});
		
		loadMaps();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The broadcast comes from the system's download app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			registerReceiver(downloadReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registration in onResume, because unregisterReceiver throws for a
		// receiver that is not registered.
		unregisterReceiver(downloadReceiver);
	}
	
	private void loadMaps() {
		final AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					String strJSONProducts = HttpFetcher
							.downloadText("http://vendor.example/iap/getProducts?product=maps&s=android");
					JSONArray jMaps = new JSONArray(strJSONProducts);
					List<String> categories = new ArrayList<String>();
					List<MapProductEntry> maps = new ArrayList<MapProductEntry>();
					for (int i = 0; i < jMaps.length(); i++) {
						JSONObject jCurObject = jMaps.getJSONObject(i);
						MapProductEntry curMap = new MapProductEntry();
						// The product id doubles as the shown title. zip_fn and map_fn are the two
						// URLs that download chooses between.
						curMap.productId = curMap.title = jCurObject.getString("pid");
						curMap.category = jCurObject.getString("cat");
						curMap.zipFileName = jCurObject.getString("zip_fn");
						curMap.filePath = jCurObject.getString("map_fn");
						curMap.version = jCurObject.getString("v");
						// Keeps each category together, in the vendor's order, when sorted by title.
						if (!categories.contains(curMap.category))
							categories.add(curMap.category);
						// sortOrder is the category's first-seen index. For categories A, B, A in
						// the feed, the entries get 0, 1, 0.
						curMap.sortOrder = categories.indexOf(curMap.category);
						maps.add(curMap);
					}
					Collections.sort(maps);
					// Assigned only after the whole feed has parsed, so a failed fetch leaves the
					// previous list in place.
					allMaps = maps;
					return true;
				} catch (Exception e) {
					Log.e("OSMDL", "Error: " + e.getMessage());
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean loaded) {
				if (isCancelled())
					return;
				
				progressDialog.dismiss();
				if (!loaded) {
					new AlertDialog.Builder(MapsforgeMapsActivity.this)
							.setTitle(getResources().getString(R.string.error))
							.setMessage(getResources().getString(R.string.connection_error))
							.setPositiveButton(getResources().getString(R.string.ok), null)
							.show();
					return;
				}
				// States are derived here on the main thread, from the settings as they are now.
				for (MapProductEntry curMap : allMaps)
					updateState(curMap);
				adapter = new MapListAdapter(MapsforgeMapsActivity.this, allMaps);
				mapsList.setAdapter(adapter);
				// Catches downloads that finished while no receiver was registered.
				checkDownloads();
			}
		};
		
		progressDialog = new ProgressDialog(this);
		// Cancelling only flags the task and does not interrupt the running fetch.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(false);
			}
		});
		progressDialog.setMessage(getResources().getString(R.string.loading_maps));
		progressDialog.show();
		// Runs on the thread pool so this fetch does not queue behind other AsyncTasks on the
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void updateState(MapProductEntry curMap) {
		// purchasedMaps maps a product id to its installed version, and a missing key means not
		// installed. For example, a saved 2.0 against a catalogue "2.5" gives Update available,
		// while a saved 2.5 gives Downloaded.
		Float installedVersion = settings.purchasedMaps.get(curMap.productId);
		curMap.updateAvailable = installedVersion != null
				&& installedVersion < Float.parseFloat(curMap.version);
		curMap.state = installedVersion == null ? ProductState.ADIAPMapProduct_State_Unspecified
				: curMap.updateAvailable ? ProductState.ADIAPMapProduct_State_Update_Available
				: ProductState.ADIAPMapProduct_State_Downloaded;
		// A pending download overrides the installed state. If several ids point at this product,
		// the last one iterated sets downloadId.
		for (Map.Entry<Long, String> e : settings.pendingDownloads.entrySet()) {
			if (e.getValue().equals(curMap.productId)) {
				curMap.state = ProductState.ADIAPMapProduct_State_Download_Pending;
				curMap.downloadId = e.getKey();
			}
		}
	}
	
	private void download(MapProductEntry curMap) {
		// downloadCompressedMaps picks the zip URL over the plain map URL. The file keeps the
		// URL's last segment, for example alps.map.zip, and install later uses that name to tell a
		// zip from a map.
		Uri url = Uri.parse(settings.downloadCompressedMaps ? curMap.zipFileName : curMap.filePath);
		DownloadManager.Request request = new DownloadManager.Request(url);
		request.setTitle(curMap.title);
		request.setDestinationUri(Uri.fromFile(new File(settings.temporaryLocation, url.getLastPathSegment())));
		
		// The id goes onto the entry and into pendingDownloads so the pending state survives a
		// restart. The dialog's save call right after this method persists it.
		curMap.downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
		curMap.state = ProductState.ADIAPMapProduct_State_Download_Pending;
		settings.pendingDownloads.put(curMap.downloadId, curMap.productId);
		adapter.notifyDataSetChanged();
	}
	
	/** Installs each pending download that DownloadManager reports finished. */
	private void checkDownloads() {
		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		for (MapProductEntry curMap : allMaps) {
			if (curMap.state != ProductState.ADIAPMapProduct_State_Download_Pending)
				continue;
			Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(curMap.downloadId));
			// An id that DownloadManager no longer knows stays pending and is skipped on every
			// check.
			if (!cursor.moveToFirst()) {
				cursor.close();
				continue;
			}
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			cursor.close();
			// Queued, running or paused downloads stay pending and wait for a later broadcast.
			if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
				continue;
			
			// Removed for both outcomes, so each finished download is handled only once.
			settings.pendingDownloads.remove(curMap.downloadId);
			// A failed download may have no local file.
			File file = new File(localUri == null ? "" : Uri.parse(localUri).getPath());
			// Records the catalogue version as installed. updateState then yields Downloaded,
			// because the id has already left pendingDownloads.
			if (status == DownloadManager.STATUS_SUCCESSFUL && install(file)) {
				settings.purchasedMaps.put(curMap.productId, Float.parseFloat(curMap.version));
				updateState(curMap);
			} else {
				curMap.state = ProductState.ADIAPMapProduct_State_Download_Failed;
				Toast.makeText(this, getResources().getString(R.string.install_map_error) + curMap.title,
						Toast.LENGTH_LONG).show();
			}
			// The downloaded file is deleted in every case; installed copies live in the target
			// folders.
			file.delete();
			// Saved after each finished download, so results already handled are kept even if a
			// later one throws.
			settings.save(this);
			adapter.notifyDataSetChanged();
		}
	}
	
	/** Extracts or copies a downloaded map into the chosen apps' folders and fixes its header. */
	private boolean install(File file) {
		// locusPath gets mapsVector/ and oruxPath gets mapfiles/. Both roots must end with a
		// separator because the paths are joined by plain concatenation.
		List<String> folders = new ArrayList<String>();
		if (settings.installLocus)
			folders.add(settings.locusPath + "mapsVector/");
		if (settings.installOrux)
			folders.add(settings.oruxPath + "mapfiles/");
		
		boolean zipped = file.getName().endsWith(".zip");
		// Strips the four characters of ".zip", so alps.map.zip gives alps.map. That is the name
		// the extracted or copied map must have for fixMapFile to find it.
		String mapName = zipped ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
		for (String folder : folders) {
			try {
				// A failure in any folder stops the install and returns false, and folders already
				// done keep their copy.
				if (zipped && !ZipProcessor.extractZipToPath(file.getPath(), folder))
					return false;
				if (!zipped) {
					new File(folder).mkdirs();
					InputStream in = new FileInputStream(file);
					OutputStream os = new FileOutputStream(folder + mapName);
					// Copies in 64 KiB chunks, writing the same map name into each folder.
					byte data[] = new byte[65536];
					int count;
					while ((count = in.read(data)) != -1)
						os.write(data, 0, count);
					os.close();
					in.close();
				}
			} catch (Exception e) {
				Log.e("OSMDL", "Error: " + e.toString());
				return false;
			}
			if (!ZipProcessor.fixMapFile(folder + mapName))
				return false;
		}
		// With no target folder nothing was installed, and that counts as failure.
		return !folders.isEmpty();
	}
	
	// Map list adapter with sticky category headers
	private final class MapListAdapter extends ArrayAdapter<MapProductEntry> implements StickyListHeadersAdapter {
		/**
		 * Indexed by ProductState ordinal, so the array's order must follow the enum's order.
		 */
		private final String[] stateNames = getResources().getStringArray(R.array.map_states);
		
		public MapListAdapter(Context context, List<MapProductEntry> values) {
			super(context, R.layout.styles_listview_row, values);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.styles_listview_row, null);
			MapProductEntry curMap = getItem(position);
			((TextView) convertView.findViewById(R.id.listview_file_text)).setText(
					curMap.title + " (" + stateNames[curMap.state.ordinal()] + ")");
			return convertView;
		}
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.styles_listview_header, null);
			((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).category);
			return convertView;
		}
		
		@Override
		public long getHeaderId(int position) {
			// Rows with equal ids share one sticky header. The ids therefore group by category,
			// which relies on the sort keeping each category contiguous.
			return getItem(position).category.hashCode();
		}
	}
}
