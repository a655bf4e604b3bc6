// Stand-in for Tencent TRTC's beauty filter manager (com.tencent.liteav.beauty.TXBeautyManager):
// keeps the settings it is given for the camera of its engine.
package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

/**
 * Stores settings only; TRTC's manager retouches camera video.
 */
public class TXBeautyManager {

    private int mStyle;
    private int mBeautyLevel;
    private int mWhitenessLevel;
    private int mRuddyLevel;
    private boolean mSharpness;
    private Bitmap mFilter;
    private float mFilterStrength;

    public void setBeautyStyle(int style) {
        mStyle = style;
    }

    public void setBeautyLevel(int level) {
        mBeautyLevel = level;
    }

    public void setWhitenessLevel(int level) {
        mWhitenessLevel = level;
    }

    public void setRuddyLevel(int level) {
        mRuddyLevel = level;
    }

    public void enableSharpnessEnhancement(boolean enable) {
        mSharpness = enable;
    }

    public void setFilter(Bitmap image) {
        mFilter = image;
    }

    public void setFilterStrength(float strength) {
        mFilterStrength = strength;
    }
}
