/*
 * List tab of the pending-edits screen. It reads the shared pending list from its host through the
 * callback and shows it in a RecyclerView. A checkbox narrows the view to contributions added by
 * the signed-in user. Filtering sets each contribution's show flag, rebuilds the adapter over the
 * matches and asks the host to refresh its map markers. Vote and show-on-map presses look up the
 * contribution in the list the current adapter was built from and call the host activity.
 */
package com.alvitor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class PendingEditsListFragment  extends Fragment{

    PendingEditsListCallback mCallback;
    RecyclerView mRecyclerView;
    PendingEditsAdapter mAdapter;
    CheckBox onlyShowMine;

    private LoadingDialog loadingDialog;
    /**
     * onAttach requires the host context to implement this interface.
     */
    interface PendingEditsListCallback {
        List<Contribution> getPendingContributions();
        void refreshMapMarkers();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (PendingEditsListCallback) context;
        } catch (ClassCastException e) {
            // Rethrown with the host's name in the message, so a wrong host is easy to spot.
            throw new ClassCastException(context.toString()
                    + " must implement PendingEditsListCallback");
        }
    }

    public void updateList() {
        // Contributions are changed in place by a vote, so only a redraw is needed here.
        mAdapter.notifyDataSetChanged();
    }
    public static Fragment newInstance() {
        return new PendingEditsListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_edits,container,false);
        onlyShowMine = view.findViewById(R.id.only_show_mine);
        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first adapter wraps the host's live list, so in-place changes appear after
        // updateList.
        initAdapter(mCallback.getPendingContributions());
        onlyShowMine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<Contribution> contributions = new ArrayList<>();
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                for (Contribution contribution: mCallback.getPendingContributions()){
                    // Unchecked shows everything; checked shows only the current user's edits
                    boolean show = !isChecked || (firebaseUser != null &&
                            contribution.getAddedBy().getFirebaseId().equals(firebaseUser.getUid()));

                    // The flag is written on the shared objects before the host refreshes its map
                    // markers below.
                    contribution.setShow(show);
                    if(show) {
                        contributions.add(contribution);
                    }
                }

                // A new adapter replaces the old one, and from now on presses index this filtered
                // list.
                initAdapter(contributions);
                mAdapter.notifyDataSetChanged();
                // The map tab is refreshed too, so it follows the same filter.
                mCallback.refreshMapMarkers();

            }
        });
        return view;
    }

    private void initAdapter(final List<Contribution> contributions) {



        mAdapter = new PendingEditsAdapter(contributions, new PendingEditsAdapter.ClickListener() {

            @Override
            public void onValidateClick(int position, View v) {
                // Signed-out users get a sign-in prompt instead of a vote.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // The position indexes the list this adapter was built from. The vote is sent
                    // with approve true and isAdmin false, so SendApproval picks /approve or
                    // /unapprove from the current iApproved.
                    Contribution contribution = contributions.get(position);
                    ((PendingEditsActivity) getActivity()).approveOrRemove(contribution, true,false);
                }
                else {
                    SnackBarUtils.showMessage(getActivity(), getActivity().findViewById(android.R.id.content), R.color.orange, getString(R.string.sign_in_required));
                }
            }

            @Override
            public void onShowMapClick(int position, View v) {
                // The host switches to the map tab and centres it on this contribution.
                Contribution contribution = contributions.get(position);
                ((PendingEditsActivity) getActivity()).showMap(contribution);

            }
        });
        // Each call installs a fresh adapter and replaces the previous one.
        mRecyclerView.setAdapter(mAdapter);
    }
}
