package com.lorvalor.editor.tab;

import androidx.fragment.app.Fragment;

public class BaseTab extends Fragment {
    private TabListener listener;
    public Runnable pendingAction;

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public interface TabListener {
        void onTabConfirmed(BaseTab baseTab);
    }

    /**
     * The back stack is popped before the listener is told; with no listener set, only the pop
     * happens.
     */
    public void confirm() {
        getActivity().getSupportFragmentManager().popBackStack();
        if (this.listener != null) {
            this.listener.onTabConfirmed(this);
        }
    }

    public void runPendingAction() {
        // Cleared after running, so each action set runs at most once.
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }
}
