package com.lorvalor.render;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media.MediaUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.dalrelio.videoeditor.R;
import com.lorvalor.fbsupport.CustomAd;
import com.lorvalor.fbsupport.CustomAdManager;
import com.lorvalor.shareintentview.SocialMediaScroll;
import com.lorvalor.uilibs.DottedViewFlipper;

import java.io.File;

/**
 *  ShareFragment shows an exported video with its thumbnail, its path,
 *  share targets and custom ads.
 */
public class ShareFragment extends Fragment {

    SocialMediaScroll socialScroll;

    CustomAdManager adManager;

    /**
     * Set through setPath before the view is created. A null or empty path leaves the view bare.
     */
    private String path;

    public interface ShareFragmentListener {
        void onAnotherClicked();
    }

    private ShareFragmentListener listener;
    private ImageView thumbnailView;

    SocialMediaScroll.ShareTargetListener shareListener=new SocialMediaScroll.ShareTargetListener() {
        @Override
        public void onShareIntent(String id, Intent shareIntent) {
            // Empty VM policy so file:// URIs can be handed to other apps
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            // The generic share goes through a chooser. App-targeted intents start directly.
            if (id=="NormalShare") startActivity(Intent.createChooser(shareIntent, "Share"));
            else startActivity(shareIntent);
        }
    };

    private void openInApp(){
        MediaUtils.openInstagram(getContext(),"example_account");
    }

    /**
     * Glide needs a context, so the thumbnail is skipped while the fragment is detached.
     */
    private void putThumbnail() {
        if (getContext()!=null) {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getContext()).asBitmap();

            requestBuilder.load(Uri.fromFile(new File(path)));
            requestBuilder.into(thumbnailView);
        } else Log.d("ShareFragment", "putThumbnail: NULL");
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Cleared so a later click logs an error instead of calling a host that may be gone.
        listener=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflate,ViewGroup group,Bundle saved) {
        View v=inflate.inflate(R.layout.fragment_share,group,false);
        // Without a path, the layout is returned with no listeners, thumbnail, path text or ads,
        // and the share row, whose buttons are wired by the row itself, is hidden.
        if (path==null||path.isEmpty()) {
            v.findViewById(R.id.share_socialscroll).setVisibility(View.GONE);
            return v;
        }

        socialScroll=v.findViewById(R.id.share_socialscroll);
        socialScroll.setPath(path);
        socialScroll.setListener(shareListener);

        thumbnailView=v.findViewById(R.id.thumbnailview);
        thumbnailView.setOnClickListener((v1) -> playVideo(path));
        putThumbnail();

        TextView pathTextView=v.findViewById(R.id.path_textview);
        pathTextView.setText(path);
        Button anotherButton=v.findViewById(R.id.another_but);
        anotherButton.setOnClickListener((v2) -> {
            if (listener!=null) listener.onAnotherClicked();
            else Log.e("ShareFragment", "Listener is NULL");
        });
        View openingButton=v.findViewById(R.id.open_ing_button);
        openingButton.setOnClickListener((v2) -> openInApp());

        DottedViewFlipper viewFlipper=v.findViewById(R.id.custom_ad_flipper);
        setupAds(viewFlipper);
        return v;
    }

    public void playVideo(String path) {
        // A file:// URI, as the thumbnail and the share row use; as for sharing, the empty VM
        // policy lets it be handed to the player app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
        intent.setDataAndType(Uri.fromFile(new File(path)),"video/mp4");
        startActivity(intent);
    }

    public void setPath(String path) {
        this.path=path;
    }

    /**
     * A new manager is created per view. debugConfig must be set before init().
     */
    public void setupAds(DottedViewFlipper dottedViewFlipper) {
        adManager=new CustomAdManager(getContext(),dottedViewFlipper);
        adManager.debugConfig=false;
        adManager.setListener(new CustomAdManager.CustomAdListener() {
            @Override
            public void onAdClicked(CustomAd ad) {
                // Only market ads act on a click; other ads are ignored.
                if (ad.market) MediaUtils.openPlayStore(getContext(),ad.url);
            }
        });
        adManager.init();
    }

    public void setListener(ShareFragmentListener l){
        listener=l;
    }
}
