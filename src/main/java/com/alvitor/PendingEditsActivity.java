/*
 * Screen for reviewing contributions that are waiting for approval. On creation it fetches the
 * pending list into one shared list and marks each entry with its approval count and whether the
 * signed-in user already approved it. It then builds a list tab and a map tab, and both fragments
 * read that same list through the callback interface. A vote runs in SendApproval, which gets a
 * fresh Firebase token, sends one API request and blocks on a latch until the request ends. It
 * then updates the contribution locally and refreshes both tabs. The fetch and every vote share a
 * single static loading dialog.
 */
package com.alvitor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PendingEditsActivity extends AppCompatActivity implements PendingEditsListFragment.PendingEditsListCallback {

    /**
     * Returns an Intent that starts this activity, not an activity instance.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, PendingEditsActivity.class);
    }

    private ViewPager viewPager;
    private PendingEditsListFragment pendingEditsListFragment;
    private PendingEditsMapFragment pendingEditsMapFragment;
    /**
     * The fetch clears this list and refills it in place, so any holder of the reference returned
     * by getPendingContributions sees the new contents. It is filled on OkHttp's background
     * thread.
     */
    List<Contribution> pendingContributions = new ArrayList<>();
    /**
     * OkHttp callbacks run off the main thread, so UI work is posted through this handler.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single static dialog is shared by fetchPendingEdits and every SendApproval, and each of
     * them replaces this reference.
     */
    private static LoadingDialog loadingDialog;
    /**
     * Completes with null on success; a non-null ErrorCode is shown as a red error message.
     */
    public class SendApproval extends AsyncTask<Long, Integer, ErrorCode>{

        private boolean approve;
        private MapEntity mapEntity;
        /**
         * For a Contribution this is the opposite of the current iApproved, so each press toggles
         * the user's vote. For any other MapEntity it stays false, so a non-admin request goes to
         * /unapprove.
         */
        private  boolean iApprove;
        private boolean isAdmin;

        public SendApproval(MapEntity mapEntity,boolean isAdmin, boolean approve) {
            this.mapEntity = mapEntity;
            this.approve = approve;
            this.isAdmin = isAdmin;
            if (mapEntity instanceof  Contribution)
                iApprove = !((Contribution)mapEntity).isiApproved();
        }


        @Override
        protected ErrorCode doInBackground(Long... result) {

            // Blocks until the token request and the API call have both finished
            final CountDownLatch latch = new CountDownLatch(1);
            // This is a one-element array so the anonymous callbacks can write to it. It starts at
            // DEFAULT, so any path that never sets it, such as a failed token or network request,
            // reports DEFAULT.
            final ErrorCode[] errorCode = {ErrorCode.DEFAULT};
            // Passing true forces Firebase to refresh the ID token before it is returned.
            FirebaseAuth.getInstance().getAccessToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> tokenTask) {
                            // A failed or cancelled token task has no result; its own listener
                            // below releases the latch.
                            if (!tokenTask.isSuccessful()) {
                                return;
                            }
                            ContributionRequest contributionRequest = new ContributionRequest();
                            contributionRequest.setIdToken(tokenTask.getResult().getToken());
                            contributionRequest.setMapEntityId(mapEntity.getId());
                            contributionRequest.setType(ContributionType.PENDING_DELETE);

                            JsonAdapter<ContributionRequest> contributionRequestJsonAdapter = MainActivity.moshi.adapter(ContributionRequest.class);
                            MediaType JSON = MediaType.parse("application/json");
                            RequestBody contributionRequestBody = RequestBody.create(JSON,
                                    contributionRequestJsonAdapter.toJson(contributionRequest));

                            Request  approveRequest = null;
                            // An admin rejecting sends DELETE /v1/contributions/{id}. An admin
                            // approving sends POST to /admin-approve. Other users POST to /approve
                            // or /unapprove, depending on iApprove.
                            if (isAdmin && !approve) {
                                approveRequest = new Request.Builder()
                                        .url(RemoteConfig.getString("api_host") + "/v1/contributions/" + mapEntity.getId())
                                        .delete(contributionRequestBody)
                                        .build();
                            }
                            else {
                                // Example with id 42: an admin approving sends POST
                                // {api_host}/v1/contributions/42/admin-approve, while a non-admin
                                // with iApprove false sends POST .../42/unapprove.
                                approveRequest = new Request.Builder()
                                        .url(RemoteConfig.getString("api_host") + "/v1/contributions/" + mapEntity.getId() + (isAdmin? "/admin-approve": (iApprove?"/approve":"/unapprove")))
                                        .post(contributionRequestBody)
                                        .build();
                            }
                            // The call is enqueued on OkHttp's own thread, so only the latch keeps
                            // doInBackground waiting for it.
                            MainActivity.client.newCall(approveRequest).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // A network failure leaves errorCode at DEFAULT.
                                    latch.countDown();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    try {
                                        if (response.code() == 200) {
                                            // Only status 200 counts as success; any other status,
                                            // including other 2xx codes, is parsed as an error
                                            // payload.
                                            errorCode[0] = null;
                                        } else {
                                            JsonAdapter<ErrorPayload> errorAdapter = MainActivity.moshi.adapter(ErrorPayload.class);
                                            ErrorPayload errorPayload = errorAdapter.fromJson(response.body().string());
                                            // A payload without an error code maps to DEFAULT. If
                                            // parsing throws, the catch leaves the earlier DEFAULT
                                            // in place.
                                            errorCode[0] = errorPayload.getErrorCode() == null ? ErrorCode.DEFAULT : errorPayload.getErrorCode();
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    finally {
                                        // Released in finally, so a parse error cannot leave
                                        // doInBackground waiting forever. Closing releases the
                                        // connection, which a 200 never reads.
                                        response.close();
                                        latch.countDown();
                                    }
                                }
                            });

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            latch.countDown();
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    latch.countDown();
                }
            });

            // The wait has no timeout. An interruption is swallowed, and whatever errorCode holds
            // at that moment is returned.
            try {
                latch.await();
            }catch (Exception e){}
            return errorCode[0];
        }

        @Override
        protected void onPreExecute() {
            // Any dialog left over from the fetch or an earlier vote is dismissed before the
            // static reference is replaced, so it cannot be orphaned on screen.
            if (loadingDialog!=null) {
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.newInstance(getString(R.string.please_wait));
            loadingDialog.show(getSupportFragmentManager(), "s");
        }

        @Override
        protected void onPostExecute(ErrorCode result) {
            loadingDialog.dismiss();
            if (result == null){
                // A user's vote went the way iApprove sent it; the admin paths follow approve.
                boolean approved = isAdmin ? approve : iApprove;
                SnackBarUtils.showMessage(PendingEditsActivity.this, findViewById(android.R.id.content), R.color.green,
                        getString(approved?R.string.approved:R.string.un_approve_success));
                if (mapEntity instanceof Contribution) {
                    Contribution contribution = (Contribution) mapEntity;
                    // Adjusts the local count by one so the list reflects the change without a
                    // refetch.
                    contribution.setApprovalsManualCount(approved ?
                            contribution.getApprovalsManualCount() + 1 : contribution.getApprovalsManualCount() - 1);
                    contribution.setiApproved(approved);
                }
                // Both fragments are created in setupViewPager, so a vote needs the fetch to have
                // succeeded first.
                pendingEditsListFragment.updateList();
                pendingEditsMapFragment.updateMarkers(mapEntity);
            }
            else {
                // The error code supplies its own string resource for the message.
                SnackBarUtils.showMessage(PendingEditsActivity.this, findViewById(android.R.id.content), R.color.red,
                        getString(result.getErrorResource()));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pending_edits);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.pending_edits);

        // Tabs are built only when this fetch succeeds; until then the screen shows only the
        // toolbar and the dialog.
        fetchPendingEdits();
    }

    public void fetchPendingEdits(){

        // This replaces the shared static dialog reference; the dialog is dismissed on the main
        // thread by either outcome of the request.
        loadingDialog = LoadingDialog.newInstance(getString(R.string.please_wait));
        loadingDialog.show(this.getSupportFragmentManager(), "s");

        // The pending list is requested without an ID token, unlike votes.
        Request request = new Request.Builder()
                .url(RemoteConfig.getString("api_host") + "/v1/contributions/pending")
                .get()
                .build();

        MainActivity.client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // The application context is passed here, not the activity.
                        SnackBarUtils.showMessage(getApplicationContext(),findViewById(android.R.id.content), R.color.orange, getString(R.string.server_down));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Generics are erased at runtime, so Moshi needs an explicit
                    // List<Contribution> type to build the adapter.
                    ParameterizedType type = Types.newParameterizedType(List.class, Contribution.class);
                    JsonAdapter<List<Contribution>> jsonAdapter = MainActivity.moshi.adapter(type);
                    // The list is cleared before parsing, so a body that fails to parse leaves it
                    // empty.
                    pendingContributions.clear();
                    pendingContributions.addAll(jsonAdapter.fromJson(response.body().string()));


                    // When no user is signed in this is null, so no contribution is marked as
                    // approved by the current user.
                    String myId = FirebaseAuth.getInstance().getUid();

                    for (Contribution contribution: pendingContributions){
                        // The local count is seeded from the server's approvals, so 3 approvals
                        // give 3 and a null list gives 0. SendApproval then adjusts it by one
                        // after each vote.
                        contribution.setApprovalsManualCount( contribution.getApprovals() != null? contribution.getApprovals().size(): 0);
                        contribution.setiApproved(false);
                        if (contribution.getApprovals() != null) {
                            for (Approval approval : contribution.getApprovals()) {
                                // The first approval from the current user sets the flag and stops
                                // the scan.
                                if (myId != null && myId.equals(approval.getUser().getFirebaseId())) {
                                    contribution.setiApproved(true);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A body that is no pending list (an error status, or nothing) is a failed
                    // fetch.
                    onFailure(call, new IOException(e));
                    // Returning here skips the success post, so no tabs are built after a failure.
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        if (pendingContributions == null && !pendingContributions.isEmpty()){
                            SnackBarUtils.showMessage(getApplicationContext(),findViewById(android.R.id.content), R.color.orange, getString(R.string.server_down));
                        }
                        else {
                            // The fragments are created only after the list is filled, so they
                            // read populated data when their views are built.
                            setupViewPager();
                        }
                    }
                });
            }

        });
    }
    /**
     * Each call creates fresh fragments. The list is added first and the map second, and showMap
     * relies on that order.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        pendingEditsListFragment = new PendingEditsListFragment();
        pendingEditsMapFragment = new PendingEditsMapFragment();
        adapter.addFragment(pendingEditsListFragment, getString(R.string.list));
        adapter.addFragment(pendingEditsMapFragment, getString(R.string.map));

        viewPager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Back pops a fragment back-stack entry first and leaves the activity only when none
        // remain.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    public void showMap(Contribution contribution) {
        // Index 1 is the map tab, which setupViewPager adds second.
        viewPager.setCurrentItem(1);
        pendingEditsMapFragment.center(contribution);
    }

    @Override
    protected void onDestroy() {
        // The shared dialog is dismissed here so it is not left showing after the activity goes.
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public List<Contribution> getPendingContributions() {
        // Returns the live shared list rather than a copy, so fragments see in-place updates.
        return pendingContributions;
    }

    @Override
    public void refreshMapMarkers() {
        pendingEditsMapFragment.refreshMapMarkers();
    }
    /**
     * The parameters here are ordered (approve, isAdmin), but the SendApproval constructor takes
     * (isAdmin, approve), so they are swapped when passed on.
     */
    public void approveOrRemove(MapEntity mapEntity,boolean approve, boolean isAdmin){
        new PendingEditsActivity.SendApproval(mapEntity, isAdmin,approve).execute(0L);
    }
}
