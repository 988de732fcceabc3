/*
 * Robolectric tests for the two drawer screens that list data: the top-contributor ranking,
 * fetched from the test server, and the challenges, read from the published config. rows collects
 * the text of every view in a screen's container, so the assertions compare the exact rendered
 * rows, headings included.
 */
package com.alvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Casts each child to TextView; both screens add only TextViews to the container.
     */
    private static List<String> rows(AppCompatActivity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void topContributorsListsUsersRankedByValidContributions() throws Exception {
        TestSupport.publish();
        // Signs in as the admin so that the approval calls below are accepted.
        FirebaseAuth.getInstance().signIn(TestSupport.ADMIN_UID, "Admin");
        String token = FirebaseAuth.getInstance().getAccessToken(true).getResult().getToken();
        for (int id : new int[] {200, 3}) { // Alice's second, Carol's first
            Request approve = new Request.Builder()
                    .url(RemoteConfig.getString("api_host") + "/v1/contributions/" + id + "/admin-approve")
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"idToken\":\"" + token + "\"}"))
                    .build();
            // Each approval must succeed before the screen opens, or the ranking would be computed
            // without it.
            try (Response response = MainActivity.client.newCall(approve).execute()) {
                assertEquals(200, response.code());
            }
        }

        final TopContributorActivity activity = Robolectric.buildActivity(TopContributorActivity.class).setup().get();
        // The list arrives asynchronously, so the test polls until the first row appears.
        TestSupport.waitFor(() -> !rows(activity).isEmpty());
        assertEquals(Arrays.asList("1. Alice: 2 contributions", "2. Carol: 1 contributions"), rows(activity));
        // The loading dialog must have been dismissed once the rows are shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("s"));
    }

    @Test
    public void topContributorsServerDownShowsSnackbarAndNoRows() throws Exception {
        // Points the API at an address expected to refuse connections, so the request fails and
        // the null-list path runs.
        TestSupport.publishConfig("http://127.0.0.1:1");
        final TopContributorActivity activity = Robolectric.buildActivity(TopContributorActivity.class).setup().get();
        // The failure must surface as the server-down snackbar.
        TestSupport.awaitSnackbar(activity, R.string.server_down);
        // No rows are added when the list is null.
        assertEquals(0, rows(activity).size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("s"));
    }

    @Test
    public void challengesShowsEachKeyAsHeadingWithItsChallengesUnder() throws Exception {
        // The challenges come from the config alone, so the unreachable API host does not affect
        // this screen.
        TestSupport.publishConfig("http://127.0.0.1:1");
        ChallengesActivity activity = Robolectric.buildActivity(ChallengesActivity.class).setup().get();
        // Expected order: each heading, then that key's challenges, each as title and description
        // joined by a newline.
        assertEquals(Arrays.asList("daily", "First find\nAdd one chest today.", "Thirsty\nReport a vending machine.",
                "weekly", "Reviewer\nApprove five pending contributions."), rows(activity));
    }
}
