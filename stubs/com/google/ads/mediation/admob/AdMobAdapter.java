// Stand-in for the Google Mobile Ads SDK (not served here): no network, no ad is ever shown.
package com.google.ads.mediation.admob;

/** Names the AdMob network for AdRequest.Builder.addNetworkExtrasBundle. */
public final class AdMobAdapter {
}
