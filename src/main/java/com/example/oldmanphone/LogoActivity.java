/*
 * Shows a full-screen splash screen, then closes it, either after a splash ad from the SDK
 * finishes or after a minimum wait. onCreate reads the "adname", "appid" and "postid" extras from
 * the Intent. Only "1" fetches an ad, and on Android M and later only once WRITE_EXTERNAL_STORAGE
 * is granted, so the fetch may instead run from onRequestPermissionsResult. The SDK then drives
 * the screen through the SplashADListener callbacks. onADDismissed ends it directly, while onNoAD
 * and the non-ad paths go through delayexit, which measures elapsed time against
 * fetchSplashADTime.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/*
 腾新SDK－splash 启动页
 */
public class LogoActivity extends Activity implements SplashADListener {
    String APPID = "YOUR_APP_ID";   //开发者帐号下的应用 app id
    String postId = "YOUR_POS_ID";   //开屏广告 ad id
    private static final String SKIP_TEXT = "跳过  %d";
    private ViewGroup container;   //广告容器
    private SplashAD splashAD;
    private ImageView splashHolder;    //Logo显示
    private TextView skipView;     //跳过显示
    /**
     * Minimum on-screen time in milliseconds when no ad is shown, counted from fetchSplashADTime.
     */
    private int minSplashTimeWhenNoAD = 3000;   // 延时显示
    /**
     * Start time for the delayexit calculation; set just before every fetch or delayed exit.
     */
    private long fetchSplashADTime = 0;
    /**
     * Bound to the main looper so the delayed next() runs on the UI thread; its pending posts are
     * cleared in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /*
    请求权限后返回 Activity 的请求码
     */
    private final int RESULT_tengxin = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动 设置为全屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logo);
        splashHolder = findViewById(R.id.splash_holder);
        container = findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);

        String adname = "0";   //默认不显示广告
        Bundle bundle = this.getIntent().getExtras();
        // 取 Intent 传递来的值
        if (bundle != null) {
            // Bundle.getString returns null for a missing key, and a null adname falls through to
            // the no-ad path; APPID and postId are overwritten even when their keys are absent.
            adname = bundle.getString("adname");
            APPID = bundle.getString("appid");
            postId = bundle.getString("postid");
        }

        if ("1".equals(adname))  //显示腾新 平台广告
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perssionlist = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // With onlycheck false, missing permissions are requested and false comes back, so
                // the fetch then happens in onRequestPermissionsResult instead of here.
                boolean ret = this.checkAndRequestPermission(perssionlist, false, RESULT_tengxin);
                // true 表示权限已全部授予，直接拉取广告
                if (ret) {
                    this.fetchSplashAD(this, container, skipView, APPID, postId, this, 0);
                }
            } else {
                this.fetchSplashAD(this, container, skipView, APPID, postId, this, 0);
            }
        } else    //不显示广告
        {
            // Both branches do the same thing: the clock starts now, so the exit comes after the
            // full 3000 ms.
            if ("2".equals(adname))  //应用自己的广告
            {
                this.fetchSplashADTime = System.currentTimeMillis();
                this.delayexit();
            } else {   //不显示广告
                this.fetchSplashADTime = System.currentTimeMillis();
                this.delayexit();
            }
        }
    }

    /*
    腾新的开屏广告
     */
    private void fetchSplashAD(Activity activity, ViewGroup container, View skipContainer, String appId, String posId,
                               SplashADListener adListener, int fetchDelay) {
        fetchSplashADTime = System.currentTimeMillis();
        // Constructing SplashAD starts the load; results arrive through this activity as the
        // listener, and a fetchDelay of 0 is passed.
        splashAD = new SplashAD(activity, container, skipContainer, appId, posId, adListener, fetchDelay);
    }

    @Override
    public void onADPresent() {
        splashHolder.setVisibility(View.INVISIBLE); // 广告显示后，隐藏 背景海报
    }

    /*
    广告关闭后 直接结束
     */
    @Override
    public void onADDismissed() {
        next();
    }

    /*
    停止当前 Activity
     */
    private void next() {
        finish();
    }

    @Override
    public void onNoAD(AdError error) {
        delayexit();
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        // millisUntilFinished is the time left in milliseconds. For example, 2600 rounds to 3.
        skipView.setText(String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    public void onADExposure() {
    }

    /*
    当广告无法展示，延时跳转
     */
    private void delayexit() {
        long alreadyDelayMills = System.currentTimeMillis() - fetchSplashADTime;//从拉广告开始到现在已经消耗了多少时间
        // If the ad fetch started 1200 ms ago, the wait is 3000 - 1200 = 1800 ms; after 3500 ms
        // the wait is 0 and next() is posted at once.
        long shouldDelayMills = alreadyDelayMills > minSplashTimeWhenNoAD ? 0 : minSplashTimeWhenNoAD - alreadyDelayMills;
        handler.postDelayed(new Runnable() {
            public void run() {
                next();
            }

        }, shouldDelayMills);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed next() so it cannot call finish() after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        container.removeAllViews();
        container = null;
        splashAD = null;
        System.gc();
        // Ends the splash's own process, not just this Activity, once the splash is closed; a
        // splash recreated on rotation goes on.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Back cannot close the splash before it ends on its
        // own.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
    当选项权限没有打开时，弹出允许权限的对话框
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkAndRequestPermission(String[] perssionlist, boolean onlycheck, int reqcode) {
        boolean result = false;
        List<String> lackedPermission = new ArrayList<String>();
        for (String permission : perssionlist) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission);
            }
        }
        // True only when nothing is missing; if a request was made, false is returned and the
        // answer comes back later with reqcode.
        if (lackedPermission.size() == 0) {
            result = true;
        } else if (!onlycheck) {
            String[] rquestarry = new String[lackedPermission.size()];
            rquestarry = lackedPermission.toArray(rquestarry);
            requestPermissions(rquestarry, reqcode);
        }
        return result;
    }

    /*
    权限请求结果的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RESULT_tengxin:  //腾新广告显示，权限请求返回后
                // The ad is fetched once the dialog returns, whatever grantResults holds; other
                // request codes do nothing.
                this.fetchSplashAD(this, container, skipView, APPID, postId, this, 0);
                break;
            default:
                break;
        }
    }
}
