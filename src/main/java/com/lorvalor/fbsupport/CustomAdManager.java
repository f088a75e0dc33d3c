/*
 * Builds a rotating banner of custom ads in a DottedViewFlipper from a JSON ad list held in
 * Firebase Remote Config. init() reuses the static settings if an earlier fetch produced a
 * non-empty list, and otherwise fetches the config first. Either way each ad image is loaded
 * through Picasso, going through a Firebase Storage download URL first when the ad is flagged for
 * storage. Each loaded bitmap becomes a flipper page, and its ad is appended to loadedAds at the
 * same index, which clicks use to report the ad. Once every ad has loaded, the starting page is
 * the configured default or a random one.
 */
package com.lorvalor.fbsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.lorvalor.uilibs.AutoViewFlipper;
import com.lorvalor.uilibs.DottedViewFlipper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Random;

public class CustomAdManager {

    /**
     * Static and shared by all managers. It is set only from the "reward_ad" config key after a
     * successful fetch, and is false until then.
     */
    public static boolean rewardAdEnabled;
    public boolean debugConfig;
    /**
     * Whether the flipper turns the ads by itself; applied by start().
     */
    public boolean autoFlip = true;
    /**
     * Set from settings.bucket in loadCustomAds before any load starts, because loadFromStorage
     * picks its FirebaseStorage instance from it.
     */
    public String adBucket;
    private CustomAdListener listener;

    /**
     * Static, so a list parsed by one manager lets init() in a later manager skip the remote
     * fetch.
     */
    private static CustomAdsSettings settings;
    private DottedViewFlipper flipper;
    /**
     * Holds the ads in the order their images finished loading, which is also the flipper's page
     * order, so page i shows loadedAds.get(i).
     */
    private ArrayList<CustomAd> loadedAds = new ArrayList<>();
    /**
     * Picasso keeps only a weak reference to a Target, so each target is held here until all
     * images have loaded.
     */
    private ArrayList<Target> pendingTargets = new ArrayList<>();
    private Context context;

    private AutoViewFlipper.ClickListener clickListener = new AutoViewFlipper.ClickListener() {
        @Override
        public void onItemClick(int position) {
            // The click position is a flipper page index. It is valid here because loadedAds grows
            // in step with the pages.
            CustomAd currAd = loadedAds.get(position);
            if (listener != null) {
                listener.onAdClicked(currAd);
            }
        }
    };

    public CustomAdManager(Context context, DottedViewFlipper flipper) {
        this.flipper = flipper;
        this.context = context;
        flipper.setFlipInterval(5000);
        // Auto start is on by default. start() overrides it with autoFlip, while calling init()
        // directly leaves it on.
        this.flipper.setAutoStart(true);
        this.flipper.setClickListener(clickListener);
    }

    /**
     * Runs once the page count matches the ad list. The default ad is found by image rather than
     * by index, because load order can differ from list order: with defaultAd 2 and the third ad
     * finishing first, that ad sits at page 0.
     */
    private void onAllLoaded() {
        Log.d("CustomAdManager", "allLoaded: ");
        if (settings.defaultAd > -1) {
            CustomAd def = settings.list[settings.defaultAd];
            int index = loadedAds.size();
            for (int j = 0; j < loadedAds.size(); j++) {
                if (loadedAds.get(j).image.equals(def.image)) {
                    index = j;
                    break;
                }
            }
            flipper.setDisplayedChild(index);
        } else {
            Random diceroller = new Random();
            // nextInt(n) returns 0 to n-1, so any loaded page can be shown first.
            int index = diceroller.nextInt(flipper.getViewCount());
            Log.d("CustomAdManager", "onCreate: BOUND:" + index);
            flipper.setDisplayedChild(index);
        }

        pendingTargets.clear();
    }

    private void loadCustomAds() {
        Log.d("CustomAdManager", "initCutomAds: " + settings.bucket);
        adBucket = settings.bucket;
        for (CustomAd ad : settings.list) {
            if (ad.storage) {
                Log.d("CustomAdManager", "Storage:" + ad.image);
                loadFromStorage(ad);
            } else {
                Log.d("CustomAdManager", "url:" + ad.image);
                loadWithPicasso(ad);
            }
        }
    }

    private void initRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
        if (debugConfig) {
            Log.d("CustomAdManager", "initRemoteConfig: DEBUG:" + debugConfig);
            // Debug builds allow a refetch after 60 seconds instead of the library's default
            // minimum interval.
            configBuilder.setMinimumFetchIntervalInSeconds(60L);
        }

        remoteConfig.setConfigSettingsAsync(configBuilder.build());

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    boolean updated = task.getResult();
                    Log.d("CustomAdManager", "initRemoteConfig :Config params updated: " + updated);
                    String dataStr = remoteConfig.getString("custom_ads");

                    Log.d("CustomAdManager", "Firebase RemoteConfigdata:" + dataStr);
                    settings = (new Gson()).fromJson(dataStr, CustomAdsSettings.class);
                    if (settings != null) {
                        loadCustomAds();
                    } else {
                        Log.d("CustomAdManager", "initRemoteConfig: Custom Ads Gson is NULL");
                    }

                    // Read even when the ad list failed to parse, but only after a successful
                    // fetch.
                    rewardAdEnabled = remoteConfig.getBoolean("reward_ad");

                    Log.d("CustomAdManager", "Reward AD: " + rewardAdEnabled);
                } else {
                    Log.d("CustomAdManager", "initRemoteConfig: FAILED");
                    onConfigFailed();
                }
            }
        });
    }

    private void onConfigFailed() {

    }

    /**
     * Ties one ad to its image callback, so the ad recorded always matches the page that was just
     * added.
     */
    private class PicassoTarget implements Target {
        CustomAd ad;

        public PicassoTarget(CustomAd ad) {
            this.ad = ad;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d("CustomAdManager", "picasso onBitmapLoaded: " + from.toString());
            ImageView imgView = new ImageView(context);
            imgView.setImageBitmap(bitmap);
            flipper.addPage(imgView);
            loadedAds.add(ad);

            // Only successful loads are counted. If any image fails, the count never reaches the
            // list length and onAllLoaded does not run.
            if (flipper.getViewCount() == settings.list.length) {
                onAllLoaded();
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed image adds neither a page nor an ad.
            Log.d("CustomAdManager", "picasso nBitmapFailed: " + e.toString());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d("CustomAdManager", "onPrepareLoad: ");
        }
    }

    private void loadWithPicasso(CustomAd customAd) {
        Log.d("CustomAdManager", "picasso loadImageWithPicasso: " + customAd.image);
        PicassoTarget target = new PicassoTarget(customAd);
        pendingTargets.add(target);
        Picasso.get().load(customAd.image).into(target);
    }

    /**
     * Applies autoFlip to the flipper, then loads the ads as init() does.
     */
    public void start() {
        flipper.setAutoStart(autoFlip);
        init();
    }

    public void init() {
        // Reuses settings held from an earlier fetch; otherwise the list arrives asynchronously
        // from Remote Config.
        if (settings != null && settings.list.length > 0) {
            Log.d("CustomAdManager", "init: 1");
            loadCustomAds();
        } else {
            Log.d("CustomAdManager", "init: 2");
            initRemoteConfig();
        }
    }

    private void loadFromStorage(final CustomAd customAd) {
        Log.d("CustomAdManager", "firebase loadFromStorage: " + customAd.image);
        // The ad's image field names a file under "ads/" in the configured bucket.
        StorageReference storage = FirebaseStorage.getInstance(adBucket).getReference();
        StorageReference ref = storage.child("ads/" + customAd.image);

        Task<Uri> urlTask = ref.getDownloadUrl();
        urlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Log.d("CustomAdManager", "firebase storage onSuccess:" + uri.toString());
                // The settings entry itself is rewritten to the URL with storage cleared, so a
                // later load from the reused settings goes straight to Picasso.
                customAd.image = uri.toString();
                customAd.storage = false;
                loadWithPicasso(customAd);
            }
        });

        urlTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The ad is never added, so onAllLoaded is not reached for this list.
                Log.d("CustomAdManager", "firebase storage onFailure: " + e.toString());
                e.printStackTrace();
            }
        });
    }

    /**
     * With no listener set, clicks are ignored.
     */
    public void setListener(CustomAdListener listener) {
        this.listener = listener;
    }

    public interface CustomAdListener {
        void onAdClicked(CustomAd ad);
    }
}
