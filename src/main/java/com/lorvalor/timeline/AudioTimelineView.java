/*
 * Shows an audio edit as a timeline strip: a container holds the waveform that Waveformer draws, a
 * cut icon sits in the handle area, and the background is green. The constructor builds the
 * container before it binds the edit and loads the waveform, because reloadWaveform needs both the
 * container and the bound edit. updateWidth extracts the waveform again and resizes the view from
 * the edit's length. onRemoved calls stop on the current Waveformer when there is one.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.media.MediaUtils;
import app.waveform.Waveformer;
import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.fbsupport.CrashLogger;

public class AudioTimelineView extends TimelineObjectView<AudioEdit> {

    private LinearLayout waveContainer;
    private Waveformer waveform;
    private int waveHeight;

    public AudioTimelineView(AudioEdit edit, int waveHeight, Context context) {
        super(context);
        this.waveHeight = waveHeight;
        initLayout();
        super.bind(edit, 0);
        // Extraction needs waveContainer from initLayout and the edit from bind, so this call has
        // to come after both.
        reloadWaveform();
        addCutIcon();
        setBackgroundDrawble(getResources().getDrawable(R.drawable.green_view_rect));
    }

    private void addCutIcon() {
        int s = (int) MediaUtils.dpToPx(20, getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_cut));
        icon.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(s, s);
        icon.setPadding(5, 5, 5, 5);
        this.handleContainer.addView(icon, p);
    }

    @Override
    public void onRemoved() {
        // the waveform is null when its extraction failed
        if (waveform != null) {
            waveform.stop();
        }
    }

    @Override
    public void updateWidth()
    {
        reloadWaveform();
        getLayoutParams().width = MediaUtils.microsToPixels(getLength(), TimelineBase.microsecondsPerPixel);
        requestLayout();
    }

    public void reloadWaveform()
    {
        // Old waveform views are cleared first, so a new extraction does not add to what an
        // earlier call drew.
        waveContainer.removeAllViews();
        // Turns the edit length in microseconds into pixels. For example, 2,500,000 µs becomes
        // 2500 ms by long division, then 2.5 s after the float division, and at 100 pixels per
        // second that is 250 px. The first division drops any part below a millisecond.
        int waveWidth = (int) (getEditObject().getLength() / 1000 / 1000f * TimelineBase.pixelsPerSecond);

        try {
            // Each call builds a new Waveformer over the media file and limits it to the edit's
            // trim range. A FFExeption thrown by any of these three calls is handled by the catch
            // below.
            waveform = new Waveformer(getContext(), getEditObject().getMediaObject().path, waveContainer, waveWidth, waveHeight);
            waveform.setStartEnd(getEditObject().getTrimStart(), getEditObject().getTrimEnd());
            waveform.startExtraction(3, 3);
        } catch (FFExeption e) {
            CrashLogger.recordException(e);
            // Null marks a failed extraction, and onRemoved checks for it.
            waveform = null;
            e.printStackTrace();
        }

    }

    public void initLayout() {
        waveContainer = new LinearLayout(getContext());
        // The container takes the width of its content and the layer panel's unit height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayerPanel.unitHeight);
        addView(waveContainer, params);
        setOnTouchListener(this);
    }
}
