/*
 * Shows the five audio screens as a plain text list and starts the one the user taps. SCREENS and
 * TITLES are parallel arrays, and the position of a tapped title indexes SCREENS directly, so both
 * arrays must keep the same length and order.
 */
package com.obnenex.mcruanzinho;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's first screen: lists the audio screens by their titles and opens the one tapped. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private static final Class<?>[] SCREENS = {
            Audio408597.class, Audio408599.class, Audio408601.class, Audio409590.class, Audio414427.class };
    private static final int[] TITLES = {
            R.string.Audio408597_activity_title, R.string.Audio408599_activity_title,
            R.string.Audio408601_activity_title, R.string.Audio409590_activity_title,
            R.string.Audio414427_activity_title };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved from string resources in onCreate, so they follow the current
        // locale.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: tapping the third row, position 2, starts Audio408601, whose title is
        // TITLES[2].
        startActivity(new Intent(this, SCREENS[position]));
    }
}
