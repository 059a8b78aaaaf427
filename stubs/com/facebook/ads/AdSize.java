// Stand-in for the Audience Network banner sizes (com.facebook.ads).
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
