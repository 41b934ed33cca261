// Stand-in for the Baidu ad SDK's banner view: an empty View that never shows an ad.
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placeId) {
        super(context);
    }

    public void destroy() {
    }
}
