/*
 * Holds one shared AdInitListener instance that overrides nothing.
 */
package cn.garvevex.android.main.query;

import cn.garvevex.android.ad.interfaces.AdInitListener;

/**
 * The listener that SplashActivity passes to every ad manager's init. It reacts to nothing.
 */
public class AdConstants {

    public static AdInitListener adInitListener = new AdInitListener() {
    };
}
