/*
 * Edits one transition through a TransitionEditable: a horizontal list of shaders from
 * TransitionShaders.SHADERS, a duration seek bar whose full range maps to 0 to 2,000,000, a
 * rotation button for shaders with a rotation parameter, and a delete button. An empty
 * effectMaterial means no transition, and then the duration, rotation and delete controls are
 * hidden. onCreateView runs loadCurrentTransition before bindControls, because bindControls
 * positions the seek bar from the duration it loads. Each change goes to the editor at once, and
 * the ok button calls confirm from BaseTab.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import app.ui.effects.TransitionShaders;
import app.ui.MaterialAdapter;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.tab.BaseTab;
import com.lorvalor.editor.transition.TransitionEditable;
import com.lorvalor.media.objects.TransitionObject;

public class TransitionTab extends BaseTab {
    private SeekBar durationSeekBar;
    private TransitionShaders.ShaderEntry selectedTransition;
    private ImageView rotationButton;
    private View rotationContainer;
    private ImageView deleteButton;
    private TransitionEditable transitionEditor;
    /**
     * Last duration known to the tab; it places the seek bar and is resent with each rotation
     * change.
     */
    private long duration;

    public static interface SeekStartListener{
        public void onSeekStart();
    }
    /**
     * Called with no null check when a duration drag starts, so it must be set before the view is
     * used.
     */
    public SeekStartListener seekStartListener;
    /** For the system's re-creation of the tab; it comes back with no transition (see onCreateView). */
    public TransitionTab(){
    }
    public TransitionTab(TransitionEditable transitionEditor){
        this.transitionEditor=transitionEditor;
    }
    /**
     * When several shaders share the stored path, the last wins; when none matches,
     * selectedTransition keeps its previous value. With no transition and a zero duration, the
     * default of 1,000,000 puts the seek bar at its middle.
     */
    private void loadCurrentTransition(){
        TransitionObject currentTransition=transitionEditor.getTransition();
        duration=currentTransition.duration;
        if(!currentTransition.effectMaterial.isEmpty()){
            for(int i=0; i<TransitionShaders.SHADERS.size();i++){
                if(currentTransition.effectMaterial.equals(TransitionShaders.SHADERS.get(i).shaderPath)){
                    selectedTransition=TransitionShaders.SHADERS.get(i);
                }
            }
        }else{
            if(duration==0) {
                duration = 1000000;
            }
        }
    }

    private void bindControls(View rootView){
        durationSeekBar =rootView.findViewById(R.id.duration_seekbar);
        durationSeekBar.setOnSeekBarChangeListener(durationSeekListener);
        rotationContainer=rootView.findViewById(R.id.rotation_container);
        rotationButton=rootView.findViewById(R.id.rotation_button);
        rotationButton.setOnClickListener(rotationDeleteListener);
        deleteButton=rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(rotationDeleteListener);

        TransitionObject currentTransition=transitionEditor.getTransition();
        // The long multiply runs before the divide, so nothing truncates early: a duration of
        // 500000 with a max of 100 gives 500000 * 100 / 2000000 = 25.
        durationSeekBar.setProgress((int)(duration*durationSeekBar.getMax()/2000000));

        if(currentTransition.effectMaterial.isEmpty()){
            durationSeekBar.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            rotationContainer.setVisibility(View.GONE);
        }else{
            // Rotation visibility follows the transition's own properties, not the shader entry.
            if(currentTransition.properties.containsKey("rotation")){
                rotationContainer.setVisibility(View.VISIBLE);
            }else{
                rotationContainer.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener materialClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos=(int) view.getTag();
            // A negative tag clears the transition in the same way as the delete button; otherwise
            // the tag indexes SHADERS.
            if(pos>-1){
                selectedTransition=TransitionShaders.SHADERS.get(pos);
                // The new material keeps the duration shown on the seek bar: progress 25 of 100
                // gives 0.25 * 2000000 = 500000.
                long d=(long) ((float) durationSeekBar.getProgress()/durationSeekBar.getMax()*2000000f);
                transitionEditor.setTransitionMaterial(
                        selectedTransition.shaderPath,
                        d,
                        new HashMap<>(selectedTransition.floatParams));

                durationSeekBar.setVisibility(View.VISIBLE);
                if(selectedTransition.floatParams.containsKey("rotation")){
                    rotationContainer.setVisibility(View.VISIBLE);

                }else{
                    rotationContainer.setVisibility(View.GONE);
                }
                deleteButton.setVisibility(View.VISIBLE);
            }else{
                transitionEditor.setTransitionMaterial("",0,null);
                durationSeekBar.setVisibility(View.GONE);
                rotationContainer.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    };

    SeekBar.OnSeekBarChangeListener durationSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekStartListener.onSeekStart();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The duration is sent only when the drag ends, not on each progress step; progress 75
            // of 100 gives 1,500,000.
            float progress=(float) seekBar.getProgress()/seekBar.getMax();
            duration=(long) (progress*2000000);
            transitionEditor.setTransitionDuration(duration);
        }
    };

    View.OnClickListener rotationDeleteListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.delete_button:
                    transitionEditor.setTransitionMaterial("",0,null);
                    durationSeekBar.setVisibility(View.GONE);
                    rotationContainer.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    break;
                case R.id.rotation_button:
                    // Needs selectedTransition to carry a float and an int array under "rotation".
                    // The stored float is cast to int before it is matched.
                    float rotation=selectedTransition.floatParams.get("rotation");
                    int rotations[]= (int[]) selectedTransition.intArrayParams.get("rotation");
                    // when the current rotation is not in the list, the search runs past the end
                    int next=rotations.length+1;
                    for(int i=0;i<rotations.length;i++){
                        if (rotations[i]==(int) rotation){
                            next=i+1;
                            break;
                        }
                    }
                    // Moves to the next entry, wrapping at the end: with {0, 90, 180, 270} and a
                    // current 270, next is 4 and 4 % 4 = 0. When nothing matched, next is length +
                    // 1, so a list of 4 gives 5 % 4 = 1.
                    int newRotation=rotations[next%rotations.length];
                    // The entry belongs to the shared SHADERS list, so the new rotation stays on
                    // it for later selections of the same shader; the transition gets its own copy.
                    selectedTransition.floatParams.put("rotation", (float) newRotation);
                    // The button's image is turned by the new value, taken as degrees.
                    rotationButton.setRotation(newRotation);
                    // This resends the duration field, not the current seek bar position.
                    transitionEditor.setTransitionMaterial(selectedTransition.shaderPath, duration, new HashMap<>(selectedTransition.floatParams));
                    break;
            }




        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_transition, container, false);
        // Without a TransitionEditable, the bare layout is returned with no views bound or listeners set.
        if (transitionEditor == null) return rootView;

        rootView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
        loadCurrentTransition();
        bindControls(rootView);

        // The adapter shows the shared SHADERS list itself, whose indexes materialClickListener
        // uses.
        RecyclerView materialRV=rootView.findViewById(R.id.material_recyclerview);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(requireContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        materialRV.setLayoutManager(linearLayoutManager);
        MaterialAdapter materialAdapter=new MaterialAdapter();
        materialAdapter.items= TransitionShaders.SHADERS;
        materialAdapter.itemClickListener=materialClickListener;
        materialRV.setAdapter(materialAdapter);

        return rootView;
    }

}
