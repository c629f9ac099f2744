/*
 * Lets the user walk the folder tree and pick one folder. onCreate resolves the start folder,
 * wires the list and the select button, then calls showFolder. showFolder is the only writer of
 * currentFolder and entries. Because list positions index straight into entries, every move
 * rebuilds the entries and the adapter's rows together.
 */
package com.torsaria.oamdl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker. Opens at the extra START_PATH, or at its nearest existing parent folder, and lists
 * the sub-folders of the shown folder below an entry that goes one folder up. Choosing returns the
 * shown folder as the extra RESULT_PATH; backing out leaves the result at RESULT_CANCELED.
 */
public class FileDialog extends Activity 
{
	private TextView 	pathText 		= null;
	private ListView 	folderList 		= null;
	/**
	 * The folder currently shown, whose path the select button returns. showFolder sets it at the
	 * end of onCreate, before any click can happen.
	 */
	private File 		currentFolder 	= null;
	/**
	 * Runs parallel to the adapter's rows: row i opens entries.get(i), so the "../" row must be
	 * added to both lists or to neither.
	 */
	private List<File> 	entries 		= new ArrayList<File>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_dialog);
		
		pathText = (TextView)findViewById(R.id.txtPath);
		folderList = (ListView)findViewById(R.id.lstFolders);
		
		String startPath = getIntent().getStringExtra("START_PATH");
		// getAbsoluteFile lets a relative path climb upward. For example, a/b/missing climbs to
		// a/b if that folder exists. The filesystem root has no parent, so the loop always ends.
		File folder = new File(startPath == null || startPath.isEmpty() ? "/" : startPath).getAbsoluteFile();
		while(!folder.isDirectory() && folder.getParentFile() != null)
		{
			folder = folder.getParentFile();
		}
		
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showFolder(entries.get(position));
			}
		});
		
		findViewById(R.id.btnSelectFolder).setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", currentFolder.getPath()));
				finish();
			}
		});
		
		showFolder(folder);
	}
	
	private void showFolder(File folder)
	{
		currentFolder = folder;
		pathText.setText(folder.getPath());
		
		List<String> names = new ArrayList<String>();
		entries.clear();
		// The root has no parent, so it shows no "../" row and its subfolders start at row 0.
		if(folder.getParentFile() != null)
		{
			entries.add(folder.getParentFile());
			names.add("../");
		}
		
		// listFiles gives null for an unreadable folder, which leaves only the "../" row. Sorting
		// orders by path name, and plain files are skipped.
		File[] subFolders = folder.listFiles();
		if(subFolders != null)
		{
			Arrays.sort(subFolders);
			for(File subFolder : subFolders)
			{
				if(subFolder.isDirectory())
				{
					entries.add(subFolder);
					names.add(subFolder.getName() + "/");
				}
			}
		}
		folderList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
