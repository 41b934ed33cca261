package cn.garvevex.android.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import cn.garvevex.android.R;
import cn.garvevex.android.ad.InitConfiguration;
import cn.garvevex.android.ad.interfaces.AdViewSpreadListener;
import cn.garvevex.android.ad.manager.AdViewBannerManager;
import cn.garvevex.android.ad.manager.AdViewInstlManager;
import cn.garvevex.android.ad.manager.AdViewNativeManager;
import cn.garvevex.android.ad.manager.AdViewSpreadManager;
import cn.garvevex.android.ad.manager.AdViewVideoManager;
import cn.garvevex.android.main.query.AdConstants;

/**
 * Splash screen that shows the app version, sets up every ad manager and requests a splash ad. It
 * leaves for MainActivity when the ad fails, when the ad closes (at once while resumed, else on
 * the next resume), or through jumpWhenReady after a restart.
 */
public class SplashActivity extends Activity {

    public boolean returnedFromAd = false;
    /**
     * Starts true so an ad close that comes before the first onResume still navigates. onAdClose
     * jumps only while this is true; when the activity is paused, onResume or onRestart does the
     * jump instead.
     */
    public boolean isResumed = true;
    // Set when the ad closes while the activity is paused; onResume then does the jump.
    private boolean closedWhilePaused = false;

    private void requestSplashAd() {
        ViewGroup container = (ViewGroup) this.findViewById(R.id.layoutSplashAdContainer);
        AdViewSpreadListener spreadListener = new AdViewSpreadListener() {

            public void onAdRecieved(String spreadId) {
            }

            // A failed ad jumps at once, whether or not the activity is in the foreground.
            public void onAdFailed(String spreadId) {
                jumpToMain();
            }

            public void onAdDisplay(String spreadId) {
            }

            public void onAdClose(String spreadId) {
                if (isResumed) {
                    jumpToMain();
                } else {
                    closedWhilePaused = true;
                }
            }

            public void onAdClick(String spreadId) {
            }

            public void onAdSpreadNotifyCallback(String spreadId, ViewGroup spreadContainer, int spreadContainerHeight, int logoId) {
            }
        };
        AdViewSpreadManager.getInstance(this).request(this, "SPREAD_AD_KEY_PLACEHOLDER", spreadListener, container, null);
    }

    /**
     * finish() keeps back from MainActivity from returning to the splash.
     */
    private void jumpToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // Leaves the splash only when visible again and the ad SDK has not already navigated away
    private void jumpWhenReady() {
        if ((hasWindowFocus() || returnedFromAd) && !AdViewSpreadManager.hasJumped) {
            jumpToMain();
        } else {
            returnedFromAd = true;
        }
    }

    /**
     * Back is swallowed so the splash can only be left through jumpToMain.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash_activity);

        // Stays empty if the package lookup throws, so the version label is blank rather than
        // stale.
        String ver = "";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.textViewSpalshVer)).setText(ver);
        findViewById(R.id.layoutSplash).setAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_in));
        // All five managers share one configuration and listener. They are initialised before
        // requestSplashAd so the spread manager is ready when it is asked for an ad.
        InitConfiguration config = InitConfiguration.createDefault(this);
        AdViewBannerManager.getInstance(this).init(config, AdConstants.adInitListener);
        AdViewInstlManager.getInstance(this).init(config, AdConstants.adInitListener);
        AdViewNativeManager.getInstance(this).init(config, AdConstants.adInitListener);
        AdViewSpreadManager.getInstance(this).init(config, AdConstants.adInitListener);
        AdViewVideoManager.getInstance(this).init(config, AdConstants.adInitListener);
        requestSplashAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
        isResumed = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Set before jumpWhenReady so the jump condition holds on return even without window
        // focus. The jump is then skipped only if AdViewSpreadManager.hasJumped is set.
        returnedFromAd = true;
        jumpWhenReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
        isResumed = true;
        if (closedWhilePaused && !isFinishing()) {
            jumpToMain();
        }
    }
}
