/*
 * Edits an object's length with a seek bar in tenths of a second and shows the value in a label
 * that slides along with the thumb. The new length is applied only when the complete button is
 * pressed. The bar starts at the object's current length. The DurationEditor cast in the button
 * handler means the given EditObject must also be of that type.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.MediaUtils;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.DurationEditor;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.tab.BaseTab;

public class DurationFragment extends BaseTab {

    /**
     * Holds the last value shown; it is written to the object only when the complete button is
     * pressed.
     */
    private float durationSeconds;
    private boolean userChanged;
    private float trackWidth;

    private EditObject editObject;

    private SeekBar seekBar;
    private TextView durationLabel;
    private ImageView completeButton;

    /** For the system's re-creation of the tab; it comes back with no object (see onCreateView). */
    public DurationFragment() {
    }

    public DurationFragment(EditObject editObject) {
        this.editObject = editObject;
    }

    private void setupControls(){
        // Label positions are computed against this fixed 260 dp track, not the bar's measured
        // width.
        trackWidth = MediaUtils.dpToPx(260,requireContext());

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userChanged = true;
                ((DurationEditor)editObject).setDuration(durationSeconds);
                confirm();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                durationSeconds = (progress + 5f) / 10f; // progress is in 1/10 of a sec, offset by 5
                durationLabel.setText(durationSeconds + "\nsec");

                // Maps the value over a 20 s span: progress 15 means 2.0 s and puts the label at
                // 260 dp × (20/200), which is 10% of the track.
                durationLabel.setX(trackWidth * ((progress + 5f) / 200f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The cast truncates, so 3.45 s becomes 34 tenths and progress 29. The duration and label
        // are set here too, because a setProgress that leaves the value unchanged does not call
        // onProgressChanged.
        int defaultDuration = (int) (MediaUtils.microsToSeconds(editObject.getLength())*10f); // duration in 1/10 of a sec
        durationSeconds = defaultDuration / 10f;
        seekBar.setProgress(defaultDuration-5);
        // Uses the same mapping as the listener: 3.4 s (34 tenths) puts the label at 34/200, which
        // is 17% of the track.
        durationLabel.setX(trackWidth*(defaultDuration/200f));
    }

    private void bindViews(View view){
        seekBar = view.findViewById(R.id.seek_bar);
        durationLabel = view.findViewById(R.id.textview);
        completeButton = view.findViewById(R.id.editor_tab_complete);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_duration_tab, container, false);

        // There is no object after system re-creation, so the view is returned without listeners.
        if(editObject == null){
            return view;
        }

        bindViews(view);
        setupControls();

        return view;
    }
}
