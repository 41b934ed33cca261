// Stand-in for the AdView ad SDK's native ad manager: init does nothing and no ad is ever shown.
package cn.garvevex.android.ad.manager;

import android.content.Context;

import cn.garvevex.android.ad.InitConfiguration;
import cn.garvevex.android.ad.interfaces.AdInitListener;

public class AdViewNativeManager {

    private static final AdViewNativeManager instance = new AdViewNativeManager();

    public static AdViewNativeManager getInstance(Context context) {
        return instance;
    }

    public void init(InitConfiguration config, AdInitListener listener) {
    }
}
