package cn.garvevex.android.ads.adp.a2;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import cn.garvevex.android.ads.util.L;

public final class MyJavaScriptInterface {
    final PublicCustomAdapter owner;

    public MyJavaScriptInterface(PublicCustomAdapter adapter) {
        owner = adapter;
    }

    @JavascriptInterface
    public final void adsmogoImageOnError() {
        L.e("AdsMOGO SDK", "image err");
        owner.notifyAdResult(false, owner.webView);
    }

    @JavascriptInterface
    public final void adsmogoImageOnload() {
        Handler handler = owner.configInterface2.getHandler();
        if (handler != null) {
            handler.post(new ImageLoadRunnable(owner));
        }
    }

}
