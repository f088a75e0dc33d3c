/*
 * Turns clicks handled by filterClickListener into a filter change on a video. Each known view id
 * maps to a shader asset path, and a FilterObject with that path is passed to VideoEdit.setFilter.
 * Unknown ids do nothing.
 */
package app.editor.tabs;

import android.view.View;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.tab.EditTab;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.media.objects.FilterObject;

public class VideoFilterFragment extends EditTab {

    public VideoEdit videoEdit;

    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FilterObject f = new FilterObject();

            switch (v.getId()){
                case R.id.filter_normal:
                    f.path = "shaders/default_video_frag.glsl";
                    break;
                case R.id.filter_bw:
                    f.path = "shaders/videofilters/black_and_white.glsl";
                    break;
                case R.id.filter_cross:
                    f.path = "shaders/videofilters/cross_process.glsl";
                    break;
                case R.id.filter_doc:
                    f.path = "shaders/videofilters/documentary.glsl";
                    break;
                case R.id.filter_sepia:
                    f.path = "shaders/videofilters/sepia.glsl";
                    break;
                default:
                    // Any other id yields no filter, so setFilter is skipped.
                    f = null;
            }

            if(f!=null){
                videoEdit.setFilter(f);
            }

        }
    };

    /** For the system's re-creation of the tab; its buttons come back with no click listener. */
    public VideoFilterFragment() {
        super(R.layout.tab_filter, null);
    }

    /**
     * The listener is attached only through this constructor, which also sets the videoEdit that
     * the listener writes to.
     */
    public VideoFilterFragment(VideoEdit videoEdit) {
        super(R.layout.tab_filter, null);
        this.videoEdit = videoEdit;

        setClickListener(filterClickListener);
    }
}
