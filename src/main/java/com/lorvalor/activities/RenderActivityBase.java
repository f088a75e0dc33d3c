/*
 * Base activity with two helpers for subclasses. setupToolbar sets up a toolbar with white title
 * and subtitle text, whose back arrow calls onBackPressed. addFragment puts a fragment into the
 * frame layout in place of whatever is there, optionally with slide animations and a back-stack
 * entry. setupToolbar finds the toolbar by id, so it must run after the content view holding it is
 * set.
 */
package com.lorvalor.activities;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.res.AnimIds;
import app.res.DrawableIds;
import app.res.TimelineViewIds;

public class RenderActivityBase extends AppCompatActivity {

    private Toolbar toolbar;

    public void setupToolbar(String title, String subTitle) {
        toolbar = findViewById(TimelineViewIds.toolbar);
        toolbar.setSubtitle(subTitle);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(DrawableIds.ic_action_arrow_back_ios);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    public void pushFragment(Fragment frag, String tag)
    {
        addFragment(frag, tag, true, true);
    }

    public void addFragment(Fragment frag, String tag, boolean useAnimation, boolean addToStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four ids are enter, exit, pop-enter and pop-exit, so popping the back stack slides
        // the opposite way.
        if (useAnimation) transaction.setCustomAnimations(
                AnimIds.enter_right_to_left, AnimIds.exit_right_to_left,
                AnimIds.enter_left_to_right, AnimIds.exit_left_to_right);
        // A null name means the entry can be popped but not looked up by name. Without it, Back
        // won't bring back the fragment that was replaced.
        if (addToStack) transaction.addToBackStack(null);
        // replace removes fragments already in this container, and the tag lets callers find this
        // one with findFragmentByTag.
        transaction.replace(TimelineViewIds.frame_layout, frag, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit runs later on the main thread, and it throws if called after the activity's state
        // has been saved.
        transaction.commit();
    }
}
