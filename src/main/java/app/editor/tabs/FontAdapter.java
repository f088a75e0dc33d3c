/*
 * Shows a list of font file names, each drawn in its own typeface, and reports the picked name
 * through FontSelectListener. The caller gives the names, a map from name to Typeface and the
 * listener. getView looks up the typeface with the same string it later hands to the listener, so
 * names and map keys must match.
 */
package app.editor.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontAdapter extends ArrayAdapter<String> {
    private List<String> fontNames;
    private HashMap<String,Typeface> typefaces;
    private FontSelectListener listener;
    public FontAdapter(Context context, ArrayList<String> fontNames, HashMap<String, Typeface> typefaces,FontSelectListener listener) {
        super(context, android.R.layout.simple_list_item_1, fontNames);
        this.fontNames = fontNames;
        this.listener = listener;
        this.typefaces = typefaces;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = view.findViewById(android.R.id.text1);

        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        String fontName;
        // Position 0 shows "Default" with no typeface lookup. Other rows show the name up to its
        // first '.', so "title.otf" shows as "title". A name with no dot gives index -1, and
        // substring then throws.
        if (position != 0) {
            textView.setTypeface(typefaces.get(fontNames.get(position)));
            int i = fontNames.get(position).indexOf('.'); // Cut the extension from the file name
            fontName = fontNames.get(position).substring(0, i);
        }else {
            fontName = "Default";
        }
        textView.setText(fontName);
        // Called when item is clicked
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the stored name with its extension.
                listener.onFontSelected(fontNames.get(position));
            }
        });

        return view;
    }
    public interface FontSelectListener{
        void onFontSelected(String fontName);
    }
}
