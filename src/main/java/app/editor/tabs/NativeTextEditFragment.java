/*
 * Hosts a three-page editor for a native text object (text settings, font and background) inside a
 * tabbed pager and forwards each page's changes to the NativeTextEdit. onCreateView builds the
 * three page fragments around the editor and links the tab strip and pager in both directions. It
 * also wires the complete button to confirm() and registers transformCallback with GLApp under the
 * object's id, so on-screen transforms are written into the object's transform. Without an editor,
 * the bare layout is returned.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.TransformCallback;
import com.lorvalor.editor.tab.BaseTab;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.ui.ViewPagerIns;

public class NativeTextEditFragment extends BaseTab {

    private NativeTextEdit editor;

    /** For the system's re-creation of the tab; it comes back with no editor (see onCreateView). */
    public NativeTextEditFragment() {
    }

    public NativeTextEditFragment(NativeTextEdit editor) {
        this.editor = editor;
    }

    private ViewPagerIns viewPager;

    private TextSettingsFragment textStyleTab;
    private FontFragment fontTab;
    private TextBackgroundTab backgroundTab;

    TransformCallback transformCallback = new TransformCallback() {
        @Override
        public void onTransform(float positionX, float positionY, float positionZ, float scaleX, float scaleY, float scaleZ,float radiansX, float radiansY, float radiansZ) {
            // Keeps only the x/y position, the x/y scale and the Z rotation: z position is forced
            // to 0, z scale to 1, and radiansZ goes into the first rotation slot.
            editor.getMediaObject().transform.set(
                    positionX,positionY,0,
                    scaleX,scaleY,1,
                    radiansZ,0,0
            );
        }
    };

    /**
     * The pages are fixed and created in onCreateView: position 0 is text settings, 1 is font and
     * 2 is background, and any other index falls back to page 0.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position){
                case 0:
                    return textStyleTab;
                case 1:
                    return fontTab;
                case 2:
                    return backgroundTab;
                default:
                    return textStyleTab;
            }
        }

        @Override
        public int getCount() {
            // Must match the three cases in getItem.
            return 3;
        }
    }

    View.OnClickListener completeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirm();
        }
    };

    FontAdapter.FontSelectListener fontListener = new FontAdapter.FontSelectListener() {
        @Override
        public void onFontSelected(String path) {
            editor.changeFont(path);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_nativetextedit_tab, container,false);
        // Without a NativeTextEdit, the bare layout is returned with no pages or listeners set.
        if (editor == null) return view;

        textStyleTab = new TextSettingsFragment(editor);
        // Background changes arrive through this listener and are applied to the editor one
        // property at a time: color, thickness and whether the background is separate.
        backgroundTab = new TextBackgroundTab(editor.getMediaObject(), new TextBackgroundTab.TextBackgroundListener() {
            @Override
            public void onColorChanged(int color) {
                editor.changeBGColor(color);
            }

            @Override
            public void onThicknessChanged(float thickness) {
                editor.changeThickness(thickness);
            }

            @Override
            public void onSeparateChanged(boolean separate) {
                editor.changeBGSeparate(separate);
            }
        }, editor.getUiSettings());
        // Font choices go straight to editor.changeFont through fontListener.
        fontTab = new FontFragment(fontListener);

        viewPager = view.findViewById(R.id.container);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed, while the
        // others stay merely started.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(),FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabs = view.findViewById(R.id.bgtab_tablayout);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab selection drives the pager, and the page-change listener added below drives
                // the tabs back, so swiping and tapping stay in step.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

        view.findViewById(R.id.editor_tab_complete).setOnClickListener(completeListener);

        // The callback writes into the editor's media object, which relies on the null check above
        // having passed.
        GLApp.TargetTransformer(editor.getId(), transformCallback);

        return view;
    }
}
