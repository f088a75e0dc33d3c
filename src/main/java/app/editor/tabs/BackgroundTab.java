/*
 * Edits the video background through a two-page pager: page 0 holds the blur options and page 1 a
 * color picker, and the selected page index is written into the background settings' type before
 * updateBackground is called. The tab strip and pager are kept in step both ways, and the pager
 * opens on the page matching the stored type. Color picks write the color, grid position and
 * gradient position into the settings, and pager swiping is off while a color drag is under way.
 * The complete button calls confirm from BaseTab.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.BackgroundProvider;
import com.lorvalor.editor.tab.BaseTab;
import com.lorvalor.ui.ViewPagerIns;

public class BackgroundTab extends BaseTab {
    private ViewPagerIns pager;
    private ColorSelectFragment colorSelectFragment;
    private BlurBackgroundFragment blurFragment;
    private BackgroundProvider backgroundEditor;

    /** For the system's re-creation of the tab; it comes back with no editor (see onCreateView). */
    public BackgroundTab() {
    }

    public BackgroundTab(BackgroundProvider backgroundEditor) {
        this.backgroundEditor = backgroundEditor;
    }

    /**
     * Checks the id, so it acts only when attached to the complete button.
     */
    public View.OnClickListener completeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.editor_tab_complete){
                confirm();
            }
        }
    };

    private ColorSelectFragment.ColorSelectCallback colorChangeListener=new ColorSelectFragment.ColorSelectCallback() {
        @Override
        public void onDragStart(int color) {
            // Swiping is turned off for the drag so the gesture moves the color and does not turn
            // the page; onDragEnd turns it back on.
            pager.swipeEnabled = false;
        }

        @Override
        public void onDragChange(int color) {

        }

        @Override
        public void onDragEnd(int color) {
            pager.swipeEnabled=true;
        }

        @Override
        public void onColorChosen(int color) {
            // The color argument is unused. The color, grid position and gradient position are
            // read back from the fragment instead.
            backgroundEditor.getBackgroundSettings().updateColor(colorSelectFragment.getSelectedColor(), colorSelectFragment.getGridPosition(),colorSelectFragment.getPosition());
            backgroundEditor.updateBackground();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_video_background_tab, container, false);
        // Without a BackgroundProvider, the bare layout is returned with no pages or listeners set.
        if (backgroundEditor == null) return rootView;

        blurFragment= new BlurBackgroundFragment(backgroundEditor);
        colorSelectFragment = new ColorSelectFragment();
        // The picker opens on the stored color, table coordinates and gradient position.
        colorSelectFragment.setup(backgroundEditor.getBackgroundSettings().selectedColor, backgroundEditor.getBackgroundSettings().tableCoords, backgroundEditor.getBackgroundSettings().gradientPos, colorChangeListener);

        // With this behavior only the visible page is resumed; the other page stays started.
        BackgroundPagerAdapter pagerAdapter = new BackgroundPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Set up the ViewPager with the sections adapter.
        pager = rootView.findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);


        TabLayout tabLayout = rootView.findViewById(R.id.bgtab_tablayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                // Page positions match the type values 0 and 1; any other position leaves type as
                // it was, but the background is still refreshed.
                if(tab.getPosition()==0){
                    backgroundEditor.getBackgroundSettings().type=0;
                }
                else if(tab.getPosition()==1){
                    backgroundEditor.getBackgroundSettings().type=1;
                }
                backgroundEditor.updateBackground();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Pager moves select the matching tab, which runs the listener above, so swiping also
        // updates the type.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The stored type doubles as the page index, so the pager opens on the page of the current
        // background kind.
        pager.setCurrentItem(backgroundEditor.getBackgroundSettings().type);
        rootView.findViewById(R.id.editor_tab_complete).setOnClickListener(completeClickListener);
        return rootView;
    }

    /**
     * Returns the tab's own fragment fields rather than new instances; FragmentPagerAdapter calls
     * getItem only when no fragment for that position is already in the child fragment manager.
     */
    public class BackgroundPagerAdapter extends FragmentPagerAdapter{
        public BackgroundPagerAdapter(androidx.fragment.app.FragmentManager fm, int behavior) {
            super(fm,behavior);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is blurFragment and page 1 is colorSelectFragment. Any other position falls
            // back to blurFragment.
            switch (position){
                case 0:
                    return blurFragment;
                case 1:
                    return colorSelectFragment;
            }
            return blurFragment;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two positions handled in getItem.
            return 2;
        }
    }
}
