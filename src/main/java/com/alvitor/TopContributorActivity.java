/*
 * Shows a non-cancelable loading dialog, then fetches the ranking asynchronously with the shared
 * OkHttp client and parses it with Moshi into TopContributor items. Back on the main thread it
 * dismisses the dialog and adds one numbered row per contributor. A network failure and a body
 * that cannot be parsed both become a null list, which shows the server-down snackbar instead of
 * rows.
 */
package com.alvitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lists the users ranked by their validated contributions, from GET /v1/users/top.
 */
public class TopContributorActivity extends AppCompatActivity {

    /**
     * One element of the JSON array; Moshi fills the fields by their names.
     */
    static class TopContributor {
        String name;
        long contributions;
    }

    /**
     * OkHttp callbacks run on a background thread, so views are touched only inside runnables
     * posted to this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.top_contributors);

        loadingDialog = LoadingDialog.newInstance(getString(R.string.please_wait));
        // The tag lets the fragment be found again; the tests check that no fragment with it
        // remains once loading ends.
        loadingDialog.show(getSupportFragmentManager(), "s");
        Request request = new Request.Builder()
                .url(RemoteConfig.getString("api_host") + "/v1/users/top")
                .get()
                .build();
        MainActivity.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showList(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stays null if reading or parsing throws, e.g. when the body is not a JSON array.
                List<TopContributor> contributors = null;
                try {
                    contributors = MainActivity.moshi.<List<TopContributor>>adapter(
                            Types.newParameterizedType(List.class, TopContributor.class))
                            .fromJson(response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the response is released whether or not parsing
                    // succeeds.
                    response.close();
                }
                showList(contributors);
            }
        });
    }

    /**
     * A null list means the server could not be reached or read.
     */
    private void showList(final List<TopContributor> contributors) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dismissed before either branch, so the dialog closes on failure as well as on
                // success.
                loadingDialog.dismiss();
                if (contributors == null) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.server_down));
                    return;
                }
                LinearLayout container = findViewById(R.id.container);
                // Ranks start at 1 and follow list order, so the server's order is the ranking;
                // e.g. index 0 becomes rank 1.
                for (int i = 0; i < contributors.size(); i++) {
                    TextView row = new TextView(TopContributorActivity.this);
                    row.setText(getString(R.string.contributor_rank, i + 1, contributors.get(i).name, contributors.get(i).contributions));
                    container.addView(row);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
