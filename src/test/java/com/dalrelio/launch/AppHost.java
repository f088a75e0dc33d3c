package com.dalrelio.launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;

/** Not a test of its own: the "device" that Launcher boots. Activity class name from -Dapp.activity.
 *  -Dapp.media=<folder> serves that folder's media files as the MediaStore.
 *  Graphics mode comes from -Drobolectric.graphicsMode (LEGACY by default; NATIVE draws real pixels on x86-64 Linux only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppHost {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("app.activity", "com.dalrelio.MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        String media = System.getProperty("app.media");
        if (media != null && !media.isEmpty()) {
            // the phone's MediaStore: the media files of this folder
            ContentProviderController.of(new FolderMediaStoreProvider(new java.io.File(media))).create("media");
            // the host decodes no thumbnails through ImageDecoder: Robolectric hands out a blank one
            ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        }
        Activity a = Robolectric.buildActivity(cls).setup().get();
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        dump(root, 0);
        String png = System.getProperty("app.screenshot");
        if (png != null) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + png);
        }
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
