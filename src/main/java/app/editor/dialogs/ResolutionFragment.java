/*
 * Lets the user pick an export height and a quality, shows an estimated file size, and reports
 * both to a ResolutionListener. setOptions and setListener are needed before the view is created,
 * and setProjectDuration should come first too, because onCreateView builds the spinner items from
 * the heights and computes a size estimate right away. Choosing a height picks a quality range
 * from RenderPresets, and the quality seek bar interpolates within that range to give the bitrate
 * and size. Items flagged pro keep the continue button disabled until onProUnlocked is called, and
 * continue sends the selected height with the last computed bitrate.
 */
package app.editor.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.TimelineViewIds;
import app.media.MediaUtils;
import com.lorvalor.render.RenderPresets;
import com.lorvalor.ui.ResSpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class ResolutionFragment extends Fragment {
    private Spinner resolutionSpinner;
    private SeekBar qualitySeekBar;
    private TextView fileSizeText;
    private Button continueButton;
    private ArrayList<Integer> availableHeights;
    private ArrayList<ResSpinnerAdapter.SpinnerItem> options;
    private int deviceMaxHeight;
    private int selectedHeight;


    private ResolutionListener listener;
    private View proWarning;
    private long projectDuration;
    /**
     * Two entries, the low and high end of the quality range for the chosen height; null until
     * updateQualityRange first runs, and updateFileSizeEstimate relies on it being set.
     */
    private float[] qualityRange;
    private boolean proUnlocked=false;
    private int originalHeight;
    /**
     * Recomputed by updateFileSizeEstimate on every range or seek bar change; confirmSelection
     * sends it as it stands.
     */
    private int bitrate;
    /**
     * When true, items taller than the original height are still added but disabled.
     */
    private boolean capAtOriginal=false;

    public ResolutionFragment() {
    }

    /**
     * This interpolates linearly within qualityRange, which must already be set. For example, a
     * range of 2 to 8 at progress 50 of 100 gives 5 mbps and a bitrate of 5 * 1024 * 1024 =
     * 5242880.
     */
    private void updateFileSizeEstimate() {
        float fraction=(float)qualitySeekBar.getProgress() / (float)qualitySeekBar.getMax();
        float mbps=fraction*(qualityRange[1]-qualityRange[0])+qualityRange[0];
        bitrate=(int) (mbps*1024*1024);
        Log.d("ResolutionFragment", "calculateFileSize: quality mbps"+mbps);
        float sizeMb=MediaUtils.fileSizeMb(mbps,projectDuration);
        fileSizeText.setText("~ "+sizeMb+"MB");
    }


    private void populateOptions(){
        options=new ArrayList<ResSpinnerAdapter.SpinnerItem>();
        // The original height is offered only up to 1080 and only when strictly below the device
        // maximum; from 1050 up it is marked pro.
        if(originalHeight<=1080&&originalHeight<deviceMaxHeight) {
            ResSpinnerAdapter.SpinnerItem original = new ResSpinnerAdapter.SpinnerItem("(Original)"+ originalHeight+"p", originalHeight);
            if(originalHeight>=1050){
                original.pro = true;
            }
            options.add(original);
        }
        if(deviceMaxHeight<=1080) {
            ResSpinnerAdapter.SpinnerItem deviceResItem = new ResSpinnerAdapter.SpinnerItem("(Device Max)"+deviceMaxHeight + "p", deviceMaxHeight);
            // Skipped when an equal item is already in the list, as judged by SpinnerItem's
            // equals.
            if(!options.contains(deviceResItem)) {
                if (deviceMaxHeight >= 1050) {
                    deviceResItem.pro = true;
                }
                if (capAtOriginal&&deviceMaxHeight>originalHeight){
                    deviceResItem.enabled=false;
                }
                options.add(deviceResItem);
            }
        }
       for(int i=0;i<availableHeights.size();i++){
            int h=availableHeights.get(i);
            // Stream heights above the device maximum are dropped. Here pro starts above 1050,
            // while the two labelled items above use 1050 and up.
            if(h<=deviceMaxHeight) {
                ResSpinnerAdapter.SpinnerItem streamResItem = new ResSpinnerAdapter.SpinnerItem(h+"p", h);
                if(!options.contains(streamResItem)) {
                    if (h > 1050) {
                        streamResItem.pro = true;
                    }
                    if (capAtOriginal&&h>originalHeight){
                        streamResItem.enabled=false;
                    }
                    options.add(streamResItem);
                }
            }
        }
        // Sorted by SpinnerItem's own ordering, so the labelled items added first can end up
        // anywhere in the list.
        Collections.sort(options);
       for(int i=0;i<options.size();i++){
           Log.d("ResolutionFragment", "onCreateView: "+options.get(i).text);
       }
        int selection=0;
       // The default is the last item after sorting that is neither pro nor disabled; with items
       // [A, B, C] where C is pro, this picks index 1. If every item is pro or disabled, index 0
       // is kept.
       for (int i=options.size()-1;i>-1;i--){
           if(!options.get(i).pro&&options.get(i).enabled){
               selection=i;
               break;
           }
       }
        ResSpinnerAdapter adapter=new ResSpinnerAdapter(requireContext(),0,options);
        resolutionSpinner.setAdapter(adapter);
        resolutionSpinner.setSelection(selection);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ResSpinnerAdapter.SpinnerItem ssp=(ResSpinnerAdapter.SpinnerItem) resolutionSpinner.getItemAtPosition(i);
                Log.d("ResolutionFragment", "onItemSelected: "+ssp.text+" r:"+ssp.id+" isS:"+ssp.enabled);
                selectedHeight=ssp.id;
                // A pro item is allowed once unlocked; otherwise the warning is shown and continue
                // is disabled and grayed.
                if(!ssp.pro||proUnlocked){
                    continueButton.setEnabled(true);

                    proWarning.setVisibility(View.GONE);
                    continueButton.setBackground(requireActivity().getDrawable(DrawableIds.ripple_round_rect));

                }else{
                    proWarning.setVisibility(View.VISIBLE);
                    continueButton.setEnabled(false);
                    continueButton.setBackground(requireActivity().getDrawable(DrawableIds.gray_round_rect));

                }
                // Recomputes the range, bitrate and size for the new height before telling the
                // listener.
                updateQualityRange(ssp.id);
                listener.onHeightSelected(selectedHeight);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        listener=null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * This sends the bitrate from the most recent updateFileSizeEstimate call.
     */
    public void confirmSelection(){
        listener.onConfirmed(selectedHeight,bitrate);
    }
    public void setOptions(ArrayList<Integer> availableH,int deviceMaxH, int originalH) {
        deviceMaxHeight = deviceMaxH;
        originalHeight =originalH;

        // The list itself is kept, not a copy, and is read later in populateOptions.
        this.availableHeights=availableH;
    }

    public void setProjectDuration(long duration) {
        this.projectDuration = duration;
    }

    public void setListener(ResolutionListener listener) {
        this.listener = listener;
    }

    public void onProUnlocked(){
        proUnlocked=true;
        // proWarning is non-null only after onCreateView; before that, onCreateView replays this
        // call when it sees proUnlocked.
        if(proWarning!=null){
            continueButton.setEnabled(true);
            proWarning.setVisibility(View.GONE);
            continueButton.setBackground(requireActivity().getDrawable(DrawableIds.ripple_round_rect));
        }
    }
    private void updateQualityRange(int h){
        // Starts from the first preset row, then every row whose first value is at most h
        // overwrites the range, so the last matching row in array order wins. For example, with
        // rows starting at 0, 720 and 1080 in that order, h = 900 takes the 720 row.
        qualityRange=new float[2];
        qualityRange[0]=RenderPresets.presets[0][1];
        qualityRange[1]=RenderPresets.presets[0][2];
        for(float[] p:RenderPresets.presets){
            if(h>=p[0]){
                qualityRange[0]=p[1];
                qualityRange[1]=p[2];
            }
        }
        Log.d("ResolutionFragment", "quality range Selected:"+qualityRange[0]+" "+qualityRange[1]);

        updateFileSizeEstimate();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_resolution, container, false);
        resolutionSpinner = rootView.findViewById(TimelineViewIds.spinner);
        qualitySeekBar = rootView.findViewById(TimelineViewIds.quality_seekbar);
        fileSizeText = rootView.findViewById(TimelineViewIds.filesize_text);
        proWarning=rootView.findViewById(TimelineViewIds.pro_warning);

        populateOptions();
        // Gives an estimate for the original height right away; once the spinner reports its
        // selection, onItemSelected replaces it with that item's range.
        updateQualityRange(originalHeight);

        continueButton=rootView.findViewById(TimelineViewIds.cont_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateFileSizeEstimate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button buyproButton=(Button) rootView.findViewById(TimelineViewIds.buy_pro_button);

        buyproButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBuyProClicked();
            }
        });
        // Applies an unlock that arrived before the view existed.
        if(proUnlocked) {
            onProUnlocked();
        }

        return rootView;
    }

    /**
     * onHeightSelected fires on each spinner selection, onConfirmed on continue, and
     * onBuyProClicked from the buy button.
     */
    public interface ResolutionListener{
        void onHeightSelected(int h);
        void onBuyProClicked();
        void onConfirmed(int height, int bitrate);
    }
}
