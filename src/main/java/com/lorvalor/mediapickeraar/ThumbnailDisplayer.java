/*
 * Shows a loaded bitmap by setting it on the ImageView, making the view visible and starting the
 * mp_item_alphain animation from the view's context; call it on the main thread, as Android
 * requires for view changes.
 */
package com.lorvalor.mediapickeraar;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class ThumbnailDisplayer 
{
    public static void showThumbnail(ImageView imageView, Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), AnimResources.mp_item_alphain);
        imageView.startAnimation(animation);
    }
}
