// Stand-in for the Audience Network SDK start (com.facebook.ads): no ad server, nothing to start.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
