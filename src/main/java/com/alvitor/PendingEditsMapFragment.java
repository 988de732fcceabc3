/*
 * Shows pending contributions and entities from remote config as markers on a map drawn only from
 * a tile overlay. A user can approve or un-approve a selected contribution, and an admin can
 * approve or remove one. onCreateView binds the buttons, onViewCreated starts the MapView, and
 * onMapReady then sets up the map and calls drawMarkers, which reads entity JSON from RemoteConfig
 * and pending contributions from the host's callback. Two maps link markers and entities both
 * ways, so a redraw reuses markers instead of adding copies. A marker tap stores selectedMarker,
 * and each button resolves its entity through it and asks for confirmation before handing off to
 * the host activity.
 */
package com.alvitor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingEditsMapFragment extends Fragment implements OnMapReadyCallback {
    public static final String ARG_CONTRIBUTION = "ARG_CONTRIBUTION";
    private AdView adView;

    RecyclerView mRecyclerView;
    PendingEditsAdapter mAdapter;
    private PendingEditsListFragment.PendingEditsListCallback mCallback;

    //map
    private MapView mapView;
    private GoogleMap mMap;
    private Button validateBtn, adminValidateBtn, adminRemoveBtn;
    private View adminWrapper;
    /**
     * Marker-to-entity lookup used to resolve the tapped marker. drawMarkers always puts to this
     * map and to markerMap together, so the two stay in step.
     */
    private Map<Marker, MapEntity> contributionMap = new HashMap<>();
    /**
     * Entity-to-marker lookup that goes through the entity's equals and hashCode, so a redraw with
     * an equal entity finds the existing marker instead of adding another.
     */
    private Map<MapEntity, Marker> markerMap = new HashMap<>();
    /**
     * Set by a marker tap and cleared by a tap on empty map. All three buttons read their entity
     * through it.
     */
    private Marker selectedMarker;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callback because drawMarkers reads the pending contributions
        // from it. Any other context fails at attach time with a ClassCastException that names
        // that context.
        try {
            mCallback = (PendingEditsListFragment.PendingEditsListCallback) context;
        } catch (ClassCastException castException) {
            /** The hosting activity does not implement the callback */
            throw new ClassCastException(context.toString() + " must implement PendingEditsListCallback");
        }
    }

    /**
     * Stores the contribution as a Serializable under ARG_CONTRIBUTION, so it is kept with the
     * fragment's arguments when the fragment is re-created.
     */
    public static Fragment newInstance(Contribution currentContribution) {
        PendingEditsMapFragment fragment = new PendingEditsMapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_CONTRIBUTION, currentContribution);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Turns off the base map tiles, so the only imagery is the asset-backed overlay added
        // next.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setPadding(0, 0, 0, 190);
        mMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new CustomMapTileProvider(getResources()
                        .getAssets())));
        // Clamps zoom to the range 0 to 5, which is the same zoom that center jumps to.
        mMap.setMinZoomPreference(0);
        mMap.setMaxZoomPreference(5.0f);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                selectedMarker = marker;
                showValidateView(true);
                // Returning false keeps the default marker behaviour, so the map still centres on
                // the marker and opens its info window.
                return false;
            }
        });
        // A tap on empty map clears the selection and hides every action button.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectedMarker = null;
                showValidateView(false);
            }
        });

        // Markers can only be added once mMap is set, which is why the first draw happens here.
        drawMarkers();
    }

    /**
     * Shows the validate button only when the selection is a Contribution, and labels it approve
     * or un-approve depending on its current state. The admin panel depends only on visible and
     * the static admin flag, so it also appears for entities that are not contributions.
     */
    private void showValidateView(boolean visible) {
        // This runs before the null check. A null selectedMarker looks up a null key, which is
        // never stored, so c is null and the validate button hides.
        MapEntity c = contributionMap.get(selectedMarker);
        if (selectedMarker != null && visible) {
            if (c != null && c instanceof Contribution) {
                String btnText = null;
                // A contribution that is not yet approved gets the approve label, and an approved
                // one gets the un-approve label, each followed by a space and a single emoji
                // character.
                if (!((Contribution) c).isiApproved()) {
                    btnText = getString(R.string.approve) + " " + new String(Character.toChars(0x1F44D));
                } else {
                    btnText = getString(R.string.un_approve) + " " + new String(Character.toChars(0x1F44E));
                }
                validateBtn.setText(btnText);
            }
        }
        validateBtn.setVisibility(visible && c != null && c instanceof Contribution ? View.VISIBLE : View.GONE);
        adminWrapper.setVisibility(visible & MapsActivity.isAdmin ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds markers in two passes. First come the entities parsed from the MAP_ENTITIES JSON, drawn
     * at 0.4 alpha with an empty snippet; then the host's pending contributions, titled with their
     * approval count and shown according to isShow. An existing marker is never recreated, so its
     * title and snippet keep their first values. Any exception, such as malformed JSON, is printed
     * and stops the pass, and markers added before it stay on the map.
     */
    public void drawMarkers() {
        try {
            String mapEntities = RemoteConfig.getString(RemoteConfig.MAP_ENTITIES);
            ParameterizedType listType = Types.newParameterizedType(List.class, MapEntity.class);
            // Parses a JSON array into a list of MapEntity using the shared Moshi instance.
            List<MapEntity> mapEntityList = MainActivity.moshi.<List<MapEntity>>adapter(listType).fromJson(mapEntities);

            for (MapEntity contr : mapEntityList) {
                LatLng position = new LatLng(contr.getLat(),
                        contr.getLng());
                Marker marker = markerMap.get(contr);
                if (marker == null) {
                    marker = mMap.addMarker(new MarkerOptions().position(position)
                            .icon(contr.getType().getBitmapDescriptor())
                            .snippet("")
                            .alpha(0.4f)
                            .title(contr.getType().getNameResource(getContext())));

                    contributionMap.put(marker, contr);
                    markerMap.put(contr, marker);
                }
            }

            for (Contribution contr : mCallback.getPendingContributions()) {
                LatLng position = new LatLng(contr.getLat(),
                        contr.getLng());
                // The snippet is the added_by string, a colon, then the author's name.
                String snippet = getString(R.string.added_by) + ":" + contr.getAddedBy().getName();

                Marker marker = markerMap.get(contr);
                if (marker == null) {
                    marker = mMap.addMarker(new MarkerOptions().position(position)
                            .icon(contr.getType().getBitmapDescriptor())
                            .title(createApprovalSentence(contr))
                            .visible(contr.isShow())
                            .snippet(snippet));
                    contributionMap.put(marker, contr);
                    markerMap.put(contr, marker);
                } else {
                    // For a contribution already on the map only visibility is updated. For
                    // example, if isShow becomes false the marker is hidden but stays in both
                    // maps.
                    marker.setVisible(contr.isShow());
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}

    }

    @NonNull
    private String createApprovalSentence(MapEntity contr) {
        if (contr instanceof Contribution) {
            // For example, 3 manual approvals gives "3 / 10 approvals". Any MapEntity that is not
            // a Contribution gets an empty title.
            return ((Contribution) contr).getApprovalsManualCount() + " / 10 approvals";
        }
        return "";
    }

    /**
     * Only the confirm button acts: it passes the entity and both flags to
     * PendingEditsActivity.approveOrRemove, so the host must be that activity. approve chooses
     * between the approve and remove messages. Cancel does nothing beyond closing the dialog.
     */
    private void approveOrRemove(final MapEntity pendingEdit, final boolean approve, final boolean admin) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm)
                .setMessage(approve ? R.string.approve_confirm : R.string.remove_confirm)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ((PendingEditsActivity) getActivity()).approveOrRemove(pendingEdit, approve, admin);
                        // Hides the buttons after the hand-off, but selectedMarker stays set until
                        // the next tap.
                        showValidateView(false);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = view.findViewById(R.id.map);
        // The MapView's lifecycle is forwarded by hand: onCreate receives the saved state,
        // onResume is called straight away, and getMapAsync later calls onMapReady on this
        // fragment.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        // Destroys the MapView together with the fragment's view, before the superclass tears the
        // view down.
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Creates the fragment with no arguments, unlike the other factory.
     */
    public static Fragment newInstance() {
        return new PendingEditsMapFragment();
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_edits_map, container, false);

        AdView adView = view.findViewById(R.id.adMobView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Requests a banner ad for the layout's ad view. The failure listener only calls the
        // default handler.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
        validateBtn = view.findViewById(R.id.validate_btn);
        adminValidateBtn = view.findViewById(R.id.admin_validate_btn);
        adminRemoveBtn = view.findViewById(R.id.admin_remove_btn);
        adminWrapper = view.findViewById(R.id.admin_wrapper);
        // The admin buttons and the validate button stay hidden until a marker is tapped.
        adminWrapper.setVisibility(View.GONE);
        adminValidateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both admin buttons resolve the entity through selectedMarker and pass admin as
                // true. They differ only in the approve flag.
                MapEntity contr = contributionMap.get(selectedMarker);
                approveOrRemove(contr, true, true);
            }
        });
        adminRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapEntity contr = contributionMap.get(selectedMarker);
                approveOrRemove(contr, false, true);
            }
        });
        validateBtn.setVisibility(View.GONE);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Voting requires a signed-in Firebase user. Without one, an orange snackbar asks
                // the user to sign in and no dialog opens.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    SnackBarUtils.showMessage(getActivity(), getActivity().findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                } else {
                    MapEntity contr = contributionMap.get(selectedMarker);
                    // Does nothing when the selected marker maps to no entity.
                    if(contr != null) {
                        approveOrRemove(contr, true, false);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Finds markers by entity equality (same class, id and type) rather than by object identity
     * and refreshes their approvals title, so a published entity sharing the id keeps its title.
     * The info window is hidden first so it does not keep showing the old text.
     */
    public void updateMarkers(MapEntity mapEntity) {
        for (Map.Entry<Marker, MapEntity> entry : contributionMap.entrySet()) {
            if(entry.getValue().equals(mapEntity)) {
                entry.getKey().hideInfoWindow();
                entry.getKey().setTitle(createApprovalSentence(mapEntity));
            }
        }
    }

    /**
     * Uses mMap, so it only works after onMapReady has run.
     */
    public void center(Contribution contr) {
        LatLng position = new LatLng(contr.getLat(),
                contr.getLng());
        // Jumps straight to the maximum allowed zoom of 5, with no animation.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                .zoom(5)
                .target(position).build()));
    }

    /**
     * Runs drawMarkers again: new entities get markers, and existing contribution markers only
     * have their visibility updated.
     */
    public void refreshMapMarkers() {
        drawMarkers();
    }
}
