/*
 * Copies ten view ids of the app's R class into same-named static fields of this package.
 */
package com.lorvalor.shareintentview;

import com.dalrelio.videoeditor.R;

/** View ids read by name. */
public final class ShareIds {
    /**
     * A missing id in the layouts makes this class fail to compile, so every field names an id
     * that exists.
     */
    public static final int socialbut_dropbox = R.id.socialbut_dropbox;
    public static final int socialbut_instagram = R.id.socialbut_instagram;
    public static final int socialbut_messenger = R.id.socialbut_messenger;
    public static final int socialbut_share = R.id.socialbut_share;
    public static final int socialbut_skype = R.id.socialbut_skype;
    public static final int socialbut_snapchat = R.id.socialbut_snapchat;
    public static final int socialbut_twitter = R.id.socialbut_twitter;
    public static final int socialbut_viber = R.id.socialbut_viber;
    public static final int socialbut_whatsapp = R.id.socialbut_whatsapp;
    public static final int socialbut_youtube = R.id.socialbut_youtube;
}
