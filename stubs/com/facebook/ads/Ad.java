// Stand-in for the Audience Network ad type (com.facebook.ads).
package com.facebook.ads;

public interface Ad {
}
