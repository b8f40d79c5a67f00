/*
 * Shows one folder as a ListView: onCreate lists the folder named by the "filepath" extra, sorted,
 * and keeps the File array so a tapped row's position maps back to its file. Taps start either
 * another folder screen or a view intent for the file.
 */
package com.zaldabex.wifiviewerV2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the subfolders and files under the "filepath" extra by name. A tap on a subfolder opens
 * this screen again on it; a tap on a file opens it in a viewer app through the FileProvider.
 */
public class folder extends Activity {
	/**
	 * Same order as the list rows, so a row's position indexes it.
	 */
	private File[] m_Files;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing or unreadable folder gives an empty list.
		m_Files = new File(getIntent().getStringExtra("filepath")).listFiles();
		if (m_Files == null)
			m_Files = new File[0];
		// File sorts by path, so entries of one folder come out by name.
		Arrays.sort(m_Files);

		List<String> names = new ArrayList<String>();
		for (File file : m_Files)
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = m_Files[position];
				Intent intent = new Intent();
				if (file.isDirectory()) {
					intent.putExtra("filepath", file.getPath());
					intent.setClass(folder.this, folder.class);
				} else {
					// The authority is the package name plus ".fileprovider" and must match the
					// app's declared provider.
					Uri uri = FileProvider.getUriForFile(folder.this, getPackageName() + ".fileprovider", file);
					String name = file.getName();
					// Text after the last dot picks the type; a name with no dot uses the whole
					// name, and an unknown extension gives a null type.
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, type);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivity(intent);
			}
		});
		setContentView(listView);
	}
}
