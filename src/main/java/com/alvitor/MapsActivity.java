/*
 * Shows a custom tiled map with markers for entities read from remote config, and lets signed-in
 * users propose new entities, move existing ones by dragging, report them, or delete their own
 * pending contributions. onCreate wires the views, ads and drawer, then asks for permissions; once
 * they are granted, startMap requests the map and onMapReady builds the markers and installs every
 * map listener. The fields markerToBeAdded, entityToBeAdded and markerOriginalLatLng carry the
 * current selection from a listener through a confirm dialog into SendEntity or
 * DeletePendingEntity, whose onPostExecute reads them again. Both tasks post JSON to the
 * contributions endpoint. markersOnMap and mapEntities index the entities by marker and by load
 * order. Sign-in state drives the drawer header, and fetchUserEdits adds pending markers returned
 * by the server.
 */
package com.alvitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {



	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private View menu;

	private FloatingActionButton addChest, addVendingMachine;

	/**
	 * Position a dragged marker returns to when its move is cancelled, refused for a signed-out
	 * user, or sent; a report sets it to the marker's own spot. It stays null until the first drag
	 * or report, and SendEntity.onPostExecute uses that null to take the editMode path instead of
	 * repositioning.
	 */
	private LatLng markerOriginalLatLng;

    private GoogleMap mMap;
    /**
     * Entity currently acted on: a fresh one with a null id in add mode, the dragged existing one,
     * the reported one, or the pending one picked for deletion. Dialog callbacks and both
     * AsyncTasks read it after the listener that set it has returned.
     */
    private MapEntity entityToBeAdded;
    /**
     * Marker paired with entityToBeAdded. In add mode it is a temporary marker that is never put
     * into markersOnMap; otherwise it is an existing marker taken from a listener.
     */
    private Marker markerToBeAdded;
    /**
     * Looks up the entity behind a marker passed to a map listener. A marker missing from this
     * map, such as the add-mode one, is ignored by the info-window listeners.
     */
    private Map<Marker, MapEntity> markersOnMap = new HashMap<>();
    /**
     * Entities in the order they were added. setMapObjectVisibilityByType walks it, and
     * fetchUserEdits calls contains on it, so duplicate detection depends on MapEntity's equals.
     */
    private List<MapEntity> mapEntities = new ArrayList<>();
    /**
     * Bound to the main looper so results from OkHttp callbacks, which arrive on a network thread,
     * can touch views.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current state of the show/hide-all button; each press flips it and applies it to every
     * marker.
     */
    private boolean visible = true;
    private View editModeWrapper;
    private android.support.design.widget.FloatingActionButton validateBtn;
    private View closeEditMode;
    private RelativeLayout mAdViewContainer;
    private FloatingActionMenu editMenu;
    private LoadingDialog loadingDialog;
    private String loggedInUserName;
    private static final int RC_SIGN_IN = 100;
    /**
     * True between editMode(true, ...) and editMode(false, ...). While set, camera moves carry the
     * temporary marker, back cancels instead of leaving, and SendEntity.onPostExecute leaves edit
     * mode.
     */
    private boolean isAddingNewEntity;
    /**
     * Set from the user response in fetchUserEdits; it is static, so other classes can read it
     * without a reference to this activity.
     */
    public static boolean isAdmin;
	private InterstitialAd mInterstitialAd;
	/**
	 * Wall-clock time in milliseconds before which showInterstitial shows nothing.
	 */
	private long nextInterstitial;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		if (!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.drawer_menu, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {

		// Closing the drawer consumes the back press. In add mode, back cancels the new
		// entity and drops its marker instead of leaving the activity.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			return;
		}
		if (isAddingNewEntity) {
			editMode(false, true);
			return;
		}
		super.onBackPressed();
	}
	String ids = "";
	private List<LatLng> latLngs = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before any findViewById below, or every lookup returns
		// null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mNavigationView = findViewById(R.id.navigation_view);

		menu = findViewById(R.id.menu_btn);
		addChest = findViewById(R.id.add_chest);
		addVendingMachine = findViewById(R.id.add_vending_machine);
		editModeWrapper = findViewById(R.id.edit_mode_wrapper);
		validateBtn = findViewById(R.id.validate_btn);
		closeEditMode = findViewById(R.id.close_edit_btn);
		editMenu = findViewById(R.id.edit_menu);

		final AdView adView = this.findViewById(R.id.adMobView);

		// The ad app id and both ad unit ids come from remote config, so RemoteConfig must be
		// loaded before this activity starts.
		MobileAds.initialize(getApplicationContext(), RemoteConfig.getString("ad_app_id"));
		//first ad not before 30s
		nextInterstitial = System.currentTimeMillis() + 30000;
		// The interstitial is loaded at once so it is ready when the thirty-second gate first
		// opens on a camera move.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(RemoteConfig.getString("ad_interstitial_id"));
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		// The listener keeps the gate going: opening an ad pushes the gate five minutes ahead, and
		// closing one loads a fresh ad.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int i) {
			}

			@Override
			public void onAdOpened() {
				//next ad not before 5mins
				nextInterstitial = System.currentTimeMillis() + 300000;
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdClosed() {
				// A shown interstitial cannot be shown again, so each close requests a new one for
				// the next time the gate opens.
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
		// The banner ad at the bottom loads on its own; the map's bottom padding in onMapReady
		// keeps map controls clear of it.
		adView.loadAd(new AdRequest.Builder().build());

		// Runs before editMode below because it calls refreshNavigationViewOnLoginStatusChange,
		// which already sets the edit menu for the current sign-in state.
		setupDrawerContent(mNavigationView);
		// Either starts the map now or waits for onRequestPermissionsResult, so mMap stays null
		// until later.
		requestPermissions();
		// The validate button is visible only in add mode. It confirms, then sends the temporary
		// marker's current position as a PENDING_NEW contribution.
		validateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MapsActivity.this)
						.setTitle(R.string.confirm)
						.setCancelable(false)
						.setMessage(getString(R.string.confirm_message, entityToBeAdded.getType().getNameResource(MapsActivity.this)))
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})

						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContributionRequest request = new ContributionRequest();
								request.setLat(markerToBeAdded.getPosition().latitude);
								request.setLng(markerToBeAdded.getPosition().longitude);
								// For a new entity this id is null, as set by the add buttons; the
								// server gives the id back in the response.
								request.setMapEntityId(entityToBeAdded.getId());
								request.setMapEntityType(entityToBeAdded.getType());
								request.setType(ContributionType.PENDING_NEW);
								// The task shows a loading dialog, waits for the response, and in
								// onPostExecute leaves add mode and removes the temporary marker.
								new SendEntity().execute(request);
							}
						})
						.show();
			}
		});
		addVendingMachine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh entity with no id; editMode(true, false) then drops a temporary marker
				// at the camera centre. Before the map is ready, editMode returns early and
				// nothing changes.
				entityToBeAdded = new MapEntity();
				entityToBeAdded.setId(null);
				entityToBeAdded.setType(MapEntityType.VENDING_MACHINE);
				editMode(true, false);
				// Closes the floating action menu without animation, since editMode has just
				// hidden it.
				editMenu.close(false);

			}
		});
		addChest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				entityToBeAdded = new MapEntity();
				entityToBeAdded.setId(null);
				entityToBeAdded.setType(MapEntityType.CHEST);
				editMode(true, false);
				editMenu.close(false);

			}
		});
		closeEditMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving with removeMarker true deletes the temporary marker and shows the other
				// markers again.
				editMode(false, true);
			}
		});
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
		findViewById(R.id.show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Applies to every marker in markersOnMap, so it overrides the per-type drawer
				// switches until one of them is toggled again.
				visible = !visible;
				changeAllMarkerVisibility(null, visible);
			}
		});
		// Sets the start state with add mode off. The map is not ready yet, so there are no
		// markers to show, and the edit menu stays hidden for a signed-out user.
		editMode(false, false);
	}

	/**
	 * Request code 1 links this to onRequestPermissionsResult. startMap runs here only when all
	 * three permissions are already granted; otherwise it runs from the result callback.
	 */
	private void requestPermissions() {
		String[] permissions = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION
		};
		if (!hasPermissions(this, permissions)) {
			ActivityCompat.requestPermissions(this, permissions, 1);
		} else {
			startMap();
		}
	}

	private void sendFcmToken(String idToken) {
		String token = FirebaseInstanceId.getInstance().getToken();
		String id = SharedPrefHelper.getString(getApplicationContext(), "KEY_FCM_TOKEN", null);
		FcmTokenRequest tokenRequest = new FcmTokenRequest();
		tokenRequest.setToken(token);
		tokenRequest.setIdToken(idToken);
		if (TextUtils.isEmpty(id) || !id.equals(token)) {
			RequestBody body = RequestBody.create(
					MediaType.parse("application/json"),
					MainActivity.moshi.adapter(FcmTokenRequest.class).toJson(tokenRequest)
			);
			Request request = new Request.Builder()
					.url(RemoteConfig.getString("api_host") + "/v1/users/fcm")
					.post(body).build();
			MainActivity.client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(final Call call, final IOException e) {
				}

				@Override
				public void onResponse(final Call call, final Response response) throws IOException {
					response.close();
				}
			});
		}
	}

	/**
	 * Sets visibility on every marker in markersOnMap except the one passed in; null excludes
	 * none. For example, during a drag of marker A, passing A and false hides all other markers
	 * while A stays visible.
	 */
	private void changeAllMarkerVisibility(final Marker marker, final boolean visible) {
		for (Marker m : markersOnMap.keySet()) {
			if (marker != null && m.equals(marker)) {
				continue;
			}
			m.setVisible(visible);
		}
	}

    private void startMap() {
        // The map fragment must be in activity_maps; getMapAsync later calls onMapReady on this
        // activity.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // MAP_TYPE_NONE hides the base map, so only the custom tile overlay added next is drawn.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // The bottom padding keeps the zoom controls and the camera target clear of the banner ad
        // area.
        mMap.setPadding(0, 0, 0, 190);
        mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new CustomMapTileProvider(getResources().getAssets())));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(0));
		// Zoom is held between 0 and 5, and the camera starts fully zoomed out.
		mMap.setMinZoomPreference(0);
		mMap.setMaxZoomPreference(5);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		try {
			// Entities come from a JSON list in remote config. Any exception, such as bad JSON or
			// an entity with a null addedBy, ends the loop, and the markers added before it stay
			// on the map.
			String s = RemoteConfig.getString("map_entities_json");
			ParameterizedType listType = Types.newParameterizedType(List.class, MapEntity.class);
			List<MapEntity> entities = MainActivity.moshi.<List<MapEntity>>adapter(listType).fromJson(s);
			for (MapEntity entity : entities) {
				// The copy is what gets linked to its marker and stored in both indexes; the
				// parsed object is used only for its fields.
				MapEntity e = new MapEntity();
				e.setId(entity.getId());
				e.setType(entity.getType());
				e.setModifiedBy(entity.getModifiedBy());
				e.setAddedBy(entity.getAddedBy());
				e.setLat(entity.getLat());
				e.setLng(entity.getLng());
				LatLng latLng = new LatLng(entity.getLat(), entity.getLng());
				// getAddedBy() must be non-null here, or the whole load stops at this entity
				// through the catch below.
				String snippet = "Added by: " + e.getAddedBy().getName();
				if (!TextUtils.isEmpty(e.getModifiedBy())) {
					snippet += "\nLast modified by: " + e.getModifiedBy();
				}
				snippet += "\nPress here to report this " + e.getType().getNameResource(getApplicationContext());
				snippet += "\nLong press on icon to modify its position";
				// draggable(true) lets a long press start a drag, which drives the drag listener
				// below; pending markers made elsewhere are not draggable.
				Marker marker = mMap.addMarker(new MarkerOptions()
						.position(latLng)
						.icon(entity.getType().getBitmapDescriptor())
						.snippet(snippet)
						.draggable(true)
						.title(entity.getType().getNameResource(getApplicationContext())));
				e.setMarker(marker);
				markersOnMap.put(marker, e);
				mapEntities.add(e);
				latLngs.add(latLng);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // In add mode the temporary marker follows the camera target, so the user places
                // it by panning under it.
                if (isAddingNewEntity) {
                    markerToBeAdded.setPosition(mMap.getCameraPosition().target);
                }
				// Every camera move checks the interstitial time gate, so ads appear only while
				// the user moves the map.
				showInterstitial();
            }
        });

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // The dragged marker becomes the selection before the type check. Its saved
                // position comes from the entity's stored lat and lng, not from where the marker
                // was, so every restore returns it to the loaded spot.
                markerToBeAdded = marker;
                MapEntity e = markersOnMap.get(marker);
                if (!MapEntityType.PENDING.equals(e.getType())) {
                    entityToBeAdded = e;
                    markerOriginalLatLng = new LatLng( e.getLat(), e.getLng());
                    // Hides every other marker so only the one being moved is visible until the
                    // dialog or a restore shows them again.
                    changeAllMarkerVisibility(marker, false);
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                MapEntity e = markersOnMap.get(marker);
                if (!MapEntityType.PENDING.equals(e.getType())) {
                    // A signed-in user must confirm the move. A signed-out user's marker snaps
                    // back, the others reappear, and a sign-in hint is shown.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        showAcceptChangeDialog();
                    } else {
                        changeAllMarkerVisibility(markerToBeAdded, true);
                        markerToBeAdded.setPosition(new LatLng(markerOriginalLatLng.latitude, markerOriginalLatLng.longitude));
                        SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                    }
                }
            }
        });

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // Views are rebuilt each time a window opens; the title is bold and centred, and
                // the snippet is grey beneath it.
                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

        // A tap on a known entity's window asks to report it. A signed-out user gets only a hint.
        // A confirmed report sends PENDING_REPORT with the marker's current position.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The add-mode marker is no entity yet, so its window offers nothing.
                if (!markersOnMap.containsKey(marker)) {
                    return;
                }
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                } else {
                    // The selection is stored in fields because the dialog callback and
                    // SendEntity.onPostExecute read it later. A report moves nothing, so the
                    // marker's own position is the one it keeps.
                    markerToBeAdded = marker;
                    markerOriginalLatLng = marker.getPosition();
                    entityToBeAdded = markersOnMap.get(marker);
                    new AlertDialog.Builder(MapsActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.confirm)
                            .setMessage(getString(R.string.confirm_report, entityToBeAdded.getType().getNameResource(getApplicationContext())))
                            .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContributionRequest request = new ContributionRequest();
                                    request.setLat(markerToBeAdded.getPosition().latitude);
                                    request.setLng(markerToBeAdded.getPosition().longitude);
                                    request.setMapEntityId(entityToBeAdded.getId());
                                    request.setMapEntityType(entityToBeAdded.getType());
                                    request.setType(ContributionType.PENDING_REPORT);
                                    new SendEntity().execute(request);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                }
            }
        });

        mMap.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
            // A long press on a window offers deletion only for PENDING entities, which are the
            // user's own contributions added by fetchUserEdits or addPendingMarker; other types do
            // nothing after the selection is stored.
            @Override
            public void onInfoWindowLongClick(Marker marker) {
                if (!markersOnMap.containsKey(marker)) {
                    return;
                }
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                } else {
                    markerToBeAdded = marker;
                    entityToBeAdded = markersOnMap.get(marker);
                    if (entityToBeAdded.getType() == MapEntityType.PENDING) {
                        new AlertDialog.Builder(MapsActivity.this)
                                .setCancelable(false)
                                .setTitle(R.string.confirm)
                                .setMessage(R.string.confirm_delete_pending)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The pending entity's id is the server's contribution id;
                                        // on success DeletePendingEntity removes markerToBeAdded
                                        // from the map and both indexes.
                                        new DeletePendingEntity().execute(entityToBeAdded.getId());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Not cancelable, so one button always runs. Cancel restores the other markers and moves the
     * dragged marker back to its saved position. OK sends the move as a pending edit.
     */
    private void showAcceptChangeDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.validate)
                .setMessage(getString(R.string.valid_message, entityToBeAdded.getType().getNameResource(getApplicationContext())))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeAllMarkerVisibility(markerToBeAdded, true);
                        markerToBeAdded.setPosition(new LatLng(markerOriginalLatLng.latitude, markerOriginalLatLng.longitude));
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContributionRequest request = new ContributionRequest();
                        request.setLat(markerToBeAdded.getPosition().latitude);
                        request.setLng(markerToBeAdded.getPosition().longitude);
                        // The existing entity's id tells the server which entity the new position
                        // belongs to.
                        request.setMapEntityId(entityToBeAdded.getId());
                        request.setMapEntityType(entityToBeAdded.getType());
                        request.setType(ContributionType.PENDING_EDIT);
                        new SendEntity().execute(request);
                    }
                })
                .show();
    }

    /**
     * Shown after a contribution is accepted; its message names entityToBeAdded's type, and OK
     * shows the other markers again that a drag or add mode had hidden.
     */
    private void showValidationInProcessDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.pending)
                .setMessage(getString(R.string.pending_message, entityToBeAdded.getType().getNameResource(getApplicationContext())))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeAllMarkerVisibility(markerToBeAdded, true);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled. Just the first grant result, the storage read
        // permission, decides whether the map starts.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMap();
                } else {
					// Not cancelable, and OK asks again, so the dialog comes back after each
					// denial until the first permission is granted.
					new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.permissions)
							.setMessage(R.string.permission_needed)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions();
								}
							})
							.show();
                }
            }
        }
    }

    /**
     * Returns false at the first permission not granted and true when all are granted. A null
     * context, a null array or an empty array also gives true, because the loop never runs.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }



    public void writeFileOnInternalStorage(List<MapEntity> entities) {
        File file = new File(Environment.getExternalStorageDirectory(), "mydir");
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            File entitiesFile = new File(file, "entities.json");
            Log.e("LALA", entitiesFile.getAbsolutePath());
            FileWriter writer = new FileWriter(entitiesFile);
            writer.append(new Moshi.Builder().build().adapter(Types.newParameterizedType(List.class, MapEntity.class)).toJson(entities));
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // Each item closes the drawer and becomes checked before its action runs; every branch
        // returns true, so the selection always counts as handled.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        menuItem.setChecked(true);
                        switch(menuItem.getItemId()) {
                            case android.R.id.home:
                                mDrawerLayout.openDrawer(GravityCompat.START);
                                return true;

                            case R.id.menu_sign_in:
								// The result arrives in onActivityResult with RC_SIGN_IN.
								signIn();
                                return true;

                            case R.id.menu_sign_out:
                                signOut();
                                return true;

                            case R.id.menu_top_contributor:
                                Intent intent = new Intent(getApplicationContext(), TopContributorActivity.class);
                                startActivity(intent);
                                return true;

                            case R.id.menu_challenges:
                                // The local intent is reused from the branch above; each case
                                // assigns it before use.
                                intent = new Intent(getApplicationContext(), ChallengesActivity.class);
                                startActivity(intent);
                                return true;

                            case R.id.menu_discord:
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/invite"));
                                startActivity(browserIntent);
								return true;

                            case R.id.menu_facebook:
								// Opens the page in the installed app when it is found, or in a
								// browser otherwise.
								getOpenFacebookIntent();
								return true;

							case R.id.menu_pending_contributions:
								intent = new Intent(getApplicationContext(), PendingEditsActivity.class);
								startActivity(intent);
								return true;

                            case R.id.menu_twitter:
								openTwitter();
                                return true;

                            default:
                                return true;
                        }
                    }
                });

		Menu nav_Menu = navigationView.getMenu();
		// Each visibility switch sits in its menu item's action view. Toggling one changes only
		// markers of that type, so it can undo part of the show/hide-all button's effect.
		SwitchCompat switchCompat = nav_Menu.findItem(R.id.nav_show_chest).getActionView().findViewById(R.id.switch_);
		switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setMapObjectVisibilityByType(MapEntityType.CHEST, b);
			}
		});

		SwitchCompat machineSwitchCompat = nav_Menu.findItem(R.id.nav_show_vending_machines).getActionView().findViewById(R.id.switch_);
		machineSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setMapObjectVisibilityByType(MapEntityType.VENDING_MACHINE, b);
			}
		});
        // Sets the sign-in items, header and edit menu for the current user, and starts
        // fetchUserEdits when someone is signed in.
        refreshNavigationViewOnLoginStatusChange();
    }

    /**
     * Reads the version code of the installed app named in the call, and picks one of two URI
     * forms built from remote config values. getPackageInfo throws when that app is not installed,
     * and the catch then opens the plain web URL instead.
     */
    public void getOpenFacebookIntent() {
        try {
            Intent intentFb;
            int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;

            if (versionCode >= 3002850) { //newer versions of fb app
                 intentFb =  new Intent("android.intent.action.VIEW",
                        Uri.parse("fb://facewebmodal/f?href=" + RemoteConfig.getString("facebook_url")));
            } else { //older versions of fb app
                intentFb = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://page/" + RemoteConfig.getString("facebook_page")));
            }
            startActivity(intentFb);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(RemoteConfig.getString("facebook_url"))));
        }
    }
    public void openTwitter(){
        // The target URL comes from remote config and opens in whatever app handles a view intent.
        Uri uri = Uri.parse(RemoteConfig.getString("twitter_url"));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
	private void signOut() {
		// The drawer refreshes on completion whatever the outcome, so it reflects the actual
		// sign-in state afterwards.
		AuthUI.getInstance()
				.signOut(MapsActivity.this)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						refreshNavigationViewOnLoginStatusChange();
					}
				});
	}

	public void signIn() {
		// Two identity providers are offered; the result comes back through onActivityResult under
		// RC_SIGN_IN.
		startActivityForResult(
				AuthUI.getInstance()
						.createSignInIntentBuilder()
						.setAvailableProviders(
								Arrays.asList(
										new AuthUI.IdpConfig.FacebookBuilder().build(),
										new AuthUI.IdpConfig.TwitterBuilder().build()))
						.build(),
				RC_SIGN_IN);

	}

    /**
     * Sets visibility on every loaded entity of the given type that has a marker. Entities created
     * by addPendingMarker have no marker set and are skipped.
     */
    private void setMapObjectVisibilityByType(MapEntityType type, boolean visible) {
        for (MapEntity e : mapEntities) {
            if (e.getType().equals(type) && e.getMarker() != null) {
                e.getMarker().setVisible(visible);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A null response means the user left the sign-in flow without finishing, so
            // cancellation is reported before any error code is read.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                refreshNavigationViewOnLoginStatusChange();
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.green, getString(R.string.sign_in_success));
            } else {
                if (response == null) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.sign_in_cancelled));
                    return;
                }
                // A network failure gets its own message; any other error gets a generic one and
                // is logged with the error object.
                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.no_internet_connection));
                    return;
                }
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.singing_unknown_error));
                Log.e(MapsActivity.class.getCanonicalName(), "Sign-in error: ", response.getError());
            }
        }
    }

    /**
     * A signed-in user gets the sign-out item, their display name, a loading indicator in place of
     * the counts, the edit menu and a fetchUserEdits call that later fills the counts. A
     * signed-out user gets the reverse, with the edit menu hidden.
     */
    private void refreshNavigationViewOnLoginStatusChange() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mNavigationView.getMenu().findItem(R.id.menu_sign_in).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.menu_sign_out).setVisible(true);
            View headerView = mNavigationView.getHeaderView(0);
            TextView nameView = headerView.findViewById(R.id.name);
            nameView.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            headerView.findViewById(R.id.loading_edits_wrapper).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.edit_count).setVisibility(View.GONE);
            headerView.findViewById(R.id.pending_edit_count).setVisibility(View.GONE);
            headerView.findViewById(R.id.not_signed_in).setVisibility(View.GONE);
            editMenu.setVisibility(View.VISIBLE);
            fetchUserEdits();
        } else {
            mNavigationView.getMenu().findItem(R.id.menu_sign_in).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.menu_sign_out).setVisible(false);
            View headerView = mNavigationView.getHeaderView(0);
            TextView nameView = headerView.findViewById(R.id.name);
            nameView.setText("");
            headerView.findViewById(R.id.loading_edits_wrapper).setVisibility(View.GONE);
            headerView.findViewById(R.id.edit_count).setVisibility(View.GONE);
            headerView.findViewById(R.id.pending_edit_count).setVisibility(View.GONE);
            headerView.findViewById(R.id.not_signed_in).setVisibility(View.VISIBLE);
            editMenu.setVisibility(View.GONE);

        }
    }

    private void fetchUserEdits() {
        // Forces a fresh token, then posts it with the messaging token to the users endpoint. The
        // response is parsed on the OkHttp thread and applied on the main thread. Any failure
        // along the way, including getResult() on a failed token task, ends in showFetchEditError.
        FirebaseAuth.getInstance().getAccessToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        try {
                            UserRequest userRequestPayload = new UserRequest();
                            userRequestPayload.setIdToken(task.getResult().getToken());
                            userRequestPayload.setFcmToken(FirebaseInstanceId.getInstance().getToken());
                            RequestBody body = RequestBody.create(
                                    MediaType.parse("application/json"),
                                    MainActivity.moshi.adapter(UserRequest.class).toJson(userRequestPayload)
                            );
                            Request request = new Request.Builder()
                                    .url(RemoteConfig.getString("api_host") + "/v1/users")
                                    .post(body).build();
                            MainActivity.client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(final Call call, final IOException e) {
                                    showFetchEditError();
                                }

                                @Override
                                public void onResponse(final Call call, final Response response) throws IOException {
                                    try {
                                        final UserResponse userResponse = MainActivity.moshi.adapter(UserResponse.class).fromJson(response.body().string());
                                        // Views and the map can be touched only on the main
                                        // thread, so parsing happens here and all UI work is
                                        // posted.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                isAdmin = userResponse.isAdmin();
                                                View header = mNavigationView.getHeaderView(0);
                                                TextView editCountView = header.findViewById(R.id.edit_count);
                                                TextView pendingEditCountView = header.findViewById(R.id.pending_edit_count);
                                                header.findViewById(R.id.loading_edits_wrapper).setVisibility(View.GONE);
                                                header.findViewById(R.id.edit_count).setVisibility(View.VISIBLE);
                                                header.findViewById(R.id.pending_edit_count).setVisibility(View.VISIBLE);
                                                header.findViewById(R.id.not_signed_in).setVisibility(View.GONE);
                                                List<Contribution> contributions = userResponse.getContributions();
                                                // With a null contribution list, the loader is
                                                // hidden but the count texts keep whatever they held
                                                // before.
                                                if (contributions != null) {
                                                    long editsCount = 0;
                                                    long pendingContributionsCount = 0;
                                                    for (Contribution c : userResponse.getContributions()) {
                                                        // Each contribution whose state is not VALID counts
                                                        // as pending. For example, three contributions, two
                                                        // VALID and one PENDING, show 2 edits and 1 pending,
                                                        // and one pending marker is added.
                                                        if (c.getState().equals(EntityState.VALID)) {
                                                            editsCount++;
                                                        } else { //PENDING
                                                            pendingContributionsCount++;
                                                            MapEntity e = new MapEntity();
                                                            e.setId(c.getId());
                                                            e.setLat(c.getLat());
                                                            e.setLng(c.getLng());
                                                            e.setType(MapEntityType.PENDING);
                                                            // This method runs on every sign-in refresh, so
                                                            // contains keeps a second fetch from adding a
                                                            // duplicate marker for the same contribution, as far
                                                            // as MapEntity's equals matches them.
                                                            if (!mapEntities.contains(e)) {
                                                                Marker m = mMap.addMarker(new MarkerOptions()
                                                                        .position(new LatLng(c.getLat(), c.getLng()))
                                                                        .icon(MapEntityType.PENDING.getBitmapDescriptor())
                                                                        .snippet(getPendingSnippet(c.getType()))
                                                                        .title(getString(R.string.pending_validation)));
                                                                e.setMarker(m);
                                                                markersOnMap.put(m, e);
                                                                mapEntities.add(e);
                                                            }
                                                        }
                                                    }
                                                    // Counts are turned into strings and passed as
                                                    // format arguments to the string resources.
                                                    editCountView.setText(getString(R.string.edits_counts, editsCount + ""));
                                                    pendingEditCountView.setText(getString(R.string.pending_edits_counts, pendingContributionsCount + ""));
                                                }

                                            }
                                        });
                                    } catch (Exception e) {
                                        showFetchEditError();
                                    } finally {
                                        response.close();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            showFetchEditError();
                        }
                    }
                });
    }

    /**
     * Builds the text for a pending marker's window from the proposed type's name and a hint that
     * a long press removes it.
     */
    private String getPendingSnippet(MapEntityType type) {
        return type.getNameResource(getApplicationContext())
                + "\nLong press on this window to remove this pending contribution";
    }

    private void showFetchEditError() {
        // Called from network callbacks and the token listener, so the view changes are posted to
        // the main thread. The edit-count view is reused to show the error text.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View header = mNavigationView.getHeaderView(0);
                header.findViewById(R.id.loading_edits_wrapper).setVisibility(View.GONE);
                header.findViewById(R.id.edit_count).setVisibility(View.VISIBLE);
                header.findViewById(R.id.pending_edit_count).setVisibility(View.GONE);
                header.findViewById(R.id.not_signed_in).setVisibility(View.GONE);
                TextView editCountView = header.findViewById(R.id.edit_count);
                editCountView.setText(R.string.fetch_edits_error);
            }
        });


    }
    /**
     * Add mode needs the map, so before it is ready a request for it does nothing. All markers
     * are hidden before the new marker is added, so the new marker itself stays visible.
     */
    private void editMode(boolean addingNewEntity, boolean removeMarker) {
        // With the map not ready there is nothing to add a marker to. Leaving add mode still
        // works, because it needs no map.
        if (addingNewEntity && mMap == null) {
            return;
        }
        this.isAddingNewEntity = addingNewEntity;
        editModeWrapper.setVisibility(addingNewEntity ? View.VISIBLE : View.GONE);
        menu.setVisibility(addingNewEntity ? View.GONE : View.VISIBLE);
        editMenu.setVisibility(addingNewEntity ? View.GONE : View.VISIBLE);
        // A signed-out user never sees the edit menu, whatever mode is set.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            editMenu.setVisibility(View.GONE);
        }
        changeAllMarkerVisibility(null, !addingNewEntity);
        if (addingNewEntity) {
            // The temporary marker starts at the camera target and is moved by the camera
            // listener. It is not added to markersOnMap, so info-window clicks ignore it.
            markerToBeAdded = mMap.addMarker(new MarkerOptions()
                    .position(mMap.getCameraPosition().target)
                    .icon(entityToBeAdded.getType().getBitmapDescriptor())
                    .snippet(getPendingSnippet(entityToBeAdded.getType()))
                    .title(getString(R.string.pending_validation))
            );
        }
        // removeMarker deletes whatever markerToBeAdded holds, which on cancel or after a send is
        // the temporary marker. A null check covers the case where no marker was ever placed.
        if (removeMarker && markerToBeAdded != null) {
            markerToBeAdded.remove();
        }
    }

    public static Intent getInstance(Activity activity) {
        // Lets other activities start this one without naming the class.
        return new Intent(activity, MapsActivity.class);
    }

    /**
     * Places a pending marker at markerToBeAdded's current position with the server's id. For a
     * new entity that is where the temporary marker stood; for a drag it is the dropped spot,
     * before onPostExecute moves the original back. The snippet names entityToBeAdded's type, so
     * it shows what was proposed.
     */
    private void addPendingMarker(Long id) {
        MapEntity e = new MapEntity();
        e.setLat(markerToBeAdded.getPosition().latitude);
        e.setLng(markerToBeAdded.getPosition().longitude);
        e.setType(MapEntityType.PENDING);
        e.setId(id);
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(e.getLat(), e.getLng()))
                .icon(MapEntityType.PENDING.getBitmapDescriptor())
                .snippet(getPendingSnippet(entityToBeAdded.getType()))
                .title(getString(R.string.pending_validation)));
        markersOnMap.put(marker, e);
        mapEntities.add(e);
    }

    /**
     * Sends one ContributionRequest. doInBackground blocks its worker thread on a one-count latch
     * while the token task and the OkHttp call run asynchronously, then returns a payload whose
     * errorCode is null only on HTTP 200.
     */
    private class SendEntity extends AsyncTask<ContributionRequest, Integer, ResponsePayload> {

        @Override
        protected ResponsePayload doInBackground(final ContributionRequest... contributionRequests) {
            final ContributionRequest contributionRequest = contributionRequests[0];
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ResponsePayload responsePayload = new ResponsePayload();
            // Starts as DEFAULT, so a token failure, a network failure or any status other than
            // 200 or 429 reports the generic error.
            responsePayload.errorCode = ErrorCode.DEFAULT;

            // Task listeners registered without an executor run on the main thread, so awaiting
            // the latch on this worker thread does not block them.
            FirebaseAuth.getInstance().getAccessToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    // A failed or cancelled token task has no result; its own listener below
                    // releases the wait.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    contributionRequest.setIdToken(task.getResult().getToken());

                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/json"),
                            MainActivity.moshi.adapter(ContributionRequest.class).toJson(contributionRequest)
                    );
                    Request request = new Request.Builder()
                            .url(RemoteConfig.getString("api_host") + "/v1/contributions")
                            .post(body).build();
                    MainActivity.client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            try {
                                if (response.code() == 200) {
                                    responsePayload.errorCode = null;
                                    responsePayload.response = response.body().string();
                                } else if (response.code() == 429) {
                                    ErrorPayload payload = MainActivity.moshi.adapter(ErrorPayload.class).fromJson(response.body().string());
                                    responsePayload.errorCode = payload.getErrorCode() == null ? ErrorCode.DEFAULT : payload.getErrorCode();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Counting down in finally releases the waiting thread even when
                                // reading or parsing the body throws; otherwise doInBackground
                                // would never return. Closing releases the connection for any
                                // status.
                                response.close();
                                countDownLatch.countDown();
                            }
                        }
                    });

                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    countDownLatch.countDown();
                }
            })
                    .addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    countDownLatch.countDown();
                }
            });
            // block until the token and request callbacks have finished
            try {
                // If the wait is interrupted, the payload is returned as it stands, normally still
                // DEFAULT.
                countDownLatch.await();
            } catch (Exception e) {
            }
            return responsePayload;
        }

        @Override
        protected void onPreExecute() {
            // Any loading dialog still showing is dismissed first, so only one is shown at a time.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.newInstance(getString(R.string.sending_item));
            loadingDialog.show(getSupportFragmentManager(), "s");
        }

        @Override
        protected void onPostExecute(ResponsePayload payload) {
            // The loading dialog from onPreExecute is always dismissed first, on success or
            // failure.
            loadingDialog.dismiss();
            if (payload.errorCode == null) {
                showValidationInProcessDialog();
                try {
                    // The server's contribution id becomes the pending marker's id, which a later
                    // long-press deletion sends back. A parse failure leaves no pending marker,
                    // although the pending dialog is already shown.
                    Contribution c = MainActivity.moshi.adapter(Contribution.class).fromJson(payload.response);
                    addPendingMarker(c.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(payload.errorCode.getErrorResource()));
                // Only the temporary add-mode marker is removed on failure; a dragged existing
                // marker is put back by the step below instead, and the others show again.
                if (isAddingNewEntity && markerToBeAdded != null) {
                    markerToBeAdded.remove();
                }
                changeAllMarkerVisibility(markerToBeAdded, true);
            }
            // A new entity leaves edit mode and drops its temporary marker. A dragged or reported
            // existing entity goes back to its saved position (a report's is where it stands),
            // because the change stays pending until it is validated.
            if (isAddingNewEntity || markerOriginalLatLng == null) {
                editMode(false, true);
            } else {
                markerToBeAdded.setPosition(new LatLng(markerOriginalLatLng.latitude, markerOriginalLatLng.longitude));
            }
        }
    }

    /**
     * Sends a PENDING_DELETE request with only the contribution id, using the same latch pattern
     * as SendEntity. The result is null on HTTP 200 and DEFAULT in every other case.
     */
    private class DeletePendingEntity extends AsyncTask<Long, Integer, ErrorCode> {

        @Override
        protected ErrorCode doInBackground(final Long... id) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ErrorCode[] errorCode = new ErrorCode[1];
            // Held in a one-element array so the anonymous callbacks can change it; DEFAULT
            // remains unless a 200 response arrives.
            errorCode[0] = ErrorCode.DEFAULT;

            FirebaseAuth.getInstance().getAccessToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    ContributionRequest contributionRequest = new ContributionRequest();
                    contributionRequest.setIdToken(task.getResult().getToken());
                    contributionRequest.setMapEntityId(id[0]);
                    contributionRequest.setType(ContributionType.PENDING_DELETE);
                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/json"),
                            MainActivity.moshi.adapter(ContributionRequest.class).toJson(contributionRequest)
                    );
                    Request request = new Request.Builder()
                            .url(RemoteConfig.getString("api_host") + "/v1/contributions")
                            .post(body).build();
                    MainActivity.client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            try {
                                if (response.code() == 200) {
                                    errorCode[0] = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                response.close();
                                countDownLatch.countDown();
                            }
                        }
                    });

                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    countDownLatch.countDown();
                }
            })
                    .addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    countDownLatch.countDown();
                }
            });
            try {
                countDownLatch.await();
            } catch (Exception e) {
            }
            return errorCode[0];
        }

        @Override
        protected void onPreExecute() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.newInstance(getString(R.string.sending_item));
            loadingDialog.show(getSupportFragmentManager(), "s");
        }

        @Override
        protected void onPostExecute( ErrorCode errorCode) {
            loadingDialog.dismiss();
            if (errorCode == null) {
                // markerToBeAdded was set by the long-press listener, so it is the pending marker
                // to drop from the map, from markersOnMap and from mapEntities.
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.green, getString(R.string.pending_contribution_deleted));
                markerToBeAdded.remove();
                MapEntity mapEntity = markersOnMap.remove(markerToBeAdded);
                if (mapEntity != null) {
                    mapEntities.remove(mapEntity);
                }

            } else {
                SnackBarUtils.showMessage(getApplicationContext(), findViewById(android.R.id.content), R.color.red, getString(R.string.pending_contribution_deleted_error));
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void showInterstitial() {
		// Only the time gate is checked here; after an ad opens, the listener moves the gate five
		// minutes ahead, so later camera moves do nothing until then.
		if (System.currentTimeMillis() >= nextInterstitial) {
			mInterstitialAd.show();
		}
	}
	private void writePositionUpdates() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "v3.sql");
            FileOutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(outputStream);
            for (MapEntity e : mapEntities) {
                myOutWriter
                        .write("UPDATE map_entities SET lat =" + e.getLat() + ", lng =" + e.getLng() + " WHERE id = " + e.getId() + ";\n");
            }
            myOutWriter.flush();
            outputStream.getFD().sync();
            myOutWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
