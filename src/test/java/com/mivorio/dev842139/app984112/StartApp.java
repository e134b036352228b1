/*
 * Prints the launcher's title and rows. When the row system property holds a number, it also taps
 * that row and opens the screen the tap starts. The started intent's class is loaded by name and
 * built as an activity. AudioService is bound before that build, and TestHost.runServices then
 * delivers the services the screen started before its title is printed.
 */
package com.mivorio.dev842139.app984112;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app in Robolectric, its host here, opens the launcher and
 * prints what it shows. With -Drow=N it taps row N and prints the title of the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Takes the ListView as the first child of the content frame, so the launcher must set it
        // as its root content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter rows = list.getAdapter();
        System.out.println("Screen: " + launcher.getSupportActionBar().getTitle());
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  row " + i + ": " + rows.getItem(i));
        }
        // An unset or empty property stops after the listing. Any other value must parse as an
        // int.
        String row = System.getProperty("row");
        if (row == null || row.isEmpty()) {
            return;
        }
        int position = Integer.parseInt(row);
        // Robolectric records the activity the tap starts instead of launching it, and
        // getNextStartedActivity reads that record.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Tapped row " + position + ": " + rows.getItem(position));
        Class<?> screenClass = Class.forName(intent.getComponent().getClassName());
        // Bound before the screen is built, so the screen can bind to the running service during
        // setup.
        AudioService audio = TestHost.bindAudioService();
        Activity screen = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
        TestHost.runServices(audio);
        System.out.println("Opened: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
    }
}
