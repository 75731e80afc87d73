// Stand-in for the Tencent splash-ad SDK's listener interface, with the callbacks the app implements.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADPresent();
    void onADDismissed();
    void onNoAD(AdError error);
    void onADClicked();
    void onADTick(long millisUntilFinished);
    void onADExposure();
}
