/*
 * Edits a SpeedEditor's playback speed with a seek bar. A text label shows the value and slides
 * along with the thumb. The constructor reads the current speed, and setupViews turns it into a
 * bar position. Dragging updates the label on each change but writes to the SpeedEditor only when
 * the touch ends. SpeedListener is told when a drag starts.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.media.MediaUtils;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.SpeedEditor;
import com.lorvalor.editor.tab.BaseTab;

public class SpeedTab extends BaseTab {
    private ImageView completeButton;
    private SeekBar speedSeekBar;
    private TextView speedText;
    private SpeedListener speedListener;
    private boolean completed;
    private SpeedEditor target;
    private float selectedSpeed;
    private float trackScale;
    private float speed;


    public interface SpeedListener{
        void onSeekStart();
    }
    /** For the system's re-creation of the tab; it comes back with no SpeedEditor (see onCreateView). */
    public SpeedTab(){
    }
    public SpeedTab(SpeedEditor speedEdit){
        target = speedEdit;
        speed = speedEdit.getSpeed();
    }

    private void setupSeekBar(){
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completed = true;
                confirm();
            }

        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // trackScale is the pixel size of 1 dp, so the label sits at progress/20 of 280
                // dp; at progress 10 that is 140 dp.
                speedText.setX(trackScale * (progress/20f) * 280);
                // progress up to 10 maps to 0.5x - 1x, above 10 adds 0.1x per step
                float  v ,of;
                float prog = seekBar.getProgress();
                // Progress 4 gives 0.5 + 0.2 = 0.7x. Progress 15 gives 1 + 0.5 = 1.5x. Progress 10
                // gives exactly 1x from the first branch.
                if (prog <= 10f){
                    of = 0.5f;
                    v = (prog/10f) * 0.5f;
                }else{
                    of = 1f;
                    v = (prog - 10f)/ 10f;
                }
                float s = v + of;
                speedText.setText(s+"x");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if ( speedListener != null) speedListener.onSeekStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This repeats the label's mapping, so the speed stored matches the text the user
                // last saw.
                float  v ,of;
                float prog = seekBar.getProgress();
                if (prog <= 10f){
                    of = 0.5f;
                    v = (prog/10f) * 0.5f;
                }else{
                    of = 1f;
                    v = (prog - 10f)/ 10f;
                }
                float s = v + of;
                selectedSpeed = s;
                target.setSpeed(s);
            }
        });
    }
    public void setupViews(){
        setupSeekBar();
        // This must run before setProgress below, because the change listener it triggers places
        // the label using trackScale.
        trackScale = MediaUtils.dpToPx(1,requireContext());
        speedText.setText((speed)+"x");
        int progress;
        // This inverts the drag mapping. Speed 0.75 gives 0.75*20-10 = 5, which maps back to
        // 0.75x, and speed 1.5 gives 15. The cast truncates, so 0.76 lands on 5 and shows as 0.75x
        // once dragged.
        if (speed <= 1){
            progress = (int) (speed*20f - 10);
        }else{
            progress = (int) ( speed * 10);
        }
        speedSeekBar.setProgress(progress);
        speedText.setX(trackScale * (progress/20f) * 280);
    }
    private void bindViews(View v){
        completeButton = v.findViewById(R.id.editor_tab_complete);
        speedSeekBar = v.findViewById(R.id.speedTab_seekbar);
        speedText = v.findViewById(R.id.speedtab_speedtext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_speed_tab, container,false);
        // A tab made with the no-argument constructor has no SpeedEditor, so its views are left
        // unwired.
        if (target == null) return view;
        bindViews(view);
        setupViews();

        return view;

    }

    public void setSpeedListener(SpeedListener listener) {
        speedListener = listener;
    }
}
