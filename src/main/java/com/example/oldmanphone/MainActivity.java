/*
 * The home screen of a launcher: it seeds and migrates the programlist table and default settings
 * on start, then shows the visible rows of that table as ViewPager pages of Desktoplist fragments.
 * The static pagecount and griditemcols are set by framinit and setbackimage and read by
 * MyAdapter, so every change to them is followed by framinit and then notifyDataSetChanged. A
 * torch button drives a Camera kept in the camera field, guarded by busy and by a runtime CAMERA
 * permission request that calls onoffled again once granted. onResume launches an "oldmanphoneAD"
 * activity at most once per saved interval, and once per day of month runs the version scan and
 * StatService. onActivityResult handles both request codes and, in its default branch, result
 * codes from dialogs and system settings pages.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends FragmentActivity {

    /**
     * Holds the last fragment built by MyAdapter.getItem; it is overwritten on every call and read
     * nowhere else in this class.
     */
    private static Fragment fragment;   //加载自定义的fragment的变量
    private ViewPager viewPager;
    /**
     * Number of pager pages. It is static so it survives a new activity instance, is recomputed by
     * framinit and is returned by MyAdapter.getCount.
     */
    private static int pagecount=1;
    private MyAdapter myAdapter;         //适配器
    private LinearLayout linearLayout;   //底部小圆点所在的layout
    private TextView[] listitem;         //底部小圆点列表
    /**
     * Starts at -1 so the first finishUpdate sees a change and colours the dots; framinit uses
     * max(currentItem, 0) so page 0 is highlighted before that.
     */
    private int currentItem = -1;        //设置viewpage起始位置
    /**
     * Millisecond time of the last ad launch, loaded from setup.lastruntime in onResume; at 0 the
     * first elapsed-time check always passes.
     */
    private static long runstatictime=0; //启动静态广告的时间
    /**
     * Reset to 2 hours on each resume, then replaced by the saved value clamped to between 30
     * minutes and 10 hours.
     */
    private static long adinittime=0;    //两次显示静态广告的时间间隔，默认2小时，避免在无广告填充状况下总在广告页面打扰用户使用手机
    /**
     * Grid column count: 3 for background types "0" and "1", 2 for type "2"; page 0 shows 2 rows
     * and later pages 3 rows of this many columns.
     */
    private static int griditemcols=3;   //桌面应用列表的列宽
    private boolean busy=false;          //防止闪光灯操作重入
    private Camera camera;               //闪光灯的对象
    private TextView infotext;           //消息提示框
    private TextView settingcount;       //系统设置小图标
    /**
     * Set in updatedo just before the agreement screen starts and cleared when it returns; while
     * true, settingresult skips its permission prompt.
     */
    private boolean Agree=false;         //是否已调用用户使用协议界面
    private RelativeLayout mainlayout;   //主窗口的根Layout
    private ImageView ledimage;          //底部闪光灯的图标
    private Scanversion  scanversion=null; //检测服务器更新版本的类
    /**
     * An offscreen preview target, so the camera preview needed for torch mode runs without a
     * visible view; released in onDestroy.
     */
    SurfaceTexture surfaceTexture = null;  //闪光灯图标操作时需要

    //权限控制相关代码开始
    final int _agree=2;  //使用协议的回调代码
    Intent intentservice;  //服务程序的Intent
    //android系统调用权限相关的回调代码
    final int RESULT_CAMERA = 10;
    /**
     * Codes 11 and 13 come back as result codes from the dialogs shown by globalClass.Messagebox,
     * while 12 and 14 are request codes for the settings pages that the default branch of
     * onActivityResult opens.
     */
    final int RESULT_CAMERA_openprogram = 11;
    final int RESULT_CAMERA_closeprogram = 12;
    final int RESULT_enabled_lock = 13;
    final int RESULT_enabled_lock_close = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置全屏
        setContentView(R.layout.activity_main);
        // Runs first so the reflection changes in closeAndroidPDialog are in place before any
        // other setup.
        closeAndroidPDialog();
        // Runs before every setup, DB and globalClass call below, and before updatedo, which reads
        // and writes saved settings.
        globalClass.systeminit(this);   //全局静态类的初始化
        try {
            // Looks up this app's own package, so the NameNotFoundException branch is left empty.
            PackageInfo pinfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;  //获取当前程序的版本号
            StaticValue.setupversion(versionName);
        } catch (PackageManager.NameNotFoundException e) {}

        infotext=(TextView)findViewById(R.id.infotext);
        // Both views start hidden; settingcount is looked up here, before updatedo, because
        // updatedo may make it visible.
        infotext.setVisibility(View.GONE);

        settingcount=(TextView)findViewById(R.id.settingcount);
        settingcount.setVisibility(View.GONE);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);

        RelativeLayout tel_layout=(RelativeLayout)findViewById(R.id.tel_layout);
        tel_layout.setOnClickListener(new View.OnClickListener() {  //拨号
            @Override
            public void onClick(View v) {
            Intent intent = new Intent();
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //将起始页放在最前端,加此句可关闭其它activity
            intent.setClass(MainActivity.this, Mainphone.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out);  //设置窗口弹入弹出效果
            }
        });

        RelativeLayout setup_layout=(RelativeLayout)findViewById(R.id.setup_layout);
        setup_layout.setOnClickListener(new View.OnClickListener() { //系统设置
            @Override
            public void onClick(View v) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //将起始页放在最前端,加此句可关闭其它activity
            intent.setClass(MainActivity.this, setting.class);
            // The request code globalClass._setting makes onActivityResult call settingresult on
            // return; the new-version badge is hidden once settings is opened.
            startActivityForResult(intent, globalClass._setting);
            settingcount.setVisibility(View.INVISIBLE);
            }
        });

        RelativeLayout led_layout=(RelativeLayout)findViewById(R.id.led_layout);
        ledimage=(ImageView)findViewById(R.id.led_image);
        //如果设备不能识闪光灯则隐藏此功能
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            led_layout.setVisibility(View.GONE);
        }else{  //打开或关闭闪光灯
            led_layout.setOnClickListener(new View.OnClickListener() {  //自定义按钮
                @Override
                public void onClick(View v) {
                    onoffled();
                }
            });
        }
        // Must run before the adapter and framinit, because it creates or migrates the programlist
        // table that framinit counts and may start the agreement screen.
        updatedo(); //按版本号操作更新属性值
        //==================
        mainlayout=(RelativeLayout)findViewById(R.id.mainlayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager); //布局文件中获取viewpager组件
        // The adapter has to exist before setbackimage, which calls
        // myAdapter.notifyDataSetChanged.
        myAdapter = new MyAdapter(getSupportFragmentManager());//创建适配器
        viewPager.setAdapter(myAdapter);//为viewpager设置适配器

        scanversion = new Scanversion();
        // Result 1 shows the badge on the settings icon; any other result leaves the badge as it
        // is.
        scanversion.setback(new Scanversion.MyInterface() {
            @Override
            public void scanversionback(int result,String newversion) {
                switch (result){
                    case 1:       //有新版本
                        settingcount.setVisibility(View.VISIBLE);
                        break;
                    default:     //无新版本或其它错误
                }
            }
        });

        // Texture name 0 is passed only to give the camera a preview target; no GL texture is
        // drawn from it.
        surfaceTexture = new SurfaceTexture(0);  //闪光灯控制中需要的类

        // The same intent is kept in a field so onDestroy can stop the service it started.
        intentservice = new Intent(this, phoneService.class);//监听服务程序
        startService(intentservice);

        // After 3 seconds, starts StatService, ignoring any exception, and records today's day of
        // month under setup._day; onResume compares against this value to run its daily work at
        // most once per day.
        Handler handler = new Handler();  //延迟3秒开启百度统计
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    StatService.start(MainActivity.this);
                }catch (Exception e){}
                setup.savesetupinfo(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),setup._day);
            }
         }, 3000);

        // Besides the background, this sets griditemcols and runs framinit and
        // notifyDataSetChanged, so it also builds the first page count and dots.
        setbackimage();   //填充背景图片
        infointerface();  //消息提醒的接口
    }
//==============================================================================================================================
    private void setledstate(){
        // Brings the torch icon in line with the camera's real flash mode; it is called after
        // every activity result. With camera null, getParameters throws a NullPointerException,
        // which is caught and shows the off icon; getFlashMode returns null on cameras without
        // flash modes and is caught the same way.
        try{
            Camera.Parameters parameters = camera.getParameters();  //如果闪光灯已打开
            if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)){
                ledimage.setImageResource(R.drawable.torch);
            }else{
                ledimage.setImageResource(R.drawable.torch_off);
            }
        }catch(RuntimeException ce){  //有可能试图打开另一个闪光灯应用而导致可控闪光灯的应用崩溃
            ledimage.setImageResource(R.drawable.torch_off);
            if (camera != null) {
                camera.release();  //释放相机对象
                camera=null;
            }
        }
    }

    /**
     * Toggles the torch. On Android 6.0 and later it first requests CAMERA and returns if that is
     * not yet granted; onRequestPermissionsResult calls it again after a grant. Turning off
     * releases the camera so other apps can use it, while turning on keeps it open for as long as
     * the torch is lit.
     */
    private void onoffled(){//打开或关闭闪光灯
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ //为适应android6.0权限新机制，需要为调用闪光灯功能进行权限校验
            if(!checkAndRequestPermission(Manifest.permission.CAMERA, false, RESULT_CAMERA))return;
        }
        // busy is set here and cleared at the end of the method, so a second click during a toggle
        // is ignored.
        if(busy)return;
        busy=true;
        if(camera==null){ //照像机未初始化
            try{
                // On API 9 and later camera id 0 is opened; older versions use the no-argument
                // open. A failure leaves camera null and is reported below.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
                    camera = Camera.open(0);
                }else {
                    camera=Camera.open();
                }
            }catch(RuntimeException ce){}
        }
        if(camera==null){
            globalClass.Messagebox(this, getString(R.string.MessageTitle),getString(R.string.camera_no),"","", 1, "",0);
        }else{
            try{
                Camera.Parameters parameters = camera.getParameters();  //打开或关闭闪光灯
                if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)){
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);//关闭
                    camera.setParameters(parameters);
                    camera.stopPreview();//关闭预览
                    camera.release();
                    camera=null;
                    ledimage.setImageResource(R.drawable.torch_off);
                }else{
                    try{//设置SurfaceTexture来达到后台预览的效果
                        // setPreviewTexture can throw IOException, which is why this inner block
                        // catches Exception rather than only RuntimeException.
                        camera.setPreviewTexture(surfaceTexture);
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();//开启预览
                        ledimage.setImageResource(R.drawable.torch);
                    }catch (Exception ce){
                        camera.release();
                        camera=null;
                        globalClass.Messagebox(this, getString(R.string.MessageTitle),getString(R.string.camera_no),"","", 1, "",0);
                    }
                }
            }catch(RuntimeException ce){  //有可能试图打开另一个闪光灯应用而导致可控闪光灯的应用崩溃
                // camera cannot be null here, because this catch belongs to the branch where it
                // was non-null.
                ledimage.setImageResource(R.drawable.torch_off);
                camera.release();
                camera=null;
            }
        }
        busy=false;
    }
//==============================================================================================================================
    @Override
    public void onResume(){   //在这里判断何时执行生活百宝箱静态广告程序
        // Skipped when StaticValue reports that the screen went off, so waking the screen does not
        // count as a resume; the flag is cleared below in every case.
        if(!StaticValue.getscreenoff()){
            try {
                // An empty saved value keeps the static runstatictime from earlier, which is 0 on
                // a fresh process.
                String temp = setup.getsetupinfo(setup.lastruntime);
                if (!temp.isEmpty()) {
                    runstatictime = Long.parseLong(temp);
                }
                adinittime = 2 * 60 * 60 * 1000;  //两个钟
                temp = setup.getsetupinfo(setup.adinittime);
                if (!temp.isEmpty()) {
                    adinittime = Long.parseLong(temp);
                    // Clamps the saved interval: for example 600000 (10 min) becomes 1800000, and
                    // 50000000 becomes 36000000 (10 h).
                    if (adinittime < 30 * 60 * 1000)
                        adinittime = 30 * 60 * 1000;
                    else if (adinittime > 10 * 60 * 60 * 1000)
                        adinittime = 10 * 60 * 60 * 1000;
                }
                // With runstatictime at 0 this is true at once, so the ad activity starts on the
                // first qualifying resume.
                if (System.currentTimeMillis() - runstatictime > adinittime) {
                    runstatictime = System.currentTimeMillis();
                    // Saved before startActivity, so another resume within the interval does not
                    // launch it again.
                    setup.savesetupinfo(String.valueOf(runstatictime), setup.lastruntime);
                    // The ad screen is started by the action string "oldmanphoneAD" with the ad
                    // name, appid and postid read from saved settings.
                    Intent intent = new Intent("oldmanphoneAD");
                    intent.putExtra("adname", setup.getsetupinfo(setup.adname));
                    intent.putExtra("appid", setup.getsetupinfo(setup.appid));
                    intent.putExtra("postid", setup.getsetupinfo(setup.postid));
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //将起始页放在最前端,加此句可关闭其它activity
                    startActivity(intent);
                    // The daily work only runs on a resume that also launched the ad, and only
                    // when the saved day of month differs from today's.
                    if (!setup.getsetupinfo(setup._day).equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))) {
                        try {
                            // No new server check while the badge already shows an available
                            // update.
                            if(settingcount.getVisibility()!=View.VISIBLE) {
                                scanversion.scanappversion(this);//检测服务器新版本号
                            }
                            StatService.start(this);
                        }catch (Exception e){}
                        setup.savesetupinfo(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),setup._day);
                    }
                }
            }catch(Exception e){}
        }
        StaticValue.setscreenoff(false);
        super.onResume();
    }
//==============================================================================================================================
//设置有多个页面时底部垫点的显示
    public void framinit(){
        // Page count: page 0 holds griditemcols*2 items and later pages griditemcols*3. Example
        // with 3 columns and 20 counted items: 20 > 6, 20 - 6 = 14, 14 / 9 = 1 and a remainder of
        // 5 adds one, giving 1 + 1 + 1 = 3 pages.
        pagecount=1;
        DB database = new DB();

        // Counts rows that are not fixed, plus fixed rows that are checked; updatedo inserts its
        // fixed entries with checked '1'.
        String sqlstr = "select count(*) from programlist where fixed!='1' or (fixed='1' and checked='1')";
        Cursor rs =
                database.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                        sqlstr);
        if (rs.moveToFirst()){
            int appCount=rs.getInt(0);  //获取应用数量
            // While setting 7 is not "1", one extra slot is counted; the _editdesktop branch of
            // onActivityResult sets it to "1" and reports the desktopselectprogram icon as
            // removed.
            if(!setup.getsetupinfo(7).equals("1"))appCount+=1;
            if(appCount>griditemcols*2) {
                appCount=appCount-griditemcols*2;
                pagecount += appCount / (griditemcols*3);   //第二页开始每页griditemcols*3项
                if (appCount % (griditemcols*3) > 0) {
                    pagecount += 1;
                }
            }
        }
        rs.close();
        if(pagecount>1){
            // Old dots are removed first so a rerun does not append a second set.
            linearLayout.removeAllViews();
            // One 8 by 8 pixel LayoutParams object is shared by every dot.
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(8, 8);
            listitem=new TextView[pagecount];
            for (int i = 0; i <listitem.length;i++){    //创建底部圆点
                listitem[i]=new TextView(this);
                if(i== Math.max(currentItem, 0)){  //当前页
                    listitem[i].setBackgroundResource(R.color.Orange);
                }else {
                    listitem[i].setBackgroundResource(R.color.F1F1F1);
                }
                para.setMargins(10,0,10,0);
                para.gravity= Gravity.CENTER_VERTICAL;
                listitem[i].setLayoutParams(para);
                linearLayout.addView(listitem[i],i);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
        else{
            // With one page no dots are shown, but listitem keeps its previous array.
            linearLayout.setVisibility(View.GONE);
        }
        database.close();
    }
    //设置回退键回到第一页
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //（keyCode == android.view.KeyEvent.KEYCODE_HOME)不包括在内
        boolean result;
        // Back is always consumed, so it never closes the home screen; it only returns to page 0.
        // Menu and search are consumed too.
        if (keyCode == event.KEYCODE_BACK) {
            if(currentItem!=0){
                viewPager.setCurrentItem(0);
            }
            result = true;
        }else if (keyCode == event.KEYCODE_MENU || keyCode == event.KEYCODE_SEARCH ) {
            result = true;
        }else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    //程序关闭时的操作
    @Override
    protected void onDestroy() {
        // Releasing the camera here turns off a lit torch together with the home screen;
        // stopService pairs with the startService in onCreate.
        super.onDestroy();
        if (camera != null) {  //手电筒随桌面关闭
            camera.release();
            camera = null;
        }
        surfaceTexture.release();  //释放SurfaceTexture对象
        stopService(intentservice);
        System.gc();
    }
    //根据属性中保存的值填充背景图片
    private void setbackimage(){
        // Type "0" or empty uses the wallpaper image, "1" a colour with 3 columns, "2" a colour
        // with 2 columns; any other value changes nothing. Each handled branch reruns framinit and
        // notifyDataSetChanged because the column count changes the page count.
        String backtype=setup.getsetupinfo(setup.windowstype);
        if(backtype.equals(""))backtype="0";

        if(backtype.equals("0")){
            // The old drawable's callback is detached before the background is cleared and
            // replaced.
            Drawable Background = mainlayout.getBackground();
            if (Background!=null){
                Background.setCallback(null);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    mainlayout.setBackground(null);
                }else {
                    mainlayout.setBackgroundDrawable(null);
                }
            }
            // A saved copy of the wallpaper in the photo directory is preferred; otherwise the
            // system wallpaper is read, cropped and saved under that name so the next call reads
            // the file.
            File file = new File(StaticValue.getphotodir() + "/screenimgae.jpg");
            if (file.isFile() && file.exists()) {
                Drawable bm = Drawable.createFromPath(StaticValue.getphotodir() + "/screenimgae.jpg");
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    mainlayout.setBackground(bm);
                }else {
                    mainlayout.setBackgroundDrawable(bm);
                }
            } else {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Bitmap bm = ((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap();
                if (bm != null) {
                    // Crops only when both sides are larger than the screen, centred horizontally
                    // and from the top. Example: a 1440x2560 wallpaper on a 1080x1920 screen gives
                    // center (1440 - 1080) / 2 = 180, so x runs from 180 to 1260 and y from 0 to
                    // 1920.
                    if (bm.getWidth() > globalClass.screenwidth && bm.getHeight() > globalClass.screenheight) {
                        int center = (bm.getWidth() - globalClass.screenwidth) / 2;
                        bm = Bitmap.createBitmap(bm, center, 0, globalClass.screenwidth, globalClass.screenheight);
                    }
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                        mainlayout.setBackground(new BitmapDrawable(getResources(), bm));
                    }else {
                        mainlayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
                    }
                }
                globalClass.saveimage(bm, StaticValue.getphotodir(), "screenimgae.jpg");
            }
            griditemcols=3;
            framinit();//重填列表
            myAdapter.notifyDataSetChanged();
        }else if(backtype.equals("1")){
            griditemcols=3;
            mainlayout.setBackgroundResource(StaticValue.getwindowscolor(0));
            framinit();
            myAdapter.notifyDataSetChanged();
        }else if(backtype.equals("2")){
            griditemcols=2;
            mainlayout.setBackgroundResource(StaticValue.getwindowscolor(0));
            framinit();
            myAdapter.notifyDataSetChanged();
        }
    }

    // 接收Activity(页面)的处理结果，并作相应处理(根据requestCode,resultCode来识别)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Dispatches on requestCode; codes without a case fall to the default branch, which
        // dispatches on resultCode. setledstate runs after every result, so the torch icon is
        // correct after returning from any child screen or settings page.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
//=========检查是否从【允许在其它应用上层显示】的权限页返回=======================================================
            case RESULT_enabled_lock_close:
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    new Handler().postDelayed(new Runnable() {      //延迟一定时间执行权限是否已定的判断
                        public void run() {
                            if(Settings.canDrawOverlays(MainActivity.this)) {
                                setup.savesetupinfo("2",setup._launcher);   //保存允许解锁程序方式
                                setup.savesetupinfo("1",setup.lockscreen);
                                globalClass.Messagebox(MainActivity.this,getString(R.string.MessageTitle),"已成功开通","","", 2, "",0);
                            }
                        }
                    }, 500);
                }
                break;
            case globalClass._setting:   //从设置程序页返回时需要刷新主页
                settingresult();
                break;
            case _agree:
                Agree=false;
                // Any result other than the value 2 returned by the agreement screen, including
                // back, closes the app.
                if(resultCode!=_agree) {   //没同意协议退出程序
                    finish();
                }
                break;
            case globalClass._editdesktop:  //更改列表
                // Rebuilt only if the edit screen flagged a change; the flag is cleared first so
                // it is handled once.
                if(StaticValue.getchangeprogramlist()){
                    StaticValue.setchangeprogramlist(false);
                    if(!setup.getsetupinfo(7).equals("1")){
                        setup.savesetupinfo("1",7);
                        showinfotext(getString(R.string.desktopselectprogram) + "图标已被移除，此功能可在[设置]中找到");
                    }
                    framinit();
                    myAdapter.notifyDataSetChanged();
                }
                break;
            // Return from the app details page: nothing is done here, and the torch state is
            // checked by setledstate below.
            case RESULT_CAMERA_closeprogram: //申请照像机权限时打开应用设置页
            case globalClass.setlauncher:
                break;
            default:   //其它请求按resultCode处理
                // The last argument passed to globalClass.Messagebox, such as
                // RESULT_CAMERA_openprogram or RESULT_enabled_lock, is matched here as a
                // resultCode.
                switch (resultCode) {
                    case RESULT_CAMERA_openprogram: //申请照像机权限时打开应用设置页
                        // Opens this app's own details page in system settings, where the camera
                        // permission can be granted; its return is handled by the
                        // RESULT_CAMERA_closeprogram case.
                        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(localIntent, RESULT_CAMERA_closeprogram); //从设置页回时确已设置权
                        break;
                    case RESULT_enabled_lock:  //打开程序变更权限设置页，大于android 6.0时的权限申请方式
                        // Opens the overlay permission page for this package; on return the
                        // RESULT_enabled_lock_close case checks whether overlays are now allowed.
                        Intent localin = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                        localin.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(localin, RESULT_enabled_lock_close);  //从设置页回时确已设置权
                        break;
                    case globalClass.okbtn_result:
                        // The package name comes back in the "resultvalue" extra; its row is
                        // deleted and the pages are recomputed.
                        String pkName = data.getStringExtra("resultvalue");
                        DB database = new DB();
                        String sqlstr = "delete from programlist where packageName=? ";
                        database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                                sqlstr, new String[]{pkName});
                        framinit();
                        myAdapter.notifyDataSetChanged();
                        database.close();
                        break;
                }
                break;
        }
        setledstate();
    }
//从设置页回时的一些状况检测
    private void settingresult(){
        // The permission check runs at most once, because the flag is saved as "1" before
        // prompting, and not while the agreement screen is pending. A prompt is shown when
        // overlays are not allowed on Android 6.0 and later, or when _launcher is empty or "0".
        if(!setup.getsetupinfo(setup.tishisetup).equals("1")&&!Agree) {  //如果没有检测过权限
            setup.savesetupinfo("1",setup.tishisetup);
            boolean tishisetup=false;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    tishisetup=true;
                }
            }
            String otherset=setup.getsetupinfo(setup._launcher);
            if(otherset.equals("")||otherset.equals("0")) {  //无些项设置
                tishisetup=true;
            }
            if(tishisetup) {
                String info="为了更好使用系统，建议开通【主屏模式】及【锁屏】功能,这需要权限【显示在其它应用之上】或【悬浮窗】+【在锁屏上显示】，如有其中项请允许";
                // Choosing "开通" returns RESULT_enabled_lock, which the default branch of
                // onActivityResult turns into the overlay settings page.
                globalClass.Messagebox(this, getString(R.string.MessageTitle), info, "开通", "取消",2, "", RESULT_enabled_lock);
            }
        }
        if(StaticValue.getchangeprogramlist()){
            StaticValue.setchangeprogramlist(false);
            framinit();
            myAdapter.notifyDataSetChanged();
        }
        // A non-zero value means settings changed the background type; it is redrawn, which also
        // rebuilds the grid, and then reset to 0.
        if(StaticValue.getwindowstypechange()!=0){
            setbackimage();
            StaticValue.setwindowstypechange(0);
        }
    }
//=======================样显示消息提示================================================================================
    private void showinfotext(String info){
        // Shows the text and hides it 5000 ms later; each call posts its own hide.
        infotext.setText(info);
        infotext.setVisibility(View.VISIBLE);
        Handler handler = new Handler();  //显示5秒后隐藏
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                infotext.setVisibility(View.GONE);
            }
        }, 5000);
    }
//=======================程序更新操作==================================================================================
    private void updatedo() {
        // Seeds and migrates data once per version step. A missing programlist means a first
        // install, so defaults are written. A missing sort column means the fixed entries must be
        // (re)built, and an existing sort column only removes the "message" row. The agreement
        // check runs last.
        DB database = new DB();
        if(database.isexitstable("programlist")==false){
            setup.savesetupinfo("2",setup.windowstype);
            setup.savesetupinfo("4",setup.windowstype_color);
            setup.savesetupinfo("1",setup.answerCall);
            setup.savesetupinfo("2",setup._launcher);
            setup.savesetupinfo("1",setup.lockscreen);
            setup.savesetupinfo("1",setup.baoshi);
            setup.savesetupinfo("1",setup.jisuan);
            setup.savesetupinfo("1",setup.telselect);
            setup.savesetupinfo("20",setup._fontsize);
            setup.savesetupinfo("0",31);
            setup.savesetupinfo("2",setup.conatctshowtype);
        }

        String sqlstr;
        // Also true when the table does not exist yet; the inner check separates a fresh install
        // from an old table without the new columns.
        if(database.isexitsfield("programlist", "sort")==false){
            if (database.isexitstable("programlist") == false) {
                boolean addmm = false;
                try {
                    PackageManager manager = getPackageManager();
                    //检测是否已安装微信
                    PackageInfo info = manager.getPackageInfo("com.tencent.mm", 0);
                    String appName = info.applicationInfo.loadLabel(manager).toString();
                    // A non-empty label means com.tencent.mm is installed; NameNotFoundException
                    // means it is not, and no row is added.
                    if (appName.length() > 0) addmm = true;  //已安装微信
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (addmm) {
                    // That package is inserted as a normal, hideable, unchecked entry with sort 9.
                    sqlstr = "insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)";
                    database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                                    "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                            sqlstr, new String[] {"com.tencent.mm", "0", "0", "1", "9"});
                }
            } else {  //旧版本的表缺少字段，补充新增字段
                sqlstr = "alter table programlist  add column sort integer";
                database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                                "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                        sqlstr);
                sqlstr = "alter table programlist  add column fixed integer";
                database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                                "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                        sqlstr);
                sqlstr = "alter table programlist  add column canhide integer";
                database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                                "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                        sqlstr);
                sqlstr = "alter table programlist  add column checked integer";
                database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                                "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                        sqlstr);
            }
            // Deleting these two names first keeps the inserts below from creating duplicate rows
            // in a migrated table.
            sqlstr = "delete from programlist where packageName=? or packageName=?";
            database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                            "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                    sqlstr, new String[]{"sanyanggjbtn","Magnifying"});
            // Every existing row becomes non-fixed, unchecked and hideable before the fixed
            // entries are added.
            sqlstr = "update programlist set checked='0',fixed='0',canhide='1'";
            database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                            "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                    sqlstr);
            // Columns in order: packageName, icon resource id as text, label, sort, fixed,
            // canhide, checked. Sort runs from 8 down to 3, sms is the only entry with canhide
            // "0", and every entry is checked, so framinit counts them all.
            String[][] fixedprogram={{"sms",String.valueOf(R.drawable.sms),getString(R.string.sms_name),"8","1","0","1"},
                    {"soscall",String.valueOf(R.drawable.sos),getString(R.string.soscall),"7","1","1","1"},
                    {"mylocation",String.valueOf(R.drawable.location),getString(R.string.mylocation),"6","1","1","1"},
                    {"Magnifying",String.valueOf(R.drawable.magnifying),getString(R.string.magnifying),"5","1","1","1"},
                    {"sanyanggjbtn",String.valueOf(R.drawable.favicon),getString(R.string.sanyanggj),"4","1","1","1"},
                    {"jisuan",String.valueOf(R.drawable.jisuan),getString(R.string.jisuan),"3","1","1","1"}};
            for(int i=0;i<fixedprogram.length;i++) {
                sqlstr = "insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)";
                database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer," +
                                "appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                        sqlstr, new String[]{fixedprogram[i][0], fixedprogram[i][1], fixedprogram[i][2], fixedprogram[i][3],
                                fixedprogram[i][4], fixedprogram[i][5], fixedprogram[i][6]});
            }
        }else{
            sqlstr = "delete from programlist where packageName=?";
            database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text," +
                            "versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
                    sqlstr,new String[]{"message"});
        }
        database.close();
        // An empty font size shows the badge on the settings icon.
        if (setup.getsetupinfo(setup._fontsize).equals("")) {
            settingcount.setVisibility(View.VISIBLE);
        }
        // Any value of setting 31 other than "0", including empty, becomes "1". A fresh install
        // writes "0", so only then is the time saved in setting 15 and the agreement screen
        // started.
        if(!setup.getsetupinfo(31).equals("0")){
            setup.savesetupinfo("1",31);
        }
        if(!setup.getsetupinfo(31).equals("1")) {
            setup.savesetupinfo(String.valueOf(System.currentTimeMillis()), 15);
            // Set before startActivityForResult so settingresult does not prompt while the
            // agreement is pending.
            Agree=true;
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //将起始页放在最前端,加此句可关闭其它activity
            intent.setClass(this, Agree.class);
            startActivityForResult(intent, _agree);
        }
    }
//=======================注销调用的分页部分的类========================================================================
    private class MyAdapter extends FragmentStatePagerAdapter {
        /**
         * The pager adapter builds each page as a new Desktoplist fragment with its slice of the
         * program list.
         */
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return pagecount;
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a new column count
            // or page count takes effect.
            return POSITION_NONE;
        }
        
        @Override
        public Fragment getItem(int position) {
            // A position beyond pagecount is mapped to page 0.
            if(position>=pagecount)position=0;
            fragment = new Desktoplist();
            Bundle bundle = new Bundle();//传值到fragment
            bundle.putInt("pageindex", position);
            // Example with 3 columns: page 0 gets nums 6 and offset 0, and page 2 gets nums 9 and
            // offset (2 - 1) * 9 + 6 = 15, so items 15 to 23.
            int nums=griditemcols*3;
            if(position==0)nums=griditemcols*2;
            int offset=0;
            if(position>0)offset=(position-1)*nums+griditemcols*2;
            bundle.putInt("offset", offset);
            bundle.putInt("nums", nums);
            // position is reused here to hold the row count: 2 for page 0 and 3 for every later
            // page.
            if(position==0)position=2;
            else position=3;
            bundle.putInt("rows", position);
            bundle.putInt("cols", griditemcols);
            bundle.putInt("pagecount", pagecount);
            fragment.setArguments(bundle);
            return fragment;
        }
        /**
         * Clears every child view of the pager instead of calling the superclass method.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeAllViews();
        }
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // Runs after each pager update; when the page has changed it recolours the dots and
            // stores the page in currentItem, which onKeyDown and framinit read.
            int position =viewPager.getCurrentItem();//获取当前页
            if(currentItem != position){
                //设置底部小点选中状态
                if(listitem!=null){
                    for (int i = 0; i < listitem.length; i++) {
                        if(i==position){
                            listitem[i].setBackgroundResource(R.color.Orange);
                        }else {
                            listitem[i].setBackgroundResource(R.color.F1F1F1);
                        }
                    }
                }
                currentItem = viewPager.getCurrentItem();
            }
        }
    }
//=============禁用android p显示dialog===============================================================================
    private void closeAndroidPDialog() {
        // Uses reflection to make the PackageParser$Package String constructor accessible, then
        // sets mHiddenApiWarningShown to true on the current ActivityThread. Any failure is
        // printed and ignored.
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
//================收到消息提醒的接口；消息图标变亮=================================================================================================
    private void infointerface(){
        // Registers a callback with globalClass; when it fires, the settings badge is shown
        // together with a 5-second message.
        globalClass.infoback(new globalClass.InfoInterface() {
            @Override
            public void infoback() {
                settingcount.setVisibility(View.VISIBLE);
                showinfotext("有新的系统消息");
            }
        });
    }
//=====权限相关方法=========================================================================================
    private boolean hasAllPermissionsGranted(int[] grantResults) {   //对权限申请返回的结果校验
        // An empty result array is a cancelled request, not a grant.
        for (int grantResult : grantResults) {
            // Returns false at the first denied entry.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }
    //判断是否每项权限都应显示申请理由；返回true为全部需要
    private boolean hasAllPermissionsRationale(String[] permissions) {
        // Returns false as soon as one permission should not show a rationale, which is the case
        // after a denial with "don't ask again".
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }
    //检测是否已申请权限，返回true为已可用权限
    private boolean checkAndRequestPermission(String permissionString,final boolean onlycheck,int code) {
        // Checks a single permission. With onlycheck false a missing permission is requested and
        // the method returns false; the answer arrives later in onRequestPermissionsResult under
        // the given code.
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(permissionString);
        }
//权限都已经有了
        if (lackedPermission.size() == 0) {
            return true;
        } else if(!onlycheck){
// 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, code);
        }
        return false;
    }
    //请求权限的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the torch toggle is retried. If the permission may no longer be requested,
        // the dialog offers a button that returns RESULT_CAMERA_openprogram and opens the app
        // details page; otherwise only a message is shown.
        switch (requestCode) {
            case RESULT_CAMERA:
//如果权限全部申请了
                if (hasAllPermissionsGranted(grantResults)) {
                    onoffled();  //调用闪光灯的操作
                } else {
//权限被禁止
                    if (!hasAllPermissionsRationale(permissions)) {
//显示提示对话框，用户允许后可求权限
                        globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.camera_no),getString(R.string.setpermission),"取消",1, "",RESULT_CAMERA_openprogram);
                    } else {//显示提示信息
                        globalClass.Messagebox(this, getString(R.string.MessageTitle),getString(R.string.camera_no),"","",1, "",0);
                    }
                }
                break;
        }
    }
}
