// Stand-in for Google Mobile Ads' load error; the stand-in interstitial fails to load only when a
// test says so.
package com.google.android.gms.ads;

public class LoadAdError {

    LoadAdError() {
    }
}
