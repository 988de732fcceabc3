/*
 * Robolectric tests of the pending-edits screen, each run against an API server freshly seeded
 * before the test. Each test opens the activity through open(), which signs in if a uid is given
 * and runs the main looper until the list shows three rows and the map has markers. The tests then
 * click views, confirm dialogs, and check row text, marker titles, visibility and alpha, and the
 * server's pending approvals fetched over HTTP. The helpers read this state from the live view
 * tree and the map that the app draws on.
 */
package com.alvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.moshi.Types;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Request;

/**
 * The tall qualifier matters because rows() reads only the RecyclerView's attached children; on a
 * shorter screen the third row would not be laid out, and open() would wait until it timed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to show all three rows
public class PendingEditsActivityTest {
    /**
     * These are the vote button labels as the app renders them: a word followed by one code point.
     * A row ends in UNAPPROVE when the signed-in user has already approved that contribution.
     */
    private static final String APPROVE = "Approve " + new String(Character.toChars(0x1F44D));
    private static final String UNAPPROVE = "Remove approval " + new String(Character.toChars(0x1F44E));
    // Pending ids 2, 3, 200 (the seed) and the published entities 1-5 (map_entities_json).
    private static final LatLng P2 = new LatLng(-20.0, 35.75), P3 = new LatLng(41.0, 100.5), P200 = new LatLng(-5.5, -110.0);
    /**
     * marker() matches positions by exact LatLng equality, so these values must equal the fixture
     * coordinates exactly.
     */
    private static final LatLng[] PUBLISHED = {new LatLng(12.5, -40.25), new LatLng(30.0, 15.5),
            new LatLng(41.0, 100.0), new LatLng(-35.25, -75.0), new LatLng(-55.0, 118.5)};

    /**
     * Runs before each test so nothing carries over between tests: the static admin flag is
     * cleared, and a fresh server is started from the seed, which undoes approvals made by earlier
     * tests.
     */
    @Before
    public void publish() throws Exception {
        MapsActivity.isAdmin = false;
        TestSupport.publish();
    }

    @Test
    public void listsPendingRowsInTabsAfterLoadingAndReportsServerDown() throws Exception {
        PendingEditsActivity a = open("uid-alice", "Alice");
        // The latest dialog is the loading dialog; because open() waited for the rows, it has
        // already been dismissed.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.please_wait), shadowOf(loading).getMessage().toString());
        assertFalse(loading.isShowing());
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals("List Map", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        // Rows follow pending ids 2, 3 and 200; the signed-in user has already approved id 2, so
        // that row offers removal.
        assertEquals(Arrays.asList(
                "Added by: Bob|New Vending machine|2 / 10 approvals|" + UNAPPROVE,
                "Added by: Carol|Move Chest|0 / 10 approvals|" + APPROVE,
                "Added by: Alice|Remove Vending machine|1 / 10 approvals|" + APPROVE), rows(a));

        // Nothing is expected to listen on loopback port 1, so the fetch fails to connect.
        TestSupport.publishConfig("http://127.0.0.1:1");
        // setup() runs the lifecycle up to resume; the fetch fails off the main thread, and
        // awaitSnackbar runs the looper until the message appears.
        PendingEditsActivity down = Robolectric.buildActivity(PendingEditsActivity.class).setup().get();
        TestSupport.awaitSnackbar(down, R.string.server_down);
        assertNull(((ViewPager) down.findViewById(R.id.pager)).getAdapter());
        // An error status's body is no pending list.
        TestSupport.publishConfig("http://127.0.0.1:" + TestSupport.server.getPort() + "/missing");
        PendingEditsActivity missing = Robolectric.buildActivity(PendingEditsActivity.class).setup().get();
        TestSupport.awaitSnackbar(missing, R.string.server_down);
        assertNull(((ViewPager) missing.findViewById(R.id.pager)).getAdapter());
    }

    /**
     * Toggling only_show_mine filters both the list and the pending markers to the user's own
     * contributions; toggling it back restores them and must not add markers a second time.
     */
    @Test
    public void onlyMineFiltersListAndMarkersAndRedrawAddsNoDuplicates() throws Exception {
        PendingEditsActivity a = open("uid-alice", "Alice");
        GoogleMap map = TestSupport.map(a.findViewById(R.id.map));
        a.findViewById(R.id.only_show_mine).performClick();
        // The filter shows up only after layout passes, so the test polls rather than asserting
        // straight away.
        until(() -> rows(a).size() == 1);
        assertEquals("Added by: Alice|Remove Vending machine|1 / 10 approvals|" + APPROVE, rows(a).get(0));
        // shown() reports P2, P3 and P200 in that order; only 200 was added by the signed-in user.
        assertEquals("false false true", shown(map));

        a.findViewById(R.id.only_show_mine).performClick();
        until(() -> rows(a).size() == 3);
        assertEquals("true true true", shown(map));
        // One marker each: a redraw reuses equal entities' markers, and pending 2 and 3 are not
        // the published entities 2 and 3.
        assertEquals(PUBLISHED.length + 3, map.getMarkers().size());
    }

    @Test
    public void voteNeedsSignInThenApprovesOrUnapprovesFromListAndMap() throws Exception {
        // No sign-in happens here, and publishConfig already signed out, so the activity runs
        // signed out.
        PendingEditsActivity out = open(null, null);
        // A signed-out vote shows sign_in_required instead of sending a request.
        row(out, 0).findViewById(R.id.validate_btn).performClick();
        TestSupport.awaitSnackbar(out, R.string.sign_in_required);

        PendingEditsActivity a = open("uid-alice", "Alice");
        GoogleMap map = TestSupport.map(a.findViewById(R.id.map));
        row(a, 2).findViewById(R.id.validate_btn).performClick(); // id 200, not yet approved
        // The count goes from 1 to 2 and the label flips; the marker title mirrors the row's
        // count.
        until(() -> rows(a).get(2).endsWith("2 / 10 approvals|" + UNAPPROVE));
        assertEquals("2 / 10 approvals", marker(map, P200).getTitle());
        row(a, 0).findViewById(R.id.validate_btn).performClick(); // id 2, approved by Alice
        until(() -> rows(a).get(0).endsWith("1 / 10 approvals|" + APPROVE));
        assertEquals("1 / 10 approvals", marker(map, P2).getTitle());
        // Published entity 2 keeps its type title, so the vote on pending id 2 did not touch it.
        assertEquals("Vending machine", marker(map, PUBLISHED[1]).getTitle()); // published id 2
        // Another object for contribution 200: its Long id (above 127) is not the drawn one's.
        Contribution again = MainActivity.moshi.adapter(Contribution.class).fromJson("{\"id\":200,\"type\":\"VENDING_MACHINE\"}");
        // Passes only if updateMarkers finds the drawn marker by the id's value, because this
        // object carries a separate Long.
        again.setApprovalsManualCount(5);
        ((PendingEditsMapFragment) a.getSupportFragmentManager().getFragments().get(1)).updateMarkers(again);
        assertEquals("5 / 10 approvals", marker(map, P200).getTitle());

        // A marker click fills the detail pane beside the map, which holds its own vote button.
        map.getOnMarkerClickListener().onMarkerClick(marker(map, P3));
        TextView vote = mapPane(a).findViewById(R.id.validate_btn);
        assertEquals(APPROVE, vote.getText().toString());
        vote.performClick();
        // Signing out between the click and the confirmation makes the token request fail, so
        // error_default is shown and no vote reaches the server.
        FirebaseAuth.getInstance().signOut(); // so the token task fails
        confirm();
        TestSupport.awaitSnackbar(a, R.string.error_default);
        FirebaseAuth.getInstance().signIn("uid-alice", "Alice");
        // After signing back in, the marker is clicked again to refresh the pane before voting a
        // second time.
        map.getOnMarkerClickListener().onMarkerClick(marker(map, P3));
        vote.performClick();
        confirm();
        until(() -> rows(a).get(1).endsWith("1 / 10 approvals|" + UNAPPROVE));
        assertEquals("1 / 10 approvals", marker(map, P3).getTitle());
        // The server now reflects both votes: id 2 has lost the user's approval, and ids 3 and 200
        // have gained it, with 200's appended after the existing one.
        assertEquals("{2=[uid-carol], 3=[uid-alice], 200=[uid-bob, uid-alice]}", serverApprovals().toString());
    }

    /**
     * show_on_map switches the pager to the map page and centres on the row's position at zoom 5;
     * published markers are drawn at alpha 0.4 and pending ones at full alpha.
     */
    @Test
    public void showOnMapCentresMapTabWithPublishedFadedAndPendingFull() throws Exception {
        PendingEditsActivity a = open(null, null);
        GoogleMap map = TestSupport.map(a.findViewById(R.id.map));
        row(a, 2).findViewById(R.id.show_on_map_btn).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(P200, map.getCameraPosition().target);
        assertEquals(5f, map.getCameraPosition().zoom, 0f);
        Map<LatLng, Float> expected = new HashMap<>();
        for (LatLng p : PUBLISHED) expected.put(p, 0.4f);
        for (LatLng p : new LatLng[]{P2, P3, P200}) expected.put(p, 1f);
        Map<LatLng, Float> alphas = new HashMap<>();
        // Marker alphas are keyed by position; every published and pending position is distinct,
        // so no entry is overwritten.
        for (Marker m : map.getMarkers()) alphas.put(m.getPosition(), m.getAlpha());
        assertEquals(expected, alphas);
    }

    @Test
    public void onlyAdminsSeeAdminButtonsWhichApproveOrRemoveAfterConfirm() throws Exception {
        PendingEditsActivity user = open("uid-alice", "Alice");
        GoogleMap userMap = TestSupport.map(user.findViewById(R.id.map));
        userMap.getOnMarkerClickListener().onMarkerClick(marker(userMap, P2));
        // For a non-admin, the admin controls in the pane are hidden.
        assertEquals(View.GONE, mapPane(user).findViewById(R.id.admin_wrapper).getVisibility());

        // The flag is set before the activity is built; the @Before hook resets it for later
        // tests.
        MapsActivity.isAdmin = true;
        // ADMIN_UID is the uid that TestSupport.publish passes to the server as an admin.
        PendingEditsActivity a = open(TestSupport.ADMIN_UID, "Admin");
        GoogleMap map = TestSupport.map(a.findViewById(R.id.map));
        map.getOnMarkerClickListener().onMarkerClick(marker(map, P2));
        assertEquals(View.VISIBLE, mapPane(a).findViewById(R.id.admin_wrapper).getVisibility());
        mapPane(a).findViewById(R.id.admin_validate_btn).performClick();
        // Before the confirmation, contribution 2 is still pending on the server, so the admin
        // button alone sends nothing.
        assertTrue(serverApprovals().containsKey(2L));
        confirm();
        until(() -> !serverApprovals().containsKey(2L));

        map.getOnMarkerClickListener().onMarkerClick(marker(map, P3));
        // Removal also needs the confirmation dialog before the server drops the contribution.
        mapPane(a).findViewById(R.id.admin_remove_btn).performClick();
        confirm();
        until(() -> !serverApprovals().containsKey(3L));
        // Bob's 2 became VALID; Carol's 3 is gone, not VALID.
        assertEquals("[{\"name\":\"Alice\",\"contributions\":1},{\"name\":\"Bob\",\"contributions\":1}]", get("/v1/users/top"));
    }

    /**
     * When uid is null the activity runs signed out. The wait covers the map view, the three
     * laid-out rows and the drawn markers, all of which appear asynchronously.
     */
    private static PendingEditsActivity open(String uid, String name) throws Exception {
        if (uid != null) FirebaseAuth.getInstance().signIn(uid, name);
        PendingEditsActivity a = Robolectric.buildActivity(PendingEditsActivity.class).setup().get();
        until(() -> a.findViewById(R.id.map) != null && rows(a).size() == 3
                && !TestSupport.map(a.findViewById(R.id.map)).getMarkers().isEmpty());
        return a;
    }

    /** Idles the main looper, moving its clock on so layout passes and snackbars run. */
    private static void until(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(() -> {
            // idleFor moves the paused looper's clock 20 ms on every poll, so posted work that is
            // delayed, such as layout passes and snackbars, also runs; waitFor's own idle() only
            // runs tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    private static View row(PendingEditsActivity a, int i) {
        // findViewByPosition returns null for a position that is not laid out; the tall qualifier
        // keeps all three rows on screen.
        return ((RecyclerView) a.findViewById(R.id.list)).getLayoutManager().findViewByPosition(i);
    }

    /** Each row as the user reads it: added by | state | approvals | vote label. */
    private static List<String> rows(PendingEditsActivity a) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.list);
        // Until the list view exists, this returns an empty list, which keeps open()'s wait
        // looping.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            rows.add(text(r, R.id.added_by) + "|" + text(r, R.id.edit_type) + "|"
                    + text(r, R.id.validation_cont) + "|" + text(r, R.id.validate_btn));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View mapPane(PendingEditsActivity a) {
        // The detail pane's views share the map view's parent, so lookups start there.
        return (View) a.findViewById(R.id.map).getParent();
    }

    private static Marker marker(GoogleMap map, LatLng at) {
        for (Marker m : map.getMarkers()) if (m.getPosition().equals(at)) return m;
        // A missing marker fails the test and names the position it looked for.
        throw new AssertionError("no marker at " + at);
    }

    /** Visibility of the markers of pending 2, 3 and 200. */
    private static String shown(GoogleMap map) {
        return marker(map, P2).isVisible() + " " + marker(map, P3).isVisible() + " " + marker(map, P200).isVisible();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String get(String path) throws Exception {
        // Uses the api_host from the currently published config, so requests reach the server
        // started for this test.
        Request request = new Request.Builder().url(RemoteConfig.getString("api_host") + path).build();
        return MainActivity.client.newCall(request).execute().body().string();
    }

    /** The server's pending contributions: id to the uids that approved it. */
    private static Map<Long, List<String>> serverApprovals() throws Exception {
        List<Contribution> pending = MainActivity.moshi.<List<Contribution>>adapter(
                Types.newParameterizedType(List.class, Contribution.class)).fromJson(get("/v1/contributions/pending"));
        // A TreeMap orders the ids ascending, which keeps the toString compared in the voting test
        // stable.
        Map<Long, List<String>> out = new java.util.TreeMap<>();
        for (Contribution c : pending) {
            List<String> uids = new ArrayList<>();
            for (Approval ap : c.getApprovals()) uids.add(ap.getUser().getFirebaseId());
            out.put(c.getId(), uids);
        }
        return out;
    }
}
