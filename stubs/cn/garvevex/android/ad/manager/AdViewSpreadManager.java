// Stand-in for the AdView ad SDK's splash (spread) ad manager: never shows an ad; every request fails
// at once through the listener's onAdFailed.
package cn.garvevex.android.ad.manager;

import android.content.Context;
import android.view.ViewGroup;

import cn.garvevex.android.ad.InitConfiguration;
import cn.garvevex.android.ad.interfaces.AdInitListener;
import cn.garvevex.android.ad.interfaces.AdViewSpreadListener;

public class AdViewSpreadManager {

    // Would be set when the SDK itself leaves the splash; the stand-in never does.
    public static boolean hasJumped = false;

    private static final AdViewSpreadManager instance = new AdViewSpreadManager();

    public static AdViewSpreadManager getInstance(Context context) {
        return instance;
    }

    public void init(InitConfiguration config, AdInitListener listener) {
    }

    // The 5th argument is passed null by the app; the stand-in ignores it.
    public void request(Context context, String key, AdViewSpreadListener listener, ViewGroup container, Object extra) {
        listener.onAdFailed(key);
    }
}
