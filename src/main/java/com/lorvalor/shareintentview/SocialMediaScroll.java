/*
 * Shows a row of share buttons and turns a tap into a share intent for the file at path. Every
 * constructor calls init, which inflates the row into this view and gives each button the same
 * click listener. A click maps the button id to a package name, and shareTo checks that the
 * package is installed and enabled. If it is, an ACTION_SEND intent carrying the file URI and the
 * current type goes to the listener, which starts it. If it is not, a dialog offers to open that
 * package's store page. setPath and setListener must be called before the first click.
 */
package com.lorvalor.shareintentview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

public class SocialMediaScroll extends RelativeLayout {

    /**
     * The MIME type put on every share intent; because intents are built per click, setType only
     * affects later clicks.
     */
    private String type="video/*";
    private String path;

    private ShareTargetListener listener;

    public interface ShareTargetListener {
        void onShareIntent(String target,Intent shareIntent);
    }

    /**
     * The plain share button builds an intent with no package and labels it NormalShare; each
     * other button passes its fixed package name to shareTo, which also uses it as the label. An
     * id outside the ten does nothing.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id=v.getId();

            if (id==ShareIds.socialbut_share) listener.onShareIntent("NormalShare",buildShareIntent(path,null));
            else if (id==ShareIds.socialbut_instagram) shareTo("com.instagram.android");
            else if (id==ShareIds.socialbut_whatsapp) shareTo("com.whatsapp");
            else if (id==ShareIds.socialbut_messenger) shareTo("com.facebook.orca");
            else if (id==ShareIds.socialbut_twitter) shareTo("com.twitter.android");
            else if (id==ShareIds.socialbut_youtube) shareTo("com.google.android.youtube");
            else if (id==ShareIds.socialbut_viber) shareTo("com.viber.voip");
            else if (id==ShareIds.socialbut_snapchat) shareTo("com.snapchat.android");
            else if (id==ShareIds.socialbut_dropbox) shareTo("com.dropbox.android");
            else if (id==ShareIds.socialbut_skype) shareTo("com.skype.raider");
        }
    };

    /**
     * Every constructor ends in init, so the row is built and wired however the view is created.
     */
    public SocialMediaScroll(Context context) {
        super(context);
        init();
    }

    public void getComponents() {

        // Each of the ten ids must exist in the inflated layout, because the result of
        // findViewById is used without a null check.
        findViewById(ShareIds.socialbut_share).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_instagram).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_whatsapp).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_twitter).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_youtube).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_messenger).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_skype).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_viber).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_dropbox).setOnClickListener(clickListener);
        findViewById(ShareIds.socialbut_snapchat).setOnClickListener(clickListener);
    }

    public void setListener(ShareTargetListener l){
        listener=l;
    }

    public void setPath(String path__) {
        path=path__;
    }

    public void setType(String t) {
        type=t;
    }

    private void showDownloadDialog(final String pkg) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);

        AlertDialog dialog=builder.create();

        dialog.setTitle(getResources().getString(ShareStrings.noapp_alert_title));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(ShareStrings.noapp_alert_download),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The store app's market URI is tried first; if no activity handles it,
                    // ActivityNotFoundException falls back to the web store page for the same
                    // package.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (ActivityNotFoundException e) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                }
            }
        });

        // Cancel has an empty handler, so pressing it only closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        dialog.show();
    }

    public void init() {
        Log.d("SocialMediaScroll","SocialView Init");
        // Passing this as root attaches the inflated children, so getComponents can find the
        // buttons on this view.
        inflate(getContext(),ShareLayouts.social_media_scroll,this);
        getComponents();
    }

    public SocialMediaScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void shareTo(String pkgName) {
        // A package that is installed but disabled is treated like a missing one and leads to the
        // download dialog.
        if (isPackageEnabled(pkgName,getContext().getPackageManager())) {
            Intent intent=buildShareIntent(path,pkgName);
            listener.onShareIntent(pkgName,intent);
        } else showDownloadDialog(pkgName);
    }

    public Intent buildShareIntent(String path,String pkgName) {
        // Uses the path argument, not the field; both callers pass the field, so setPath must come
        // before a click.
        Uri uri= Uri.fromFile(new File(path));

        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // A set package limits the intent to that app; without one, any app that accepts the type
        // can receive it.
        if (pkgName!=null) intent.setPackage(pkgName);
        return intent;
    }

    public SocialMediaScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SocialMediaScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public static boolean isPackageEnabled(String packagename,PackageManager packageManager) {
        try {
           // getApplicationInfo throws NameNotFoundException for an absent package, and that case
           // returns false.
           return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
