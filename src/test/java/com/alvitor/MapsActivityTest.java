/*
 * Robolectric tests that drive MapsActivity through its map fragment, navigation drawer, dialogs
 * and the test API server. open calls TestSupport.publish, grants the storage and location
 * permissions, builds the activity and waits for the GoogleMap, and signs in if a uid is given;
 * the sign-in helpers play the sign-in screen's result back to the activity. Markers are found by
 * a piece of their snippet, and what reached the server is checked by fetching the signed-in
 * user's own contributions and reading the newest one. Several tests stop the server or sign out
 * partway through to reach the error branches.
 */
package com.alvitor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Granted together in open; the denial test builds its activity without granting them.
     */
    private static final String[] PERMISSIONS = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION};
    /**
     * Set by open and used by every helper, so each test must call open or build its own activity
     * first.
     */
    private MapsActivity activity;
    private GoogleMap map;

    /** Opens the map with its permissions granted, signed in as uid when it isn't null. */
    private void open(String uid, String name) throws Exception {
        TestSupport.publish();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // A one-element array lets the lambda hand the map out; getMapAsync delivers it later,
        // hence the wait that follows.
        final GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> ready[0] = googleMap);
        TestSupport.waitFor(() -> ready[0] != null);
        map = ready[0];
        // A null uid leaves the map signed out.
        if (uid != null) {
            signIn(uid, name);
        }
    }

    /** Plays the sign-in screen: the drawer item starts it, and it answers with its result. */
    private void signInResult(String uid, String name, int resultCode, Intent data) {
        // The drawer's sign-in item must start the sign-in intent; the test checks its action and
        // then answers it.
        drawerItem(R.id.menu_sign_in);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.firebase.ui.auth.SIGN_IN", signIn.getAction());
        if (uid != null) {
            // Signing the test auth in before the result is delivered makes RESULT_OK look like a
            // real sign-in; a null uid stays signed out for the failure cases.
            FirebaseAuth.getInstance().signIn(uid, name);
        }
        shadowOf(activity).receiveResult(signIn, resultCode, data);
    }

    private void signIn(String uid, String name) throws Exception {
        signInResult(uid, name, Activity.RESULT_OK, null);
        // Sign-in counts as finished once the pending-count header becomes visible.
        TestSupport.waitFor(() -> header(R.id.pending_edit_count).getVisibility() == View.VISIBLE);
    }

    private void awaitPendingDialog() throws Exception {
        // Waits until the latest alert dialog carries the pending title, which the tests expect
        // after a successful submission, then accepts it.
        TestSupport.waitFor(() -> activity.getString(R.string.pending).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        confirm(DialogInterface.BUTTON_POSITIVE);
    }

    private TextView header(int id) {
        // Header views live in the NavigationView's first header, not in the activity layout.
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(id);
    }

    /**
     * Fires a drawer menu item as if it had been tapped.
     */
    private void drawerItem(int id) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Returns the first marker whose snippet contains the text, and fails the test if none does.
     */
    private Marker marker(String snippetPart) {
        for (Marker m : map.getMarkers()) {
            if (m.getSnippet().contains(snippetPart)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + snippetPart);
    }

    private static void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test reads the results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Calls POST /v1/users as the current user and returns the contributions list from the raw
     * JSON, read as maps so that fields like state and lat can be checked directly.
     */
    private List<Map<String, Object>> myContributions() throws Exception {
        UserRequest request = new UserRequest();
        request.setIdToken(FirebaseAuth.getInstance().getAccessToken(true).getResult().getToken());
        okhttp3.Response response = MainActivity.client.newCall(new okhttp3.Request.Builder()
                .url(RemoteConfig.getString("api_host") + "/v1/users")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        MainActivity.moshi.adapter(UserRequest.class).toJson(request))).build()).execute();
        // Moshi reads untyped JSON numbers as Double, which is why the tests compare lat and lng
        // with values like 1.0 and 20.0.
        return (List<Map<String, Object>>) ((Map<String, Object>) MainActivity.moshi.adapter(Object.class)
                .fromJson(response.body().string())).get("contributions");
    }

    private Map<String, Object> newest() throws Exception {
        List<Map<String, Object>> mine = myContributions();
        // The last entry is taken as the contribution just sent.
        return mine.get(mine.size() - 1);
    }

    @Test
    public void mapShowsPublishedEntitiesOverAssetTiles() throws Exception {
        open(null, null);
        // Signed out, the map shows five markers.
        assertEquals(5, map.getMarkers().size());
        Marker machine = marker("Added by: Bob\nLast modified by: Alice");
        assertEquals("Vending machine", machine.getTitle());
        // Markers are draggable; a drag is how a move is proposed.
        assertTrue(machine.isDraggable());
        assertEquals(R.drawable.ic_vending_machine, machine.getIcon().getResourceId());
        // The first tile overlay must use the asset-backed provider.
        assertTrue(map.getTileOverlayOptions().get(0).getTileProvider() instanceof CustomMapTileProvider);

        // The info window's first two children show the title, then the snippet.
        ViewGroup contents = (ViewGroup) map.getInfoWindowAdapter().getInfoContents(machine);
        assertEquals("Vending machine", ((TextView) contents.getChildAt(0)).getText().toString());
        assertEquals(machine.getSnippet(), ((TextView) contents.getChildAt(1)).getText().toString());
    }

    @Test
    public void showButtonAndDrawerSwitchesHideMarkers() throws Exception {
        open(null, null);
        // The show button hides every marker; a second click restores them before the switches are
        // tried.
        activity.findViewById(R.id.show).performClick();
        for (Marker m : map.getMarkers()) {
            assertFalse(m.isVisible());
        }
        activity.findViewById(R.id.show).performClick();

        NavigationView nav = activity.findViewById(R.id.navigation_view);
        ((SwitchCompat) nav.getMenu().findItem(R.id.nav_show_chest).getActionView().findViewById(R.id.switch_)).setChecked(false);
        for (Marker m : map.getMarkers()) {
            assertEquals(m.getTitle().equals("Vending machine"), m.isVisible());
        }
        ((SwitchCompat) nav.getMenu().findItem(R.id.nav_show_vending_machines).getActionView().findViewById(R.id.switch_)).setChecked(false);
        ((SwitchCompat) nav.getMenu().findItem(R.id.nav_show_chest).getActionView().findViewById(R.id.switch_)).setChecked(true);
        for (Marker m : map.getMarkers()) {
            assertEquals(m.getTitle().equals("Chest"), m.isVisible());
        }
    }

    @Test
    public void deniedPermissionsAskAgainAndGrantedStartTheMap() throws Exception {
        TestSupport.publish();
        // Built without granted permissions, so the activity asks for them with request code 1.
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        Object asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial opens a dialog whose positive button asks again; a new request object proves
        // there was a second ask.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once the permissions are granted, the map starts and shows the same five markers that
        // open sees.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        final GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> ready[0] = googleMap);
        TestSupport.waitFor(() -> ready[0] != null);
        assertEquals(5, ready[0].getMarkers().size());
    }

    @Test
    public void signInShowsCountsAndOwnPendingMarkersAndSignOutRestoresHeader() throws Exception {
        open(null, null);
        signIn("uid-alice", "Alice");
        // The header shows the user's name and the validated and pending counts fetched for them.
        assertEquals("Alice", header(R.id.name).getText().toString());
        assertEquals("Validated contributions: 1", header(R.id.edit_count).getText().toString());
        assertEquals("Pending contributions: 1", header(R.id.pending_edit_count).getText().toString());
        // The user's own pending contribution appears as a marker with the pending icon.
        assertEquals(R.drawable.ic_pending, marker("remove this pending").getIcon().getResourceId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_menu).getVisibility());

        // A second fetch of the same pending contribution finds it equal and adds no marker.
        signIn("uid-alice", "Alice");
        // Five published entities plus the one pending contribution give six markers.
        assertEquals(6, map.getMarkers().size());
        // isAdmin is static, so its value carries over between tests.
        assertFalse(MapsActivity.isAdmin);

        drawerItem(R.id.menu_sign_out);
        // Sign-out shows the not-signed-in header, clears the name and hides the edit menu.
        TestSupport.waitFor(() -> header(R.id.not_signed_in).getVisibility() == View.VISIBLE);
        assertEquals("", header(R.id.name).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.edit_menu).getVisibility());

        signIn(TestSupport.ADMIN_UID, "Admin");
        assertTrue(MapsActivity.isAdmin);
        // Reset so that later tests do not start as admin.
        MapsActivity.isAdmin = false;
    }

    @Test
    public void signInFailuresShowTheirMessages() throws Exception {
        open(null, null);
        // Each failed result has its own snackbar: a plain cancel, a no-network error, and any
        // other error.
        signInResult(null, null, Activity.RESULT_CANCELED, null);
        TestSupport.awaitSnackbar(activity, R.string.sign_in_cancelled);
        signInResult(null, null, Activity.RESULT_CANCELED,
                IdpResponse.from(new FirebaseUiException(ErrorCodes.NO_NETWORK, "offline")).toIntent());
        TestSupport.awaitSnackbar(activity, R.string.no_internet_connection);
        signInResult(null, null, Activity.RESULT_CANCELED, IdpResponse.from(new IllegalStateException("boom")).toIntent());
        TestSupport.awaitSnackbar(activity, R.string.singing_unknown_error);

        // With the server stopped, a successful sign-in still fails the user fetch, and the header
        // shows the fetch error instead of a count.
        TestSupport.server.stop();
        signInResult("uid-alice", "Alice", Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> header(R.id.edit_count).getText().toString()
                .equals(activity.getString(R.string.fetch_edits_error)));
    }

    @Test
    public void addingAChestSendsItWhereTheCameraStops() throws Exception {
        open("uid-dave", "Dave");
        // Opening and closing edit mode, then pressing back while adding, must leave the activity
        // open and add no marker.
        activity.findViewById(R.id.add_vending_machine).performClick();
        activity.findViewById(R.id.close_edit_btn).performClick();
        activity.findViewById(R.id.add_chest).performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(5, map.getMarkers().size());

        activity.findViewById(R.id.add_chest).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_mode_wrapper).getVisibility());
        // The new chest marker follows the camera, so it lands on the camera's target.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10, 20)));
        Marker added = marker("Chest\nLong press on this window");
        assertEquals(new LatLng(10, 20), added.getPosition());
        // The new marker's window belongs to no entity yet: taps on it leave the new chest as is.
        map.getOnInfoWindowClickListener().onInfoWindowClick(added);
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(added);

        // Validating asks for confirmation; once it is accepted, the server records a pending
        // chest at the camera's position.
        activity.findViewById(R.id.validate_btn).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        awaitPendingDialog();
        Map<String, Object> sent = newest();
        assertEquals("PENDING_NEW", sent.get("state"));
        assertEquals("CHEST", sent.get("type"));
        assertEquals(20.0, sent.get("lng"));
        assertEquals(new LatLng(10, 20), marker("Chest\nLong press on this window").getPosition());
        // Edit mode closes after a successful send.
        assertEquals(View.GONE, activity.findViewById(R.id.edit_mode_wrapper).getVisibility());
        // The new pending marker stays, so five markers become six.
        assertEquals(6, map.getMarkers().size());

        // With the server stopped, a second add fails with the default error and adds no marker.
        TestSupport.server.stop();
        activity.findViewById(R.id.add_vending_machine).performClick();
        activity.findViewById(R.id.validate_btn).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        TestSupport.awaitSnackbar(activity, R.string.error_default);
        assertEquals(6, map.getMarkers().size());
    }

    @Test
    public void draggingAnEntityProposesAMove() throws Exception {
        open(null, null);
        Marker chest = marker("Added by: Carol");
        LatLng original = chest.getPosition();
        GoogleMap.OnMarkerDragListener drag = map.getOnMarkerDragListener();
        drag.onMarkerDragStart(chest);
        chest.setPosition(new LatLng(1, 2));
        drag.onMarkerDragEnd(chest);
        // Signed out, the drag is undone at once and the sign-in snackbar shows.
        assertEquals(original, chest.getPosition());
        TestSupport.awaitSnackbar(activity, R.string.sign_in_required);
        // The other markers stay visible after the drag.
        assertTrue(marker("Added by: Alice").isVisible());

        signIn("uid-bob", "Bob");
        drag.onMarkerDragStart(chest);
        chest.setPosition(new LatLng(1, 2));
        drag.onMarkerDragEnd(chest);
        // The confirmation cannot be closed with back; cancelling it puts the chest back.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(original, chest.getPosition());
        assertTrue(marker("Added by: Alice").isVisible());

        // A network failure also snaps the chest back and leaves the other markers visible.
        TestSupport.server.stop();
        drag.onMarkerDragStart(chest);
        chest.setPosition(new LatLng(1, 2));
        drag.onMarkerDragEnd(chest);
        confirm(DialogInterface.BUTTON_POSITIVE);
        TestSupport.awaitSnackbar(activity, R.string.error_default);
        assertEquals(original, chest.getPosition());
        assertTrue(marker("Added by: Alice").isVisible());

        drag.onMarkerDragStart(chest);
        drag.onMarkerDragEnd(chest);
        FirebaseAuth.getInstance().signOut(); // so the token task fails
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Even when the token cannot be fetched, the other markers become visible again.
        TestSupport.waitFor(() -> marker("Added by: Alice").isVisible());

        // With the server and sign-in restored, the move is sent as PENDING_EDIT with the new
        // latitude, while the marker returns to where it was.
        TestSupport.publish();
        FirebaseAuth.getInstance().signIn("uid-bob", "Bob");
        drag.onMarkerDragStart(chest);
        chest.setPosition(new LatLng(1, 2));
        drag.onMarkerDragEnd(chest);
        confirm(DialogInterface.BUTTON_POSITIVE);
        awaitPendingDialog();
        assertEquals(original, chest.getPosition());
        Map<String, Object> sent = newest();
        assertEquals("PENDING_EDIT", sent.get("state"));
        assertEquals(1.0, sent.get("lat"));
    }

    @Test
    public void tappingAnInfoWindowReportsTheEntity() throws Exception {
        open(null, null);
        Marker machine = marker("Added by: Bob\nLast");
        LatLng at = machine.getPosition();
        // Reporting also requires sign-in.
        map.getOnInfoWindowClickListener().onInfoWindowClick(machine);
        TestSupport.awaitSnackbar(activity, R.string.sign_in_required);

        signIn("uid-carol", "Carol");
        Marker chest = marker("Added by: Carol");
        // Submits a move first, so the report below is a second contribution in the same session.
        map.getOnMarkerDragListener().onMarkerDragStart(chest);
        chest.setPosition(new LatLng(1, 2));
        map.getOnMarkerDragListener().onMarkerDragEnd(chest);
        confirm(DialogInterface.BUTTON_POSITIVE);
        awaitPendingDialog();
        // Tapping the info window asks to report the entity; after confirmation the marker stays,
        // unmoved.
        map.getOnInfoWindowClickListener().onInfoWindowClick(machine);
        confirm(DialogInterface.BUTTON_POSITIVE);
        awaitPendingDialog();
        assertTrue(map.getMarkers().contains(machine));
        assertEquals(at, machine.getPosition());
        Map<String, Object> sent = newest();
        assertEquals("PENDING_REPORT", sent.get("state"));
        assertEquals("VENDING_MACHINE", sent.get("type"));
    }

    @Test
    public void longPressingOwnPendingDeletesIt() throws Exception {
        open("uid-alice", "Alice");
        Marker pending = marker("remove this pending");
        // With the server stopped, the delete fails with its own snackbar and the marker stays.
        TestSupport.server.stop();
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(pending);
        confirm(DialogInterface.BUTTON_POSITIVE);
        TestSupport.awaitSnackbar(activity, R.string.pending_contribution_deleted_error);
        assertTrue(map.getMarkers().contains(pending));

        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(pending);
        FirebaseAuth.getInstance().signOut(); // so the token task fails
        confirm(DialogInterface.BUTTON_POSITIVE);
        // When the token fails, the test waits only for the loading dialog to close, and the
        // marker is kept.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("s") == null);
        assertTrue(map.getMarkers().contains(pending));

        TestSupport.publish();
        FirebaseAuth.getInstance().signIn("uid-alice", "Alice");
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(pending);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // With the server and sign-in back, the marker goes, the deleted snackbar shows, and one
        // contribution remains.
        TestSupport.waitFor(() -> !map.getMarkers().contains(pending));
        TestSupport.awaitSnackbar(activity, R.string.pending_contribution_deleted);
        assertEquals(1, myContributions().size());
    }

    @Test
    public void drawerLinksStartTheirScreens() throws Exception {
        open(null, null);
        String[] expected = {"https://chat.example/invite", "https://www.facebook.com/example", "https://twitter.com/example"};
        int[] links = {R.id.menu_discord, R.id.menu_facebook, R.id.menu_twitter};
        // Each link item starts a view intent for its configured address.
        for (int i = 0; i < links.length; i++) {
            drawerItem(links[i]);
            assertEquals(expected[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Once that package is installed at the given version, the same item starts the app's own
        // scheme with the page as a parameter.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 4000000;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        drawerItem(R.id.menu_facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/example", shadowOf(activity).getNextStartedActivity().getDataString());

        Class<?>[] screens = {TopContributorActivity.class, ChallengesActivity.class, PendingEditsActivity.class};
        int[] items = {R.id.menu_top_contributor, R.id.menu_challenges, R.id.menu_pending_contributions};
        // Each screen item starts its activity, checked by class name.
        for (int i = 0; i < items.length; i++) {
            drawerItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void interstitialIsTriedOnCameraMovesOnlyAfterItsGate() throws Exception {
        open(null, null);
        // Counts the failed-load lines on the Ads tag; two appear at startup.
        int noFill = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            noFill += item.msg.equals("Ad failed to load : 3") ? 1 : 0;
        }
        assertEquals(2, noFill);
        // A camera move before the gate opens must not try the interstitial.
        map.moveCamera(CameraUpdateFactory.zoomTo(2));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().noneMatch(item -> item.msg.contains("interstitial")));
        // The gate reads the wall clock, so the test waits it out.
        Thread.sleep(30000);
        // After the wait, a camera move does try it.
        map.moveCamera(CameraUpdateFactory.zoomTo(3));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(item -> item.msg.contains("interstitial")));
    }

    @Test
    public void exportWritesEntitiesAsJson() throws Exception {
        open(null, null);
        List<MapEntity> entities = new ArrayList<>();
        MapEntity chest = new MapEntity();
        chest.setId(7L);
        chest.setType(MapEntityType.CHEST);
        chest.setMarker(map.getMarkers().get(0));
        entities.add(chest);
        // Writes the list as JSON to mydir/entities.json in external storage. lat and lng come
        // from the entity's own fields, which keep their 0.0 defaults, and the transient marker
        // and the null fields are left out.
        activity.writeFileOnInternalStorage(entities);
        File file = new File(Environment.getExternalStorageDirectory(), "mydir/entities.json");
        assertEquals("[{\"id\":7,\"lat\":0.0,\"lng\":0.0,\"type\":\"CHEST\"}]",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesIt() throws Exception {
        open(null, null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open only closes the drawer; with it closed, back finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
