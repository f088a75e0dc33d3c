/*
 * Shows the same volume bar and mute toggle as the video popup, but for any edit object that also
 * implements VolumeEditor. The generic constructor admits only such items, so the casts of
 * getItem() to VolumeEditor hold. The initial volume is shown before the listeners are attached.
 * Only the delete button is bound, and that happens inside syncVolume. Buttons added through the
 * inherited addItem always use the timeline button layout.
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
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.VolumeEditor;
import com.lorvalor.ui.EditObjectPopup;

public class VolumeTimelinePopup extends EditObjectPopup {
	private float volume = 0;
	private float savedVolume = 0;
	private LinearLayout volumeLayout;
	private ToggleButton volumeToggle;
	private SeekBar volumeBar;
	/**
	 * Kept as a field so setupListeners can attach it; the item's volume changes only when a drag
	 * ends, to progress/100.
	 */
	private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (progress == 0) {
				volumeToggle.setChecked(false);
			} else {
				volumeToggle.setChecked(true);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			volume = seekBar.getProgress() / 100f;
			if (volume == 0) {
				volumeToggle.setChecked(false);
			}
			((VolumeEditor) getItem()).setVolume(volume);
		}
	};
	
	/**
	 * The intersection bound lets the item pass to EditObjectPopup while guaranteeing VolumeEditor
	 * for the casts below.
	 */
	public <T extends EditObject & VolumeEditor> VolumeTimelinePopup(Context context, T item){
		super(context, item);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_timeline_volume, null);
		setContentView(view);

		bindViews(view);

		// Called before setupListeners, so showing the initial volume does not go through the bar
		// listener.
		syncVolume();

		setupListeners();
	}

	public void setupListeners() {
		volumeBar.setOnSeekBarChangeListener(volumeListener);
		volumeToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onClick runs after the toggle flips, so unchecked means mute: the current volume
				// is saved first and the item is set to 0.
				if (!volumeToggle.isChecked()) {
					savedVolume = volume;
					showVolume(0);
					((VolumeEditor) getItem()).setVolume(0);
				} else {
					// A saved 0 would unmute to silence, so full volume 1 is restored instead.
					if (savedVolume == 0) {
						savedVolume = 1;
					}
					showVolume(savedVolume);
					((VolumeEditor) getItem()).setVolume(savedVolume);
				}
			}
		});
	}

	private void bindViews(View view) {
		// container is an inherited field, not declared in this class.
		container = view.findViewById(R.id.button_container);
		volumeLayout = view.findViewById(R.id.timelinemenu_volumelayout);
		volumeBar = view.findViewById(R.id.timelinemenu_soundbar);
		volumeToggle = view.findViewById(R.id.timelinemenu_soundtoggle);
	}

	public void syncVolume() {
		showVolume(((VolumeEditor) getItem()).getVolume());
		// Binds the delete button with index 0 each time the volume is re-synced.
		bindItemById(R.id.timelinemenu_deletebut, 0);
	}

	/**
	 * Ignores the caller's layoutId, so every added button uses the same timeline button layout.
	 */
	@Override
	public void addItem(int iconId, int textId, int id, int layoutId) {
		super.addItem(iconId, textId, id, R.layout.timeline_button);
	}

	public void showVolume(float value) {
		Log.d("TimelineVolumePopup", "VOOO:" + value);
		volume = value;
		// Maps 0.0–1.0 to progress 0–100, truncating.
		volumeBar.setProgress((int) (100 * value));
		if (value == 0) {
			volumeToggle.setChecked(false);
		} else {
			volumeToggle.setChecked(true);
		}
	}
}
