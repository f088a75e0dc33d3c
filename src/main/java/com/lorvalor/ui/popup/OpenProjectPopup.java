/*
 * Shows a focusable, wrap-content popup with two choices: start a new project or reopen the saved
 * draft. Each choice is passed on to a caller-supplied OpenProjectListener. Both click handlers
 * call the listener directly, so setListener must run before the user can tap either option.
 * setDraftAvailable records whether a draft exists and restyles the draft option. Until it is
 * called with true, tapping the draft option only shows a toast and leaves the popup open.
 */
package com.lorvalor.ui.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.TimelineViewIds;

/**
 * This is the Popup Window that is used to either start a new project
 * or open the last opened project if it exists.
 *
 * <br>First set the listener using {@link #setListener(OpenProjectListener)}
 *
 */
public class OpenProjectPopup extends PopupWindow
{
    /**
     * Stays null until setListener is called; a tap on either option before that throws a
     * NullPointerException inside the click handler.
     */
    private OpenProjectListener listener;
    /**
     * Draft is a project that represents the last saved state.
     */
    private boolean draftAvailable = false;
    /**
     * Each callback runs after the popup has already been dismissed.
     */
    public interface OpenProjectListener{
        void onDraftOpen();
        void onNewProject();
    }
    public OpenProjectPopup(final Context context){
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so layout params on the XML root are dropped and the size
        // comes from the two WRAP_CONTENT calls below.
        setContentView(inflater.inflate(LayoutIds.layout_openproject,null));

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        // A fully transparent colour, so the window draws nothing of its own around the inflated
        // layout.
        int bgColor = ContextCompat.getColor(context, android.R.color.transparent);

        setBackgroundDrawable(new ColorDrawable(bgColor));
        setAnimationStyle(StyleIds.LSMediaLibPopupWindowAnim);
        // Set Views
        View newProjView = getContentView()
                .findViewById(TimelineViewIds.new_project_button);
        newProjView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed before the callback runs, so the listener always sees it
                // closed.
                dismiss();
                listener.onNewProject();
            }
        });
        getContentView().findViewById(TimelineViewIds.draft_project)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the flag at tap time rather than at construction, so a later
                        // setDraftAvailable call takes effect without rebuilding the popup.
                        if(draftAvailable){
                            dismiss();
                            listener.onDraftOpen();
                        }else{
                            Toast.makeText(context, "No saved draft is available.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void setListener(OpenProjectListener listener) {
        this.listener = listener;
    }
    /**
     * Updates the flag read by the draft click handler and swaps the option's background:
     * ripple_round_rect when a draft exists, gray_round_rect otherwise. The view stays clickable
     * either way, so the handler decides between opening the draft and showing the toast.
     */
    public void setDraftAvailable(boolean draftAvailable) {
        this.draftAvailable = draftAvailable;
        View draftProject = getContentView().findViewById(TimelineViewIds.draft_project);
        if(draftAvailable){
            draftProject.setBackgroundResource(DrawableIds.ripple_round_rect);
        }else{
            draftProject.setBackgroundResource(DrawableIds.gray_round_rect);
        }
    }

}
