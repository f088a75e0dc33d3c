/*
 * Shows a three-column grid of picker items. onCreateView inflates the layout, gives its
 * MyRecyclerView a grid layout manager and divider decoration, and attaches the adapter stored
 * earlier through setAdapter.
 */
package com.lorvalor.mediapickeraar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


public class PickerFragment extends Fragment {

    private MyRecyclerView recyclerView;

    private RecyclerView.Adapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(LayoutIds.fragment_item_recycler, viewGroup, false);
        recyclerView = view.findViewById(IdResources.videopicker_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Forwards to the list created in onCreateView, so it can only be called once the fragment's
     * view exists.
     */
    public void setIntercept(boolean intercept) {
        recyclerView.setIntercept(intercept);
    }

    /**
     * Only stored here; the list receives it in onCreateView, so it must be set before the view is
     * created.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }
}
