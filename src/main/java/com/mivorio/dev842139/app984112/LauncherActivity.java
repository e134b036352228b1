/*
 * Shows a plain list built from TITLES and, when a row is tapped, opens the screen whose class
 * name is the package name plus the matching SCREENS entry. IntentFactory.openAppLink also reads
 * SCREENS to match the hosts of app links.
 */
package com.mivorio.dev842139.app984112;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the one tapped. It is the parent
 * that R.array.activity_000_classes names for every screen.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are matched by index: entry i of TITLES labels entry i of SCREENS. Both
     * arrays must keep the same length and order, or a tap opens the wrong screen or runs past the
     * end.
     */
    static final String[] SCREENS = {"Website742546", "Facebook68714", "Audio542675", "Audio542680"};
    static final int[] TITLES = {
            R.string.Website742546_activity_title, R.string.Facebook68714_activity_title,
            R.string.Audio542675_activity_title, R.string.Audio542680_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] labels = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            labels[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, which equals the index into labels and SCREENS. If a
                // name has no activity declared in the manifest, startActivity throws
                // ActivityNotFoundException.
                startActivity(new Intent().setClassName(LauncherActivity.this, getPackageName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
