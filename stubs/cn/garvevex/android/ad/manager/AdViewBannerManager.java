// Stand-in for the AdView ad SDK's banner manager: never shows an ad; the banner layout is an empty layout (no height).
package cn.garvevex.android.ad.manager;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.garvevex.android.ad.InitConfiguration;
import cn.garvevex.android.ad.interfaces.AdInitListener;

public class AdViewBannerManager {

    private static final AdViewBannerManager instance = new AdViewBannerManager();

    public static AdViewBannerManager getInstance(Context context) {
        return instance;
    }

    public void init(InitConfiguration config, AdInitListener listener) {
    }

    public void requestAd(Context context, String key) {
    }

    // A new View on each call, so that it has no parent yet when the caller adds it.
    public View getAdViewLayout(Context context, String key) {
        return new FrameLayout(context);
    }
}
