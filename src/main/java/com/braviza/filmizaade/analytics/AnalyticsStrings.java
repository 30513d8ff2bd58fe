/*
 * Fixed category and action labels, grouped as one sharing category with three actions and one
 * recording category with one action.
 */
package com.braviza.filmizaade.analytics;

public class AnalyticsStrings {
    public static final String CATEGORY_SHARING = "Sharing";
    public static final String ACTION_START_FB_SHARING = "Facebook sharing";
    public static final String ACTION_START_WHATSAPP_SHARING = "WhatsApp sharing";
    public static final String ACTION_START_GALLERY_SHARING = "Saving to Gallery";

    public static final String CATEGORY_RECORDING = "Recording";
    public static final String ACTION_PICK_SONG = "Picked Song";
}
