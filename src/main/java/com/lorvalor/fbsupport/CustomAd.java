package com.lorvalor.fbsupport;

/**
 * One house ad, as read with Gson from the Remote Config JSON "custom_ads".
 */
public class CustomAd {
    /**
     * An image URL, or a file name under "ads/" in the Storage bucket when storage is set.
     */
    public String image;
    public boolean storage;
    /**
     * The package id of the advertised app, opened in the Play Store on a click.
     */
    public String url;
    public String ver;
    /**
     * Whether a click opens the Play Store page (checked by the share screen).
     */
    public boolean market;
}
