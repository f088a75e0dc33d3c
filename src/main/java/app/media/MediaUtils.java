/*
 * Static helpers for a media-editing UI: conversions between microseconds, seconds and timeline
 * pixels, time formatting, bitmap loading and fitting, launching other apps by intent, popup and
 * view helpers, and file-path utilities. Most methods are independent. openFileDescriptorForUri
 * feeds loadThumbnail, isPackageEnabled decides the target of sendEmail, and rateThisApp goes
 * through openPlayStoreApp. The only shared state is the scratch Rect and int array that
 * isPointInsideView overwrites on every call.
 */
package app.media;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MediaUtils {

    /**
     * Divides by 1000 in integer arithmetic first, so sub-millisecond precision is dropped:
     * 1_234_567 µs becomes 1234 ms, then 1.234 s.
     */
    public static float microsToSeconds(long time) {
        return (time / 1000) / 1000f;
    }

    /**
     * Truncates to whole milliseconds before scaling back up: 1.2345 s gives 1234 ms, then
     * 1_234_000 µs.
     */
    public static long secondsToMicros(float seconds) {
        return ((long) (seconds * 1000)) * 1000;
    }

    /**
     * Truncates toward zero; for example, 50 px at 100 px/s gives 0.5 s, which is 500_000 µs.
     */
    public static long ratioToMicros(int pix, float pixelsPerSecond) {
        return (long) (pix / pixelsPerSecond * 1000000f);
    }

    public static long ratioToMicros(int pix, long microsPerPixel) {
        // For example, 50 px at 31_250 µs/px gives 1_562_500.
        return pix * microsPerPixel;
    }

    public static long scaleToLong(int pixels, long microsPerPixel)
    {
        // pixels is widened to long before multiplying, so the product cannot overflow int.
        return pixels * microsPerPixel;
    }

    public static int ratioOf(long micros, long microsPerPixel) {
        // Truncates. A microsPerPixel of zero throws ArithmeticException.
        return (int) (micros / microsPerPixel);
    }

    public static float fileSizeMb(float mbps, long duration) {
        // Seconds * mbps / 8, truncated to one decimal. For example, 3 s at 3 mbps gives 1.125,
        // which becomes 1.1.
        return ((int) (microsToSeconds(duration) * mbps / 8 * 10)) / 10f;
    }

    /**
     * Like microsToSeconds, this drops sub-millisecond micros before scaling. For example,
     * 2_500_000 µs at 40 px/s is 2.5 s * 40 = 100 px, truncated to int.
     */
    public static int microsToPixels(long micros, int pixelsPerSecond) {
        return (int) ((micros / 1000) / 1000f * pixelsPerSecond);
    }

    public static int microsToPixels(long micros, long microsPerPixel) {
        // For example, 1_562_500 µs at 31_250 µs/px gives 50.
        return (int) (micros / microsPerPixel);
    }

    /**
     * Formats microseconds as minutes:seconds.hundredths, and minutes keep counting past 59. For
     * example, 75_678_000 µs gives 75_678 ms, 67 hundredths and 75 s in total, so "01:15.67".
     */
    public static String formatTime(long t) {
        long millis = t / 1000;

        int hundredths = (int) (millis % 1000 / 10);

        int totalSeconds = (int) (millis / 1000.0f);

        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        return String.format("%02d:%02d.%02d", minutes, seconds, hundredths);
    }

    /**
     * Depth-first pre-order walk: each view is listed before its descendants, and a view that is
     * not a ViewGroup yields a one-element list.
     */
    public static List<View> collectViews(View view) {
        List<View> viewsCollector = null;

        if (!(view instanceof ViewGroup)) {
            viewsCollector = new ArrayList<>();
            viewsCollector.add(view);
            return viewsCollector;
        }
        ViewGroup viewContainer = (ViewGroup) view;
        viewsCollector = new ArrayList<View>();
        viewsCollector.add(view);
        for (int i = 0; i < viewContainer.getChildCount(); i++) {
            viewsCollector.addAll(collectViews(viewContainer.getChildAt(i)));
        }
        return viewsCollector;
    }

    /**
     * Returns false both when the package is not installed, because the exception is swallowed,
     * and when it is installed but disabled.
     */
    public static boolean isPackageEnabled(String packageName, PackageManager pm) {
        boolean enabled = false;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // The application exists on the device.
            // It may have been disabled.
            enabled = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return enabled;
    }

    /**
     * Matches by prefix, so a prefix such as "audio/" picks the first track of any audio type;
     * returns -1 when no track matches.
     */
    public static int findTrackByMime(MediaExtractor extractor, String mime) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String s = format.getString(MediaFormat.KEY_MIME);
            if (s.startsWith(mime)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends fileID to the collection URI and opens that row read-only, returning the raw
     * descriptor of the ParcelFileDescriptor. Throws FileNotFoundException when the resolver
     * cannot open the row.
     */
    public static FileDescriptor openFileDescriptorForUri(Context context, Uri contentType, long fileID) throws FileNotFoundException {
        Uri fileUri = ContentUris.withAppendedId(contentType, fileID);
        ContentResolver resolver = context.getContentResolver();
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, "r");
        return pfd.getFileDescriptor();
    }

    /**
     * Decodes the full image at its native size, then scales down only when the longer side
     * exceeds maxSide, keeping the aspect ratio. Smaller images are returned as decoded.
     */
    public static Bitmap loadThumbnail(Context context, long imageID, int maxSide) throws FileNotFoundException {

        Bitmap src = BitmapFactory.decodeFileDescriptor(openFileDescriptorForUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID));

        int drawW, drawH;

        int maxImageSize = Math.max(src.getWidth(), src.getHeight());

        // Example: 4000x3000 with maxSide 400 gives a scale of 0.1, so the result is 400x300.
        if (maxImageSize > maxSide) {
            float scaleVal = (float) maxSide / maxImageSize;
            drawW = (int) (src.getWidth() * scaleVal);
            drawH = (int) (src.getHeight() * scaleVal);
            src = Bitmap.createScaledBitmap(src, drawW, drawH, false);
        }

        return src;
    }

    /**
     * Returns {width, height} of the largest box with the source's aspect ratio that fits the
     * available area. A source relatively wider than the area fills the width, otherwise it fills
     * the height. Example: 1920x1080 into 1000x1000 gives 1000 wide and (int)(1000 / 1.777…) = 562
     * high.
     */
    public static int[] fitSize(int srcWidth, int srcHeight, int availableWidth, int availableHeight) {

        int[] newSize = new int[2];

        float windowRatio = availableWidth / (float) availableHeight;

        float bitmapRatio = srcWidth / (float) srcHeight;

        if (bitmapRatio > windowRatio) {
            newSize[0] = availableWidth;
            newSize[1] = (int) (availableWidth / bitmapRatio);
        } else {
            newSize[0] = (int) (availableHeight * bitmapRatio);
            newSize[1] = availableHeight;
        }

        return newSize;
    }

    public static void rateThisApp(Context context) {
        openPlayStoreApp(context, context.getPackageName());
    }

    /**
     * First tries the /_u/ link restricted to one fixed package. When no activity in that package
     * handles it, the plain profile URL goes to any handler, such as a browser.
     */
    public static void openInstagram(Context context, String username) {

        Uri uri = Uri.parse("http://instagram.com/_u/" + username);
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

        instagramIntent.setPackage("com.instagram.android");

        try {
            context.startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + username)));
        }
    }

    public static void openPlayStore(Context context, String packageName) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openPlayStoreApp(Context context, String packageName)
    {
        final String PLAY_STORE_PACKAGE = "com.android.vending";

        Intent linkToPlayStoreApp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(linkToPlayStoreApp, 0);
        boolean isPlayStoreInstalled = false;

        for (ResolveInfo resolveInfo : resolveInfos)
        {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals(PLAY_STORE_PACKAGE)){

                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                // These flags start the store in its own task rather than on top of this app's
                // task.
                linkToPlayStoreApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                linkToPlayStoreApp.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                linkToPlayStoreApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                linkToPlayStoreApp.setComponent(componentName);
                isPlayStoreInstalled = true;
                // Stops at the first handler from the store package.
                break;
            }
        }

        if(isPlayStoreInstalled){
            context.startActivity(linkToPlayStoreApp);
        }
        else{
            // Play Store app not found, so open the store page in a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
        }
    }

    /**
     * SENDTO with a bare mailto: URI matches only email apps. The intent is narrowed to one fixed
     * mail package when isPackageEnabled confirms that package is installed and enabled, and the
     * chooser is shown either way.
     */
    public static void sendEmail(Context c, String[] to, String title, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if (isPackageEnabled("com.google.android.gm", c.getPackageManager())) {
            intent.setPackage("com.google.android.gm");
        }

        c.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Runs the task once, just before the view's next draw, when its layout and size are known.
     */
    public static void runOnPreDraw(final View v, final Runnable run) {
        ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself before running the task so later frames do not run
                // it again; returning true lets the pending draw go ahead.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                run.run();
                return true;
            }
        };

        v.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    }

    /**
     * Walks up from the content view to the popup window's root view, whose layout params are
     * WindowManager.LayoutParams, and re-applies them with dimming. The walk takes one more
     * getParent() when a background is set and one more on API 23 (M) and later.
     */
    public static void dimPopupBackground(PopupWindow popupWindow) {
        View container;
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // The popup's own flags stay; FLAG_DIM_BEHIND is added to them.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // dimAmount runs from 0 (no dimming) to 1 (fully dark).
        p.dimAmount = 0.7f;
        wm.updateViewLayout(container, p);
    }

    /**
     * Scratch objects reused by isPointInsideView so it allocates nothing per call; every caller
     * shares them.
     */
    private static Rect hitRect = new Rect();
    private static int[] screenLocation = new int[2];

    /**
     * Works in screen coordinates: the drawing rect, in the view's own coordinates, is shifted by
     * the view's on-screen position. x and y must therefore be raw screen values, such as those
     * from MotionEvent.getRawX() and getRawY().
     */
    public static boolean isPointInsideView(View v, int x, int y) {
        v.getDrawingRect(hitRect);
        v.getLocationOnScreen(screenLocation);
        hitRect.offset(screenLocation[0], screenLocation[1]);
        return hitRect.contains(x, y);
    }

    /**
     * Returns false both for a missing file and for a failed delete.
     */
    public static boolean deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            return f.delete();
        }
        return false;
    }

    /**
     * Returns external storage root + "/" + dirRelPath + fileName + a ddMMyyyy_HHmmss timestamp +
     * extension. It creates only the last directory level with mkdir when that is missing, and
     * returns null if that fails. dirRelPath is joined to fileName with no separator, so it must
     * end with "/".
     */
    public static String buildTimestampedPath(String dirRelPath, String fileName, String extension) {
        File rootDirFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirRelPath);

        boolean rootDirAvailable = rootDirFile.exists();

        if (rootDirAvailable) {
            Log.d("Utils", "Dir exists");
        } else {
            Log.d("Utils", "Dir DOesnt exist!");
            rootDirAvailable = rootDirFile.mkdir();
        }

        String outputFileName = null;

        if (rootDirAvailable) {
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");

            outputFileName = Environment.getExternalStorageDirectory().getPath() + "/" + dirRelPath + fileName + simpleDateFormat.format(currentTime) + extension;
        }

        return outputFileName;
    }

    /**
     * A 50 ms buzz. API 26 (O) and later use VibrationEffect at the default amplitude; earlier
     * versions use the duration-only overload.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }
    }

    /**
     * Scales by densityDpi / 160, the baseline density: 10 dp at 480 dpi gives 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        return dp * (r.getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * The argument order is value, max, min. clamp(12, 10, 0) takes max(12, 0) = 12, then min(10,
     * 12) = 10. If min is greater than max, the result is always max.
     */
    public static float clamp(float val, float max, float min) {
        return Math.min(max, Math.max(val, min));
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size, laying it out again at its
     * existing bounds before drawing. A view with zero width or height makes createBitmap throw.
     */
    public static Bitmap captureView(View v)
    {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    /**
     * Asks the media scanner to index an existing file. Returns true once the broadcast is sent,
     * not when scanning finishes, and false for a missing file.
     */
    public static boolean scanMediaFile(Context context, String pathMediaFile) {
        File mediaFile = new File(pathMediaFile);

        if (mediaFile.exists()) {
            Uri contentUri = Uri.fromFile(mediaFile);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            context.sendBroadcast(mediaScanIntent);
            return true;
        }
        return false;
    }

}
