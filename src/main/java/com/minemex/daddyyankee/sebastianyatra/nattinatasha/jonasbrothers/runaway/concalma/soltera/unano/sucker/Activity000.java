/*
 * Shows the home screen's list of screen titles and, on a tap, starts the screen whose class name
 * sits at the same position in a second resource array.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by title and opens the one tapped.
 */
public class Activity000 extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // This array must line up with the titles array used below, entry for entry: a tap at
        // position n starts classNames[n], so each title needs a class name at its index.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_screen_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // setClassName looks the class up inside this app's own package, so each entry
                // must be a fully qualified class name.
                intent.setClassName(Activity000.this, classNames[position]);
                startActivity(intent);
            }
        });
    }
}
