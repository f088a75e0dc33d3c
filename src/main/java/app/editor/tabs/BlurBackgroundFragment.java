/*
 * Shows two seek bars that edit the blur of an editor's background. The bars are filled from the
 * provider's background settings when the view is made. When the user lets go of either bar, both
 * values are written back through updateBlur and the background is redrawn. With no provider the
 * layout is returned unbound, so the bars keep their layout defaults and have no listener.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.BackgroundProvider;

public class BlurBackgroundFragment extends Fragment {

    /**
     * Both the source and the target of the blur settings; it is null only after the no-argument
     * constructor, and onCreateView checks that before touching any view.
     */
    private BackgroundProvider editor;

    private SeekBar qualitySeekBar;
    private SeekBar iterationSeekBar;

    /** For the system's re-creation of the page; it comes back with no editor (see onCreateView). */
    public BlurBackgroundFragment(){
    }

    public BlurBackgroundFragment(BackgroundProvider editor){
        this.editor = editor;
    }

    private void syncSeekBars(){
        // Resolution goes to the quality bar and iteration to the iteration bar;
        // onStopTrackingTouch reads them back with the same pairing.
        qualitySeekBar.setProgress(editor.getBackgroundSettings().resolution);
        iterationSeekBar.setProgress(editor.getBackgroundSettings().iteration);
    }

    private void bindViews(View v){
        qualitySeekBar = v.findViewById(R.id.blurfrag_qualitybar);
        iterationSeekBar = v.findViewById(R.id.blurfrag_iteration);
        iterationSeekBar.setOnSeekBarChangeListener(seekListener);
        qualitySeekBar.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * One listener serves both bars, and only the end of a drag acts, so each gesture makes one
     * updateBlur call and one redraw rather than one per progress step.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Both bars are read, not just the one that moved, because updateBlur takes iteration
            // and resolution together.
            editor.getBackgroundSettings().updateBlur(iterationSeekBar.getProgress(),qualitySeekBar.getProgress());
            editor.updateBackground();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blurbg,container,false);
        if(editor==null){
            return v;
        }

        // bindViews assigns the fields that syncSeekBars dereferences, so this order is required.
        bindViews(v);
        syncSeekBars();
        return v;
    }
}
