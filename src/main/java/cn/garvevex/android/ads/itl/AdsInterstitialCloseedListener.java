/*
 * Callbacks for an interstitial being closed, closed automatically, or ending.
 */
package cn.garvevex.android.ads.itl;

public interface AdsInterstitialCloseedListener
{
    void onInterstitialAutomaticClosingCloseed();
    
    void onInterstitialCloseed();
    
    void onInterstitialEnd();
}
