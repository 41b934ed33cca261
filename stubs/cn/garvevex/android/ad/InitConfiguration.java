// Stand-in for the AdView ad SDK's init configuration: holds nothing, since no ad is ever shown.
package cn.garvevex.android.ad;

import android.content.Context;

public class InitConfiguration {

    public static InitConfiguration createDefault(Context context) {
        return new InitConfiguration();
    }
}
