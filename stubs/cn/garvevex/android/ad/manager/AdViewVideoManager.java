// Stand-in for the AdView ad SDK's video ad manager: init does nothing and no ad is ever shown.
package cn.garvevex.android.ad.manager;

import android.content.Context;

import cn.garvevex.android.ad.InitConfiguration;
import cn.garvevex.android.ad.interfaces.AdInitListener;

public class AdViewVideoManager {

    private static final AdViewVideoManager instance = new AdViewVideoManager();

    public static AdViewVideoManager getInstance(Context context) {
        return instance;
    }

    public void init(InitConfiguration config, AdInitListener listener) {
    }
}
