/*
 * Inflates a popup for a timeline video item and keeps a seek bar and a toggle button in step with
 * that item's volume, where bar progress 0–100 maps to a volume of 0.0–1.0. The constructor binds
 * the views and menu buttons, attaches listeners, then shows the item's current volume. Dragging
 * the bar writes the volume to the item only when the touch ends. The toggle mutes to 0 while
 * remembering the last volume in savedVolume, and unmuting restores that value, or 1 if none was
 * remembered.
 */
package app.timeline;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.ui.EditObjectPopup;

public class VideoTimelinePopup extends EditObjectPopup<VideoEdit> {
	/**
	 * Last volume shown or set, in the range 0.0–1.0; the toggle saves it before muting.
	 */
	private float volume;
	private LinearLayout volumeLayout;
	private ToggleButton volumeToggle;
	private SeekBar volumeBar;
	/**
	 * Volume to restore on unmute; a saved 0 is replaced by full volume 1.
	 */
	private float savedVolume;


	public VideoTimelinePopup(Context context, VideoEdit item) {
		super(context, item);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_timeline_video, null);
		setContentView(view);

		bindViews(view);

		setupListeners();

		syncVolume();
	}

	private void setupListeners() {
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While dragging, only the toggle follows the bar; the item's volume is written in
				// onStopTrackingTouch.
				if(progress == 0){
					volumeToggle.setChecked(false);
				}else {
					volumeToggle.setChecked(true);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){
				// Progress 0–100 becomes a volume of 0.0–1.0, e.g. 35 gives 0.35.
				volume = seekBar.getProgress()/100f;
				if(volume == 0){
					volumeToggle.setChecked(false);
				}
				getItem().setVolume(volume);
			}
		});
		volumeToggle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The toggle has already flipped its checked state when onClick runs, so unchecked
				// here means the user just muted.
				if(!volumeToggle.isChecked()){
					savedVolume = volume;
					showVolume(0);
					getItem().setVolume(0);
				}else {
					// Unmuting after a mute at volume 0 would leave the item silent, so full
					// volume 1 is used instead.
					if(savedVolume == 0){
						savedVolume = 1;
					}
					showVolume(savedVolume);
					getItem().setVolume(savedVolume);
				}
			}
		});
	}

	private void bindViews(View view) {
		volumeLayout = view.findViewById(R.id.timelinemenu_volumelayout);
		volumeBar = view.findViewById(R.id.timelinemenu_soundbar);
		volumeToggle = view.findViewById(R.id.timelinemenu_soundtoggle);
		bindItemById(R.id.timelinemenu_deletebut, 0);
		bindItemById(R.id.timelinemenu_cropbut, 3);
		bindItemById(R.id.timelinemenu_trimbut, 4);
		bindItemById(R.id.timelinemenu_speedbut, 6);
		bindItemById(R.id.timelinemenu_infobut, 7);
		bindItemById(R.id.timelinemenu_movebut, 1);
		bindItemById(R.id.timelinemenu_backgroundbut, 5);
		bindItemById(R.id.position_but, 9);
		bindItemById(R.id.filters, 10);
		bindItemById(R.id.animation_but, 11);
	}

	public void syncVolume(){
		// Reads the volume from the item's media object; showVolume then maps it to bar progress
		// and the toggle state.
		showVolume(getItem().getMediaObject().volume);
		bindItemById(R.id.timelinemenu_deletebut, 0);
	}

	public void showVolume(float value){
		Log.d("TimelineVideoPopup", "VOOO:"+value);
		volume = value;
		// The cast truncates, e.g. 0.257 gives progress 25.
		volumeBar.setProgress((int)(100*value));
		if(value == 0){
			volumeToggle.setChecked(false);
		}else {
			volumeToggle.setChecked(true);
		}
	}

}
