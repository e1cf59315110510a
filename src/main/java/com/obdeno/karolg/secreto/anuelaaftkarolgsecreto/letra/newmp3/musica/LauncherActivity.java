/*
 * Opens the app with a plain list of screen titles and starts the matching activity when one is
 * tapped. SCREENS and TITLES are parallel arrays: the tapped row's position indexes both of them.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {

	/**
	 * Activities in list order. This must stay the same length and order as TITLES.
	 */
	private static final Class<?>[] SCREENS = {
			Audio467786.class,
			Audio467790.class,
			Audio467798.class,
			Audio467801.class,
			Audio467803.class,
	};
	/**
	 * Title string resources, one per entry in SCREENS at the same index.
	 */
	private static final int[] TITLES = {
			R.string.Audio467786_activity_title,
			R.string.Audio467790_activity_title,
			R.string.Audio467798_activity_title,
			R.string.Audio467801_activity_title,
			R.string.Audio467803_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolves the resources once, so the adapter holds plain strings.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is the index into SCREENS.
				startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
