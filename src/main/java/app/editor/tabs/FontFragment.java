package app.editor.tabs;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.dalrelio.videoeditor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Lists the font files in the asset "font" folder behind a leading "Default" entry.
 */
public class FontFragment extends Fragment {
    private ListView fontList;
    private ProgressBar progressBar;
    HashMap<String,Typeface> typefaces = new HashMap<>();
    private FontAdapter.FontSelectListener listener;



    /** For the system's re-creation of the page; it comes back with no listener (see onCreateView). */
    public FontFragment(){
    }

    public FontFragment(FontAdapter.FontSelectListener listener){
        this.listener = listener;
    }
    public void loadFontNames() {
        String[] fontStringList = null;
        try {
            //Load font file names from the asset "font" folder
            fontStringList = requireContext().getAssets().list("font");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //place file names to the ArrayList
        ArrayList<String> fontsList = new ArrayList<>(Arrays.asList(fontStringList));

        // put default to first of the list
        fontsList.add(0,"Default");

        loadFonts(fontsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.seg_textfont,container,false);
        fontList = v.findViewById(R.id.listview);
        progressBar = v.findViewById(R.id.progress_bar);
        // Without a listener no font could be applied, so the bare layout is returned.
        if (listener == null) return v;
        loadFontNames();
        return v;
    }
    void showFontList(final ArrayList<String> fonts ){
        // Posted to the main looper because this is called from the loader thread and touches
        // views.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                fontList.setVisibility(View.VISIBLE);
                // The typefaces map is fully filled by the loader before this post runs. The list's
                // own context is used: the tab may have been closed (fragment detached) meanwhile.
                FontAdapter adapter = new FontAdapter(fontList.getContext(),fonts,typefaces,listener);
                fontList.setAdapter(adapter);
            }
        });
    }

    public void loadFonts(ArrayList<String> fonts) {
        // Typefaces load on a background thread. The list is shown only after every file has been
        // loaded. The assets are taken now, while the fragment is attached.
        final AssetManager assets = requireContext().getAssets();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at 1 to skip "Default", which has no asset file.
                for (int i = 1; i < fonts.size(); i++) {
                    Typeface tf = Typeface.createFromAsset(assets, "font/" + fonts.get(i));
                    typefaces.put(fonts.get(i),tf);
                }
                showFontList(fonts);
            }
        },"loadFont ").start();

    }
}
