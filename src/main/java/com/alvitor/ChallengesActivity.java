/*
 * Builds the challenges screen once, in onCreate, from RemoteConfig.getChallenges. Each map key
 * becomes a bold heading view in the container, followed by one plain view per challenge in that
 * key's list. The toolbar's up arrow goes back.
 */
package com.alvitor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Lists the challenges of the remote config, each key as a heading with its challenges under it.
 */
public class ChallengesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is installed as the action bar before getSupportActionBar is used, so the up
        // arrow and the title land on it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.challenges);

        LinearLayout container = findViewById(R.id.container);
        // Headings follow the order in which the map iterates its keys, and each key's challenges
        // keep their list order.
        for (Map.Entry<String, List<Challenge>> group : RemoteConfig.getChallenges().entrySet()) {
            TextView heading = new TextView(this);
            heading.setTypeface(null, Typeface.BOLD);
            heading.setText(group.getKey());
            container.addView(heading);
            for (Challenge challenge : group.getValue()) {
                TextView row = new TextView(this);
                // Title and description share one row, split by a newline, e.g. "First find" over
                // "Add one chest today.".
                row.setText(challenge.getTitle() + "\n" + challenge.getDescription());
                container.addView(row);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow acts as back; super still runs so the default handling is kept.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
