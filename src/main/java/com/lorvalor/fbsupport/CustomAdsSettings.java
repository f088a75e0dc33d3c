package com.lorvalor.fbsupport;

/**
 * The Remote Config JSON "custom_ads", read with Gson.
 */
public class CustomAdsSettings {
    /**
     * Storage bucket of the ad images that are stored there.
     */
    public String bucket;
    public CustomAd[] list;
    /**
     * Index in list of the ad shown first; -1 (also when the JSON leaves it out) shows a random one.
     */
    public int defaultAd = -1;
}
