/*
 * RecyclerView adapter for pending contribution rows. Each row shows the author, a type icon, a
 * state label, the approval count, and a vote button whose label flips depending on whether the
 * user already approved. Button presses are passed by row position to the ClickListener the owner
 * supplies.
 */
package com.alvitor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PendingEditsAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Row views are looked up once per inflated row and reused when the holder is rebound.
     */
    static class PendingEditViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public TextView addedBy;
        public TextView validationCount;
        public ImageView icon;
        private Button validateBtn;
        private Button showOnMapBtn;
        private TextView editType;

        public PendingEditViewHolder(View itemView) {
            super(itemView);
            addedBy = itemView.findViewById(R.id.added_by);
            validationCount = itemView.findViewById(R.id.validation_cont);
            icon = itemView.findViewById(R.id.icon);
            validateBtn = itemView.findViewById(R.id.validate_btn);
            showOnMapBtn = itemView.findViewById(R.id.show_on_map_btn);
            editType = itemView.findViewById(R.id.edit_type);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true marks a long press as handled.
            return true;
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Rows are bound and counted from this list, which the constructor sets.
     */
    List<Contribution> mItems;
    private ClickListener clickListener;
    private List<Contribution> items;

    public void setItems(List<Contribution> items) {
        this.items = items;
    }

    /**
     * Positions index the list given to the constructor, so the owner must resolve them against
     * that same list.
     */
    public interface ClickListener{
        void onValidateClick(int position, View v);

        void onShowMapClick(int position, View v);
    }


    public PendingEditsAdapter(List<Contribution> items, ClickListener clickListener) {
        this.mItems = items;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pending_edits_item, parent, false);
        return new PendingEditViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        Contribution contribution = mItems.get(position);
        Context context = holder.itemView.getContext();
        // Every holder comes from onCreateViewHolder, which only builds PendingEditViewHolder, so
        // this cast holds.
        PendingEditViewHolder itemHolder = (PendingEditViewHolder) holder;
        itemHolder.addedBy.setText(context.getString(R.string.added_by)+": "+contribution.getAddedBy().getName());

        itemHolder.icon.setImageResource(contribution.getType().getResource());

        switch (contribution.getState()){
            case PENDING_NEW:
                itemHolder.editType.setText(context.getString(R.string.pending_new_state, contribution.getType().getNameResource(context)));
                break;
            case PENDING_DELETE:
            // Delete and report states share the same label text.
            case PENDING_REPORT:
                itemHolder.editType.setText(context.getString(R.string.pending_delete_state, contribution.getType().getNameResource(context)));
                break;
            case PENDING_EDIT:
                itemHolder.editType.setText(context.getString(R.string.pending_edit_state, contribution.getType().getNameResource(context)));
                break;
        }
        // Shows the local count over a fixed total of 10, for example "3 / 10 approvals".
        itemHolder.validationCount.setText(contribution.getApprovalsManualCount()+" / 10 approvals");
        // Both code points lie above U+FFFF, so toChars returns a two-char surrogate pair that is
        // wrapped in a String.
        final String thumbsUp = new String(Character.toChars(0x1F44D));
        final String thumbsDown = new String(Character.toChars(0x1F44E));

        // A user who has not approved is offered approve; otherwise the button offers un-approve.
        String text =  !contribution.isiApproved()?
                context.getString(R.string.approve) +" "+thumbsUp
                : context.getString(R.string.un_approve) +" "+thumbsDown;

        itemHolder.validateBtn.setText(text);

        itemHolder.validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed on; a rebind installs a new
                // listener with the current position.
                clickListener.onValidateClick(position, v);
            }
        });


        itemHolder.showOnMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onShowMapClick(position, v);

            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
