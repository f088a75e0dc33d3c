/*
 * Lets the user pick one of four frame ratios by index. The choice is highlighted and reported to
 * a RatioListener. The click handler and highlightRatio share the same index-to-button mapping: 0
 * frameRatio_But_16_9, 1 frameRatio_But_1_1, 2 frameRatio_But_4_3, 3 frameRatio_But_9_16.
 * onCreateView binds the views and then calls setupViews, which wires the clicks and highlights
 * the index given earlier through setSelectedRatio. The complete button sets completed and calls
 * confirm.
 */
package app.editor.tabs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.tab.BaseTab;

public class RatioTab extends BaseTab {
    public interface RatioListener{
        void onRatioSelected(int which);
    }
    private ImageView completeButton;
    private View ratio169Button;
    private View ratio916Button;
    private View ratio11Button,ratio43Button;
    private RatioListener ratioListener;
    private int selectedRatio;
    private boolean completed;
    private View.OnClickListener ratioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view id that matches none of the cases keeps index 0.
            int ratio = 0;
            switch(v.getId()){
                case R.id.frameRatio_But_16_9:
                    ratio  = 0;
                    break;
                case R.id.frameRatio_But_1_1:
                    ratio  = 1;
                    break;

                case R.id.frameRatio_But_4_3:
                    ratio  = 2;
                    break;
                case R.id.frameRatio_But_9_16:
                    ratio  = 3;
                    break;

            }
            highlightRatio(ratio);
            // There is no null check here, so setRatioListener must be called before the user can
            // tap a ratio.
            ratioListener.onRatioSelected(ratio);
        }
    };
    private void bindViews(View v){
        completeButton = v.findViewById(R.id.editor_tab_complete);
        ratio11Button = v.findViewById(R.id.frameRatio_But_1_1);
        ratio169Button = v.findViewById(R.id.frameRatio_But_16_9);
        ratio43Button= v.findViewById(R.id.frameRatio_But_4_3);
        ratio916Button = v.findViewById(R.id.frameRatio_But_9_16);

    }

    private void highlightRatio(int ratio){
        ratio11Button.setBackgroundColor(Color.TRANSPARENT);
        ratio916Button.setBackgroundColor(Color.TRANSPARENT);
        ratio43Button.setBackgroundColor(Color.TRANSPARENT);
        ratio169Button.setBackgroundColor(Color.TRANSPARENT);
        // Every button is cleared first, so only one stays highlighted. An index outside 0 to 3
        // leaves all four transparent.
        switch (ratio){
            case 0:
                ratio169Button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            case 1:
                ratio11Button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                ratio43Button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                ratio916Button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;

        }
    }
    /**
     * Only setupViews reads this, so it must be set before onCreateView. Setting it later changes
     * no highlight.
     */
    public void setSelectedRatio(int selectedRatio) {
        this.selectedRatio = selectedRatio;
    }

    public void setupViews(){
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completed = true;
                confirm();
            }
        });
        ratio11Button.setOnClickListener(ratioClickListener);
        ratio169Button.setOnClickListener(ratioClickListener);
        ratio43Button.setOnClickListener(ratioClickListener);
        ratio916Button.setOnClickListener(ratioClickListener);
        ratio11Button.setBackgroundColor(Color.TRANSPARENT);
        ratio916Button.setBackgroundColor(Color.TRANSPARENT);
        ratio43Button.setBackgroundColor(Color.TRANSPARENT);
        ratio169Button.setBackgroundColor(Color.TRANSPARENT);
        highlightRatio(selectedRatio);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_ratio_tab,container,false);
        bindViews(view);
        setupViews();
        return view;
    }
    public void setRatioListener(RatioListener listener){
        ratioListener = listener;
    }
}
