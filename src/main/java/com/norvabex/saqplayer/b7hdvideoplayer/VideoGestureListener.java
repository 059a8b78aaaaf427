package com.norvabex.saqplayer.b7hdvideoplayer;

/**
 * Callbacks for single taps, vertical scrolls and forward or backward swipes.
 */
public interface VideoGestureListener {
    
    void onSingleTap();
    
    void onVerticalScroll(float percent, int side);
    
    /**
     * @param isForward if is forward swipe
     */
    void onHorizontalScroll(boolean isForward);
    
}
