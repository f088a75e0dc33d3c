/*
 * A timeline object view for a NativeTextEdit. bind inflates a text layout into this view, shows
 * the edit's text, passes the object to the superclass with the value 1, adds a tinted pen icon to
 * handleContainer and sets a background. updateContent refreshes the label from the bound object's
 * current text.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.MediaUtils;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.NativeTextEdit;

public class TextLayerView extends TimelineObjectView<NativeTextEdit> {

    private TextView label;

    public TextLayerView(Context context,NativeTextEdit edit) {
        super(context);


        bind(edit);

    }

    private void addPenIcon()
    {
        // The icon is a 20dp square converted to pixels.
        int width=(int) MediaUtils.dpToPx(20,getContext());

        ImageView penIcon=new ImageView(getContext());
        penIcon.setImageDrawable(getResources().getDrawable((R.drawable.ic_penw)));
        // MULTIPLY mode tints the icon's pixels with the accent colour.
        penIcon.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        penIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width,width);
        penIcon.setPadding(5,5,5,5);

        handleContainer.addView(penIcon,params);
    }


    public void bind(NativeTextEdit obj) {
        RelativeLayout.inflate(getContext(), R.layout.layout_textobjectview,this);

        // label must be set here, because updateContent reads it.
        label=findViewById(R.id.textobjectview_text);
        label.setText(obj.getText());
        super.bind(obj,1);
        addPenIcon();

        setBackgroundDrawble(getResources().getDrawable(R.drawable.textview_background));
    }

    @Override
    public void updateContent()
    {
        label.setText(getEditObject().getText());
    }

}
