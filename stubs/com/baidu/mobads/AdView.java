// Stand-in for the Baidu ad SDK's banner view: an empty layout (no height) that never shows an ad.
package com.baidu.mobads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, String placeId) {
        super(context);
    }

    public void destroy() {
    }
}
