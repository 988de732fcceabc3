package com.alvitor;

import java.io.Serializable;
import java.util.List;

/**
 * A pending proposal on a map entity. approvalsManualCount and iApproved are kept on the device so
 * a vote shows without a refetch; show is cleared by the "only mine" filter.
 */
public class Contribution extends MapEntity implements Serializable {
    private EntityState state;
    private List<Approval> approvals;
    private int approvalsManualCount;
    private boolean iApproved;
    private boolean show = true;

    public EntityState getState() {
        return state;
    }

    public List<Approval> getApprovals() {
        return approvals;
    }

    public int getApprovalsManualCount() {
        return approvalsManualCount;
    }

    public void setApprovalsManualCount(int approvalsManualCount) {
        this.approvalsManualCount = approvalsManualCount;
    }

    public boolean isiApproved() {
        return iApproved;
    }

    public void setiApproved(boolean iApproved) {
        this.iApproved = iApproved;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
