/*
 * Hosts an H5 game inside two WebViews: a loading page shown while the app starts, and a game page
 * built once the files are ready. At startup, onCreate reads manifest metadata, sets up paths,
 * shows the loading page and a splash image, and copies bundled assets on a worker thread. Workers
 * and timers report back by posting messages to baseHandler, so every WebView call runs on the
 * main thread. The chain is: assets copied, then CheckThread, then an optional lobby download
 * through downLoadHandler, then files moved into the game directory, then the game WebView is
 * created. The page calls in through the "gbxBridge" interface: startEvent posts DO_JS_REQUEST,
 * doJSRequest dispatches by name, and replies go back through toSendJsCallback. appConfig must be
 * assigned before any of the getters that read it run.
 */
package com.evtalix.h5qp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.plugin.AppsFlyer;
import com.evtalix.h5qp.plugin.C3rdParty;
import com.evtalix.h5qp.plugin.FaceBookAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseWebViewActivity extends Activity implements  EasyPermissions.PermissionCallbacks {
    /**
     * Message codes for baseHandler's switch. Each value picks one case, so the values must stay
     * distinct. SPLASH_END is the only one sent with a delay: 1500 ms, from onCreate.
     */
    public static final int SPLASH_END = 0;
    public static final int COPY_ASSETS_FINISH = 1;
    public static final int COPY_ASSETS_FAILED = 2;
    public static final int VER_FILELIST_COMPLETE = 3;
    public static final int NEED_UPDATE = 4;
    public static final int COPY_FILE_FAILED = 5;
    public static final int UPDATE_FINISH = 6;
    public static final int WILL_ENTER_GAME = 7;
    public static final int GAME_READY = 8;
    public static final int THIRD_PARTY_ERROR = 9;
    public static final int CALL_JS_FUNCTION = 10;
    public static final int DO_JS_REQUEST = 11;
    public static final int LOADING_WEBVIEW_JS = 12;
    public static final int SECTION_NOT_FOUND = 13;
    public static final int GAME_FILE_NOT_FOUND = 14;
    public static final int NEED_UPDATE_APP = 15;
    public static final int SDK_PAY_END = 16;
    public static final int SEND_CALLBACK = 17;

    /**
     * Set by the constructor and cleared by shutdownApp. getInstance therefore returns the most
     * recently constructed activity, or null after shutdown.
     */
    private static  BaseWebViewActivity mActivity=null;
    public String appVersion = "";
    public String channel= "";
    public String TAG = "H5qp";
    public int apiVersion = 5;
    public Config config;

    /**
     * Pixel insets taken from the display cutout once the decor view is attached. They stay 0 on
     * devices without a cutout and on API levels before P, and getSafeInset sends them to the
     * page.
     */
    public int safeInsetLeft = 0;
    public int safeInsetRight = 0;
    public ImageView imageView;
    public WebView loadingWebView;
    public WebView webView;                       // 游戏加载的窗口
    public RelativeLayout mLayout;
    public CopyAssets copyAssets;
    public CheckThread checkThread;
    /**
     * Running download queues, named "main/lobby" or "game/<name>". removeDownloadQue drops an
     * entry when its queue completes or fails. downloadGame checks this list so the same game is
     * not queued twice.
     */
    public ArrayList<DownLoadQue> downloadQues = new ArrayList<DownLoadQue>();
    public boolean bCopied = false;
    /**
     * True during the two seconds after a first back press. A second press inside that window
     * shuts the app down.
     */
    public boolean bExit = false;
    /**
     * Starts false, so the first onResume marks the page active. onStop clears it only when the
     * whole app leaves the foreground, which keeps onVisibilityChange from being sent twice in a
     * row.
     */
    public boolean bActive = false;               //标记页面是否激活
    /**
     * Time of the last game progress report sent to the page. Zero means the next report goes out
     * at once; otherwise reports are spaced at least 200 ms apart.
     */
    private long downbeginTime;
    /**
     * Keeps OpenLifeWindow to one window at a time. It is cleared when onActivityResult sees
     * request 998 with result 999.
     */
    public boolean bOpenWebView = false;
    public boolean bSupportMiit = false;
    private boolean bVibrating=false;

    public boolean bLoadingOK = false;

    /**
     * Read from metadata. Only the values "sensorLandscape" and "portrait" change the requested
     * orientation; any other value leaves it as it is.
     */
    public String orientation;      // 横屏 sensorLandscape  竖屏 portrait
	public String downloadPath;     // 主程序和游戏下载目录
	public String gamePath;         // 游戏文件正式目录
	public String filePath;         // 应用私有文件目录

    public JSONObject appConfig;

    public String verFilename;
    public String copyFilename;
    public String listFilename;  // 文件列表名称
    public String configFilename; // 游戏目录下配置文件
    public String sectionFilename; // 游戏目录下分块文件

    public String gameUrl;
    public String resUrl;                   //热更新资源地址;
    public String updateUrl;
    public String gameName;                 //要下载的游戏名称
    public int appId;
    public String sdk;
    public String partner;

    public C3rdParty m3rdParty;
    public FaceBookAPI faceBookAPI;
    public Vibrator vibrator;
    public boolean bLocal;
    public boolean bDynamic;
    public boolean bUpdateRes;
    public String checkFile;

    public static BaseWebViewActivity getInstance() {
        return mActivity;
    }

    /**
     * Each new instance overwrites the static reference, so the latest instance wins.
     */
    public BaseWebViewActivity(){
        mActivity= this;
    }

    /**
     * Scans the running processes for one whose name equals this package and whose importance is
     * foreground; a null process list counts as not foreground. onStop uses this to tell the whole
     * app going to the background apart from one of its own activities, such as the inner window,
     * covering this one.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only screen off and screen on are registered. Screen off sends onVisibilityChange true,
     * meaning hidden, and screen on sends false. Both are skipped until the game WebView exists.
     */
    private final BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(action)){                    // 熄屏时通知页面进入后台
                if(webView!=null) callFunction("onVisibilityChange",true);
            } else if(Intent.ACTION_SCREEN_ON.equals(action)){
                if(webView!=null) callFunction("onVisibilityChange",false);
            } else if(Intent.ACTION_USER_PRESENT.equals(action)){
            }

        }
    };

    // 主线程消息分发
    public Handler baseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created while the activity's fields are initialised on the main
            // thread, so every case below runs there and may touch views and WebViews. Cases that
            // carry no Bundle values simply ignore data.
            Bundle data = msg.getData();
            super.handleMessage(msg);
            switch (msg.what) {
                case SPLASH_END:
                    splashEnd();
                    break;
                case COPY_ASSETS_FINISH:
                    copyAssetsFinish(data.getString("name"));
                    break;
                case COPY_ASSETS_FAILED:
                    copyAssetsFailed(data.getString("name"));
                    break;
                case VER_FILELIST_COMPLETE:
                    checkThread.DoUpdateFileList();
                    break;
                case NEED_UPDATE:
                    StartUpdate(data.getStringArrayList("flist"));
                    break;
                case COPY_FILE_FAILED:
                    copyFileFailed(data.getString("name"));
                    break;
                case UPDATE_FINISH: {
                    String name = data.getString("name");
                    // A sender that leaves out the name gets the lobby path, which leads on to
                    // entering the game.
                    updateFinish(name == null ? "main/lobby" : name);
                    break;
                }
                case WILL_ENTER_GAME:
                    willEnterGame();
                    break;
                case GAME_READY:
                    gameReady();
                    break;
                case THIRD_PARTY_ERROR:
                    thirdPartyError(data.getInt("callbackId"), data.getString("channel"), data.getInt("code"), data.getString("msg"));
                    break;
                case CALL_JS_FUNCTION:
                    // The arguments travel in msg.obj because any object can be passed that way,
                    // while the Bundle holds only the function name. toCallFunction is the sender.
                    callJSFunction(data.getString("functionName"), msg.obj);
                    break;
                case DO_JS_REQUEST:
                    doJSRequest(data.getString("data"));
                    break;
                case LOADING_WEBVIEW_JS:
                    loadingWebViewJS(data.getString("js"));
                    break;
                case SECTION_NOT_FOUND:
                    sectionNotFound();
                    break;
                case GAME_FILE_NOT_FOUND:
                    gameFileNotFound();
                    break;
                case NEED_UPDATE_APP:
                    showUpdateAppDialog(data.getString("js"));
                    break;
                case SDK_PAY_END:
                    sdkPayEnd(msg);
                    break;
                case SEND_CALLBACK:
                    // Lets a worker thread reply to the page. The payload goes in msg.obj and the
                    // id, code and text go in the Bundle.
                    toSendJsCallback(data.getInt("callbackId"), msg.obj, data.getInt("code"), data.getString("msg"));
                    break;
                default:
                    break;
            }
        }
    };

    // 下载队列回调
    public HttpHandler downLoadHandler = new HttpHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Download queue codes: 1 is progress with bytes done and total, 3 is completed, 4 is
            // failed, and 5 is cancelled. Any other code is ignored.
            Bundle data = msg.getData();
            String name = data.getString("name");
            switch (msg.what) {
                case 1:
                    BaseWebViewActivity.this.downloadProgress(name, data.getLong("oksize"), data.getLong("size"));
                    break;
                case 3:
                    BaseWebViewActivity.this.downloadCompleted(name);
                    break;
                case 4:
                    BaseWebViewActivity.this.downloadFailed(name);
                    break;
                case 5:
                    BaseWebViewActivity.this.downloadCancel(name);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must be balanced by unregisterScreenActionReceiver in onDestroy, because unregistering a
     * receiver that was never registered throws.
     */
    private void registerScreenActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver,filter);
    }

    private void unregisterScreenActionReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * The order matters. Cutout and window setup come first, and requestWindowFeature must come
     * before setContentView. mLayout must be found before initLoadingWebView adds views to it.
     * gamePath must be set before initWebViewSettings builds its cache path from it. Asset copying
     * starts last, because its result is delivered through baseHandler to checkThread, which
     * therefore must already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content extend into the cutout on the short edges and lays it out full screen, so
        // the page itself must keep clear of the area reported by the safe insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {                  // 刘海屏适配
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            //让应用主体内容占用物理刘海的区域
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            //设置全屏展示
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Posted because getRootWindowInsets is only available once the decor view is attached
            // to the window; run directly in onCreate, the insets would not be ready.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (displayCutout == null) {
                        return;
                    }
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        myLog("不是刘海屏");
                    } else {
                        myLog("刘海屏数量:" + rects.size());
                        for (Rect rect : rects) {
                            myLog("刘海屏区域：" + rect);
                        }
                        // Only the left and right insets are kept. Top and bottom are logged and
                        // nothing else.
                        safeInsetLeft = displayCutout.getSafeInsetLeft();
                        safeInsetRight = displayCutout.getSafeInsetRight();
                        myLog("安全区域距离屏幕左边的距离 SafeInsetLeft:" + displayCutout.getSafeInsetLeft());
                        myLog("安全区域距离屏幕右部的距离 SafeInsetRight:" + displayCutout.getSafeInsetRight());
                        myLog("安全区域距离屏幕顶部的距离 SafeInsetTop:" + displayCutout.getSafeInsetTop());
                        myLog("安全区域距离屏幕底部的距离 SafeInsetBottom:" + displayCutout.getSafeInsetBottom());
                    }
                }
            });
        }

       //  设置横竖屏
        orientation = (String) SysTools.GetMetaData("appinfo.orientation");

            // The orientation is set in code only on API 26; other API levels leave the requested
            // orientation untouched here.
            if(Build.VERSION.SDK_INT==Build.VERSION_CODES.O){
                if (orientation.equals("sensorLandscape")) {    // 8.0系统单独设置
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation.equals("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

	    // requestWindowFeature throws if it is called after setContentView, so this window setup
	    // has to stay above the layout inflation.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        getWindow().setFormat(PixelFormat.TRANSLUCENT);//Translucent，半透明
	    // The layout and view ids are looked up by name at runtime through getResId, which returns
	    // 0 for a name that does not exist.
	    setContentView(getResId("webview", "layout"));

        registerScreenActionReceiver();

        mLayout = findViewById(getResId("webView", "id"));     // 获取布局
        filePath= getFilesDir().getPath() ;

        // The casts assume the metadata types: appid must be an integer, and the other values must
        // be strings.
        appId = (int) SysTools.GetMetaData("appinfo.appid");
        updateUrl = (String) SysTools.GetMetaData("appinfo.updateurl");
        sdk = (String) SysTools.GetMetaData("appinfo.sdk");
        partner= (String) SysTools.GetMetaData("appinfo.partner");

        PackageManager manager= this.getPackageManager();
        try {
            PackageInfo info =manager.getPackageInfo(this.getPackageName(), 0);
            // appVersion keeps its empty default if the package lookup fails.
            appVersion= info.versionName;
        } catch (PackageManager.NameNotFoundException  e) {
            e.printStackTrace();
        }
        // verFilename becomes "files.txt.ver".
        listFilename = "files.txt";
        verFilename = listFilename+".ver";

        channel = (String) SysTools.GetMetaData("appinfo.channel");
        sectionFilename="section.txt";

        configFilename="config.cnf";
        copyFilename =  "copy.txt" ;
        // Both directories end with a slash because names are appended to them directly. For
        // example, with files dir /data/x/files, a lobby file a.js is downloaded to
        // /data/x/files/download/main/lobby/a.js.
        gamePath = filePath + "/release/";
        downloadPath = filePath + "/download/";
        // The game config is read from release/config.cnf under the private files dir.
        config = new Config(gamePath + configFilename);

        AppsFlyer.Init(getApplication());
        faceBookAPI = new FaceBookAPI(this);
        // The third-party wrapper is built only when the sdk metadata is not empty. Every
        // m3rdParty call in this class is guarded by a null check for that reason.
        if(!TextUtils.isEmpty(sdk)){
            m3rdParty = new C3rdParty(sdk, this, savedInstanceState);
        }
        initLoadingWebView();
        loadLoadingHtml();
        // The splash image covers the loading page until splashEnd removes it 1.5 seconds later.
        baseHandler.sendEmptyMessageDelayed(SPLASH_END, 1500);

        downbeginTime = 0;

        AndroidBug5497Workaround.assistActivity( this,false );

        // CopyAssets copies the bundled "release" assets into the files dir on its own thread and
        // reports COPY_ASSETS_FINISH or COPY_ASSETS_FAILED. checkThread is built here but is
        // started only by copyAssetsFinish.
        copyAssets=new CopyAssets(this, getApplicationContext(), "release", filePath);
        checkThread= new CheckThread(this);
        new Thread(copyAssets).start();
	}

   /**
    * The lifecycle callbacks below each forward to the third-party wrapper when it exists, then
    * call the superclass.
    */
   @Override
   public void onStart(){
	   myLog("onStart");
	   if( m3rdParty!=null ) {
           m3rdParty.OnStart();
       }
	   super.onStart();
   }

   @Override
   protected void onPause(){
	   myLog("onPause");
       if( m3rdParty!=null ) {
           m3rdParty.OnPause();
       }
	   super.onPause();
   }

   @Override
   protected void onRestart(){
	   myLog("onRestart");
       if( m3rdParty!=null ) {
           m3rdParty.OnRestart();
       }
	   super.onRestart();
   }

   @Override
   protected void onStop(){
	   myLog("onStop");

       // Opening the inner window keeps the app in the foreground, so the page is told it is
       // hidden only when the whole app goes to the background.
       if (!isAppOnForeground()) {
           bActive=false;
           if(webView!=null) callFunction("onVisibilityChange",true);
       }

       if( m3rdParty!=null ) {
           m3rdParty.OnStop();
       }

	   super.onStop();
   }

   @Override
   protected void onResume(){
	   myLog("onResume");
        // Sends visible only on the change from inactive to active. On the first resume webView is
        // still null, so only the flag is set.
        if(!bActive){
            bActive=true;
            if(webView!=null) callFunction("onVisibilityChange",false);
        }
        if( m3rdParty!=null ){
            m3rdParty.OnResume();
        }
        super.onResume();
    }

   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       myLog("onActivityResult") ;

       // When the wrapper exists it receives every result, and the window-closed callbacks below
       // are not sent to the page.
       if( m3rdParty!=null ) {
           m3rdParty.onActivityResult(requestCode,resultCode,data);
       }else{
           // Request 998 comes from OpenLifeWindow. With result 999 the guard flag is cleared, the
           // configured orientation is applied again, and the returned gpCode is passed to
           // onLifeWindowClosed.
           if(requestCode == 998 && resultCode == 999){
                bOpenWebView = false;
                if (orientation.equals("sensorLandscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation.equals("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                String gpCode=data.getStringExtra("gpCode");
                callFunction("onLifeWindowClosed",gpCode);
            }else if(requestCode == 997){
                callFunction("onWindowClosed","");
            }
       }

	   // The Facebook wrapper receives the result in every case, including when the third-party
	   // wrapper also handled it.
	   if( faceBookAPI!=null )
	   	faceBookAPI.onActivityResult(requestCode, resultCode, data);

       super.onActivityResult(requestCode, resultCode, data);
   }

    @Override
    protected void onNewIntent(Intent intent){
	   myLog("onNewIntent");
       if( m3rdParty!=null ) {
           m3rdParty.onNewIntent(this, intent);
       }
       super.onNewIntent(intent);
    }

    /**
     * Unregisters the screen receiver and detaches the game WebView from its parent before
     * destroying it. The update dialog is dismissed so that no window outlives the activity.
     */
    @Override
    protected void onDestroy(){
	    myLog("onDestroy");
        unregisterScreenActionReceiver();
        if(m3rdParty!=null){m3rdParty.OnDestroy();}

        if(webView!=null){
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView =null;
        }
        if(downloadDialog!=null && downloadDialog.isShowing()) downloadDialog.dismiss();
        super.onDestroy();
    }

    /**
     * With the wrapper present, back presses are its concern. Without it they follow the
     * press-twice-to-exit rule in exitGame.
     */
    @Override
    public void onBackPressed(){
        myLog("onBackPressed");
        if( m3rdParty!=null ) {
            m3rdParty.OnBackPressed();
        } else { exitGame(); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        myLog("onKeyDown");

        // Back is consumed here and passed to onBackPressed directly, then to the wrapper's key
        // hook. Returning true keeps the superclass from handling it again.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
            if(m3rdParty!=null){m3rdParty.OnKeyDown();}
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * appConfig must be set before this runs. The boolean keys are unboxed into primitive fields,
     * so a missing local, dynamic or updateRes key throws.
     */
    public void setAppConfig(){

        gameUrl = appConfig.getString( "gameUrl");
        bLocal = appConfig.getBoolean( "local");
        bDynamic = appConfig.getBoolean("dynamic");
        bUpdateRes = appConfig.getBoolean("updateRes");
        resUrl = appConfig.getString("resUrl");
        gameName = appConfig.getString("gameName");
    }

    public void loadLoadingHtml(){
        loadingWebView.loadUrl("file:///android_asset/release/loading.html");
    }

    /**
     * Returns 0 when the name is unknown. getResString passes that 0 to getString, which then
     * throws instead of returning text.
     */
    public int getResId(String id, String defType){
        return getResources().getIdentifier(id, defType, getPackageName());
    }

    public String getResString(String id){
        return getResources().getString(getResources().getIdentifier(id, "string", getPackageName()));
    }

    public void myLog(String msg){
        Log.d(TAG,msg);
    }

    /**
     * Uses the application context. The splash image is added after the WebView so that it draws
     * on top, and splashEnd later removes it.
     */
    public  void initLoadingWebView(){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        loadingWebView =new WebView(getApplicationContext());
        loadingWebView.setLayoutParams(lp);
        loadingWebView.setBackgroundColor(Color.BLACK);
        initWebViewSettings(loadingWebView);
        mLayout.addView(loadingWebView);

        imageView=new ImageView(this);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mLayout.addView(imageView);
        SysTools.scaleImage(this,imageView,getResId("splash","drawable"));
    }

    /**
     * The view is added invisible, so the loading page stays on screen until gameReady shows it.
     * The "gbxBridge" object has two methods: startEvent, the page's single entry point for
     * requests, and log.
     */
    public void initGameWebView(){                                              // 创建加载游戏的窗口
        myLog("initGameWebView");
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);     // 这里全屏
        webView =new WebView(getApplicationContext());
        webView.setLayoutParams(lp);
        mLayout.addView(webView);
        webView.setVisibility(View.INVISIBLE);
        initWebViewSettings(webView);
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void startEvent(String params){
                Message msg=new Message();
                msg.what=DO_JS_REQUEST;
                Bundle data=new Bundle();
                data.putString("data",params);
                msg.setData(data);
                baseHandler.sendMessage(msg);
            }

            @JavascriptInterface
            public void log(String msg){
                Log.d(TAG,msg);
            }
        },"gbxBridge");
        // Remote debugging of WebView content is turned on only when the debug metadata is true.
        // It is a static setting, so it affects every WebView in the process.
        if((boolean)SysTools.GetMetaData("appinfo.debug")){
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Picks the page to load. When local is true and release/index.html has been downloaded, that
     * file is loaded; when local is true and the file is absent, the bundled asset copy is loaded;
     * when local is false, gameUrl is loaded whether or not the file exists.
     */
    public void loadGameHtml(){
        myLog("loadGameHtml");

        File file= new File(gamePath+"index.html");
        if(!file.exists() && bLocal){
            webView.loadUrl( "file:///android_asset/release/index.html");
        }else if( file.exists() && bLocal ){
            webView.loadUrl( "file://"+gamePath+"index.html");
        }else{
            webView.loadUrl(gameUrl);
        }
    }

    /**
     * Shared by both WebViews. The app cache directory lies under gamePath, so gamePath must be
     * set before this is called. File URLs are denied universal access, while plain file access
     * stays allowed so the local pages can load.
     */
    public void initWebViewSettings(WebView webViewtemp){
        WebSettings webSettings = webViewtemp.getSettings();
        //设置与js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);

        webSettings.setAppCacheEnabled(true);
        // 设置 Application Caches 缓存目录
        webSettings.setAppCachePath(gamePath+"webViewCache");
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setAllowUniversalAccessFromFileURLs(false);

        //适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
    }

    /**
     * Sends script to the loading page. It does nothing once gameReady has destroyed that page, so
     * later hint and progress updates are dropped. Like every WebView call, it must run on the
     * main thread.
     */
    public void setSysWebViewJs(String string){
        if(loadingWebView==null) return;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
            loadingWebView.loadUrl("javascript:"+string);
        }else {
            loadingWebView.evaluateJavascript("javascript:" + string,null);
        }
    }

    /**
     * Has no null check, so it may only be called after initGameWebView; the callers that can run
     * earlier check webView first.
     */
    public void setWebViewJs(String string){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
            webView.loadUrl("javascript:"+string);
        }else {
            webView.evaluateJavascript("javascript:" + string,null);
        }
    }

    /**
     * Each reply has the shape {data, code, msg}, where code 0 means success. For example,
     * getDeviceType with id 3 produces gbxBridge.sendCallback(3, "…") whose string argument is the
     * JSON text holding data "android", code 0 and msg "". The page must parse that string.
     */
    public void toSendJsCallback(int id,Object data,int err,String msg){
        JSONObject obj= new JSONObject();
        obj.put("data",data);
        obj.put("code",err);
        obj.put("msg",msg);
        if((boolean)SysTools.GetMetaData("appinfo.debug")){
            myLog("callbackid:"+id+"-------"+obj.toString());
        }

        // 以JSON字符串字面量传参，避免数据中的引号破坏脚本
        setWebViewJs("gbxBridge.sendCallback("+id+","+JSON.toJSONString(obj.toString())+")");
    }

    /**
     * Safe to call from any thread: the call is queued to baseHandler, which runs callFunction on
     * the main thread.
     */
    public void toCallFunction(String functionName,Object args){
        Message msg=new Message();
        msg.what=CALL_JS_FUNCTION;
        Bundle data= new Bundle();
        data.putString("functionName",functionName);
        msg.obj=args;
        msg.setData(data);
        baseHandler.sendMessage(msg);
    }

    /**
     * Adds channel and bundleid into the caller's object before replying with code 0, then resets
     * the wrapper's pending callback id.
     */
    public void Call3rdSuccess(int callbackId,String ctype,JSONObject obj){
        obj.put("channel",ctype);
        obj.put("bundleid", this.getPackageName());
        toSendJsCallback(callbackId,obj,0,"");
        if(m3rdParty!=null){ m3rdParty.resetCallbackID();}
    }

    public void Call3rdError(int callbackId,String channel,int code,String msg){
        JSONObject data= new JSONObject();
        data.put("channel",channel);
        toSendJsCallback(callbackId,data,code,msg);
        // The wrapper's callback id is reset only if the wrapper confirms this id is the one it is
        // waiting on, so an error for some other request leaves the pending one alone.
        if(m3rdParty!=null  && m3rdParty.checkErrorId(callbackId)){ m3rdParty.resetCallbackID();}
    }

    /**
     * Wraps the call as an object with name and args, then passes it to the page as JSON text
     * inside a string. For example, onVisibilityChange with true becomes gbxBridge.callFunction
     * with a string holding that object.
     */
    public void callFunction(String name,Object args){
        JSONObject obj= new JSONObject();
        obj.put("name",name);
        obj.put("args",args);
        // 以JSON字符串字面量传参，避免数据中的引号破坏脚本
        setWebViewJs("gbxBridge.callFunction("+JSON.toJSONString(obj.toString())+")");
    }

    /**
     * The Timer thread waits one second, then posts WILL_ENTER_GAME, so the game WebView is built
     * on the main thread.
     */
    public void waitingForEnterGame(){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg=new Message();
                msg.what=WILL_ENTER_GAME;
                baseHandler.sendMessage(msg);
            }
        },1000);
    }

    /**
     * On the first press it shows a toast and opens a two-second window; the timer task then
     * clears the flag and cancels its own Timer so the thread ends. A second press inside the
     * window calls shutdownApp.
     */
    public void exitGame(){
        if(!bExit){
            bExit=true;
            Toast.makeText(this,getResString("again_touch_quit")+"！",Toast.LENGTH_SHORT).show();
            final Timer timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    bExit=false;
                    timer.cancel();
                }
            },2000 );
        }else{
            shutdownApp();
        }
    }

    public AlertDialog downloadDialog;

    /**
     * The dialog cannot be cancelled, and both buttons end the process. "Update now" first opens
     * downloadUrl with a VIEW intent. The URL arrives under the Bundle key "js" in
     * NEED_UPDATE_APP.
     */
    public void showUpdateAppDialog(final String downloadUrl){
	    downloadDialog= new AlertDialog.Builder(this)
                 .setCancelable(false)
                 .setTitle(getResString("new_version"))
                 .setMessage(getResString("new_version_look"))
                 .setPositiveButton(getResString("update_now"), new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         Intent intent = new Intent();
                         intent.setAction( "android.intent.action.VIEW");
                         Uri content_url = Uri.parse(downloadUrl);//这里应该用应用下载地址
                         intent.setData(content_url);
                         startActivity(intent);
                         android.os.Process.killProcess(android.os.Process.myPid()); // 先关闭 为了升级
                     }
                 })
                 .setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         android.os.Process.killProcess(android.os.Process.myPid()); // 直接关闭
                     }
                 })
                 .show();
    }

    /**
     * flist is flat, with three entries per file: name, size and md5. For example,
     * ["a.js","1024",m] becomes a task from resUrl+"a.js" to downloadPath+"main/lobby/a.js" of
     * 1024 bytes. The list length must be a multiple of three and each size must parse as an int,
     * or the loop throws.
     */
    protected void StartUpdate(ArrayList<String> flist){
        // Resetting the throttle lets the first progress report through immediately.
        downbeginTime=0;
        loadingWebViewJS("setProgress(0);setHintText('"+getResString("download_update")+"...(0%)');");

        DownLoadQue que=new DownLoadQue(downLoadHandler, "main/lobby", 6, true );
        downloadQues.add(que);

        for(int i=0;i<flist.size();i+=3){                                       // 每三项为 文件名、大小、md5
            String name=flist.get(i);
            String url=resUrl+name;
            String file=downloadPath  +"main/lobby/"+name;
            int size=Integer.parseInt(flist.get(i+1));
            String md5= flist.get(i+2);
            que.AddTask(url,name,file,md5,size);
        }

        que.Start();
    }

    /**
     * Percent is bytes done over total, capped at 100: 512 of 2048 gives 25.0. Game queues send
     * the floored percent, at most once every 200 ms, with the "game/" prefix removed from the
     * name. The lobby queue updates the loading page with one decimal place instead.
     */
    public void downloadProgress(String name,long oksize,long size){
        double fProgress=Math.min(100.0,oksize*1.0/size*100.0);
        String sProgress=String.format("%.1f",fProgress);
        double progress= Math.floor(fProgress);
        if(name.indexOf("game/")==0){
            long now=System.currentTimeMillis();
            if(downbeginTime==0 || (now-downbeginTime)>=200){
                downbeginTime=System.currentTimeMillis();
                JSONObject data=new JSONObject();
                data.put("progress",progress);
                data.put("name",name.substring(5));
                callFunction("onDownloadGameProgress",data);
            }
        }else if(name=="main/lobby"){
            setSysWebViewJs("setProgress("+sProgress+")");
            setSysWebViewJs("setHintText('"+getResString("download_update")+"...("+sProgress+"%)');");
        }
    }

    /**
     * The queue entry is removed first, so a new download of the same name is allowed while the
     * files are being moved on a worker thread.
     */
    public void downloadCompleted(String name){
        removeDownloadQue(name);
        copyDownloadFiles(name);
    }

    public void downloadCancel(String name){

    }

    /**
     * Removing the entry lets the page call downloadGame for the same name again. The hint goes to
     * the loading page, so it is dropped once that page is gone.
     */
    public void downloadFailed(String name){
        removeDownloadQue(name);
        setHintText("could not download "+name);
    }

    /**
     * Walks backwards so that removing an element does not skip the next one. Every queue with a
     * matching name is removed.
     */
    private void removeDownloadQue(String name){
        for(int i=downloadQues.size()-1;i>=0;i--){
            if(downloadQues.get(i).getName().equals(name)) downloadQues.remove(i);
        }
    }

    /**
     * The asset copy must finish before files are checked, so this is the only place checkThread
     * is started.
     */
    public void copyAssetsFinish(String name){
        checkThread.start();
    }

    /**
     * Runs the same copy job again on a new thread. Each failure triggers another attempt, with no
     * limit.
     */
    public void copyAssetsFailed(String name){
        new Thread(copyAssets).start();
    }

    public void splashEnd(){
        mLayout.removeView(imageView);
    }

    /**
     * Repeats the move with the same queue name. As with the asset copy, a failure that keeps
     * happening keeps retrying.
     */
    public void copyFileFailed(String name){
        copyDownloadFiles(name);
    }

    /**
     * These permission hooks do nothing, so after a request saveImage has already replied with
     * code 3 and the page must call it again.
     */
    public void permissionAlreadyGranted(int req) {
    }
    @Override
    public void onPermissionsGranted(int req, List<String> perms) {
    }
    @Override
    public void onPermissionsDenied(int req, List<String> perms) {
    }
    /**
     * Files no longer needed are deleted first. The lobby then goes on to enter the game. A game
     * name must start with "game/", since its first five characters are cut off before the page is
     * told the download reached 100.
     */
    public void updateFinish(String name){
      checkThread.deleteUselessFiles();
      if(name.equals("main/lobby")){
          waitingForEnterGame();
      }else{
          JSONObject data=new JSONObject();
          data.put("progress",100);
          data.put("name",name.substring(5));
          callFunction("onDownloadGameProgress",data);
      }
    }

    public void willEnterGame(){
        initGameWebView();
        loadGameHtml();
    }

    /**
     * The loading WebView is detached and destroyed only once; a repeated call finds it null.
     * After this the game view, created invisible, is shown. webView must already exist.
     */
    public void gameReady(){
        if(loadingWebView!=null){
                loadingWebView.clearHistory();
                ((ViewGroup) loadingWebView.getParent()).removeView(loadingWebView);
                loadingWebView.destroy();
                loadingWebView =null;
        }
		// The empty list makes systemShare's lookup of the first element throw, and that exception
		// is caught, so systemShare returns before building the share intent.
		systemShare(new ArrayList<Map>());
        webView.setVisibility(View.VISIBLE);
    }

    public void gameFileNotFound(){
        setHintText("could not find "+checkFile);
    }

    public void exitApp(){
        exitGame();
    }

    /**
     * Finishes this activity and clears the static reference, sends the home screen to the front,
     * then kills the process. System.exit after killProcess covers the case where the kill has not
     * taken effect yet.
     */
    public void shutdownApp(){
        if(mActivity!=null){
            mActivity.finish();
            mActivity=null;
        }
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void getVersion(int id){
        toSendJsCallback(id,apiVersion,0,"");
    }

    public void getDeviceType(int id){
        toSendJsCallback(id,"android",0,"");
    }

    /**
     * These getters read appConfig, which must already be set. A missing string key is sent back
     * as null.
     */
    public void getSupportedLoginType(int id){
        toSendJsCallback(id,appConfig.getString("loginType"),0,"");
    }

    public void getSupportedPayType(int id){
        toSendJsCallback(id,appConfig.getString("payType"),0,"");
    }

    public void getSupportedShareType(int id){
        toSendJsCallback(id,appConfig.getString("shareType"),0,"");
    }

    public void getParticleDownloadEnabled(int id){
        toSendJsCallback(id,bDynamic,0,"");
    }

    /**
     * The stored config text is parsed into an object, so the page receives structured data rather
     * than a string.
     */
    public void getDownloadGameConfig(int id){
        toSendJsCallback(id, JSONObject.parseObject(config.getConfig()),0,"");
    }

    public void getSDK(int id){
        toSendJsCallback(id,sdk,0,"");
    }

    /**
     * getIntValue gives 0 for a missing key, so an absent agent value is reported as 0.
     */
    public void getAgentId(int id){
        toSendJsCallback(id,appConfig.getIntValue("agent"),0,"");
    }

    public void getSuperAgentId(int id){
        toSendJsCallback(id,appConfig.getIntValue("superAgent"),0,"");
    }

    public void getDomain(int id){
        toSendJsCallback(id,appConfig.getString("domain"),0,"");
    }

    public void getMark(int id){
        toSendJsCallback(id,appConfig.getString("mark"),0,"");
    }

    public void getAppConfig(int id){
        toSendJsCallback(id,appConfig,0,"");
    }

    /**
     * Looks the version up again on each call and falls back to "1.0.0", unlike the appVersion
     * field, which stays empty when the lookup fails.
     */
    public void getAppVer(int id){
        PackageManager manager= this.getPackageManager();
        String appVer = "1.0.0";
        try {
            PackageInfo info =manager.getPackageInfo(this.getPackageName(), 0);
            appVer= info.versionName;
        } catch (PackageManager.NameNotFoundException  e) {
            e.printStackTrace();
        }
        toSendJsCallback(id,appVer,0,"");
    }

    /**
     * The IMEI fields are always sent as empty strings. Only ANDROID_ID, MAC and user agent carry
     * real values.
     */
    public void getDeviceInfo(int id){
        JSONObject data=new JSONObject();
        data.put("os","android");
        String android_id= Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        data.put("imei","");
        data.put("imei2","");
        data.put("android_id",android_id);
        data.put("mac",SysTools.getMacAddress(this));
        data.put("ua",SysTools.getUserAgent(this));
        toSendJsCallback(id,data,0,"");
    }

    public void getBundleAndAppname(int id){
        JSONObject data=new JSONObject();
        data.put("bundleid",this.getPackageName());
        PackageManager packageManager=null;
        ApplicationInfo applicationInfo=null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String appname = (String) packageManager.getApplicationLabel(applicationInfo);
        data.put("appname",appname);
        toSendJsCallback(id,data,0,"");
    }

    /**
     * Values are in pixels and stay 0 until the cutout check posted in onCreate has run.
     */
    public void getSafeInset(int id){
        JSONObject data=new JSONObject();
        data.put("safeInsetLeft",safeInsetLeft);
        data.put("safeInsetRight",safeInsetRight);
        toSendJsCallback(id,data,0,"");
    }

    /**
     * Does nothing if a "game/<name>" queue is already running. No callback is sent for this id;
     * progress and completion reach the page through onDownloadGameProgress.
     */
    public void downloadGame(int id,List args){
        String gName = (String) args.get(0);
        for(int i =0; i< downloadQues.size(); i++){
            if(downloadQues.get(i).getName().equals("game/"+gName)){
                return;
            }
        }
        downbeginTime=0;
        (new DownloadGame(this,gName)).start();
    }

    /**
     * When the wrapper exists it handles every login. Otherwise only the "facebook" channel is
     * handled, and any other channel gets no reply.
     */
    public void UnifiedLogin(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        String channel=obj.get("channel");
        if(m3rdParty!=null ){
            m3rdParty.Login(id,obj);
        }else{
            if(channel.equals("facebook")){
                if(faceBookAPI!=null){
                    faceBookAPI.Login(id);
                }
            }
        }
    }

    /**
     * Without the wrapper no reply is sent, so the page's callback for this id never fires.
     */
    public void UnifiedPay(int id,List args){
        String channel= (String) args.get(0);
        Map<String,String> obj= (Map) args.get(1);
        if( m3rdParty!=null ){
            m3rdParty.Pay(id,obj);
        }
    }

    /**
     * Only results for the "alipay" channel are logged; every other channel is ignored.
     */
    public void sdkPayEnd(Message msg){
        String channel = msg.getData().getString("channel");
        if(channel.equals("alipay")){
            myLog("alipay result:"+msg.obj.toString());
        }
    }

    public void UnifiedShare(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        String channel=obj.get("channel");
        if( m3rdParty!=null ){
            m3rdParty.Share(id,obj);
        }
    }

    public void UnifiedCheckRealName(int id,List args){
    }

    public void UnifiedLogout(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        if( m3rdParty!=null ){
            m3rdParty.Logout(id,obj);
        }
    }

    /**
     * Forwards to the wrapper's Logout, the same call UnifiedLogout makes.
     */
    public void UnifiedExit(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        if( m3rdParty!=null ){
            m3rdParty.Logout(id,obj);
        }
    }

    public void UnifiedSendUserInfo(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        if( m3rdParty!=null ){
            m3rdParty.SendUserInfo(id,obj);
        }
    }

    public void UnifiedSwitch(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        if( m3rdParty!=null ){
            m3rdParty.Switch(id,obj);
        }
    }

    public void UnifiedAction(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        if( m3rdParty!=null ){
            m3rdParty.Action(id,obj);
        }
    }

    /**
     * Opens the inner WebView activity with request code 997. Any result then sends onWindowClosed
     * to the page, unless the wrapper exists.
     */
    public void OpenWindow(int id,List args){
        String url = (String) args.get(0);
        Intent intent=new Intent(this, InsideWebView.class);
        intent.putExtra("url",url);
        startActivityForResult(intent,997);
    }

    /**
     * The flag allows only one life window at a time; while it is set, further calls return
     * without replying.
     */
    public void OpenLifeWindow(int id,List args){
        if( bOpenWebView==false ){
            bOpenWebView=true;
        }else{
            return;
        }
        Intent intent=new Intent(this, InsideWebView.class);
        intent.putExtra("url",(String) args.get(0));
        startActivityForResult(intent,998);
    }

    /**
     * A reply is sent only on failure, with code 1; a successful launch sends none.
     */
    public void OpenSystemBrowser(int id,List args){
        String url= (String) args.get(0);
        Intent intent= new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url=Uri.parse(url);
        intent.setData(content_url);
        try {
            startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            toSendJsCallback(id,"",1,getResString("not_open_http_chk"));
        }
    }

    /**
     * Reply codes: 1 clipboard not supported, 2 no clip, 3 clip is null, 4 no items or no MIME
     * type, 5 first type is not plain text, and 0 with {type:"text", value}. Only the first item
     * and the first MIME type are checked, so a clip whose first type is HTML gets code 5.
     */
    public void GetClipboard(int id){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
            toSendJsCallback(id,getResString("sys_no_cli"),1,getResString("sys_no_cli"));
            return;
        }
        ClipboardManager clipboardManager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if(!clipboardManager.hasPrimaryClip()){
            toSendJsCallback(id,getResString("no_data"),2,getResString("no_data"));
        }else{
            ClipData clipData=clipboardManager.getPrimaryClip();
            if(clipData==null){
                toSendJsCallback(id,getResString("no_data"),3,getResString("no_data"));
            }else{
                Map<Object,Object> data=null;
                if(clipData.getItemCount()>0 && clipData.getDescription().getMimeTypeCount()>0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if( clipData.getDescription().getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_PLAIN) ){
                        data= new HashMap<>();
                        data.put("type","text");
                        data.put("value",item.getText());
                    }
                    if(data==null) {
                        toSendJsCallback(id,getResString("no_data_type"),5,getResString("no_data_type"));
                    }else{
                        toSendJsCallback(id,data,0,"");
                    }
                }else{
                    toSendJsCallback(id,getResString("no_data"),4,getResString("no_data"));
                }
            }
        }
    }

    /**
     * Reply codes: 1 unsupported OS, 2 application missing, 3 clip not built, and 0 once the
     * plain-text clip is set.
     */
    public void SetClipboard(int id,List args){
        String value = (String) args.get(0);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
            toSendJsCallback(id,getResString("sys_no_cli"),1,getResString("sys_no_cli"));
            return;
        }
        if(getApplication()==null){
            toSendJsCallback(id,getResString("app_status_err"),2,getResString("app_status_err"));
        }else{
            ClipData clipData=ClipData.newPlainText("text",value);
            if(clipData!=null){
                ClipboardManager clipboardManager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
                toSendJsCallback(id,"",0,"");
            }else{
                toSendJsCallback(id,getResString("no_data_type"),3,getResString("no_data_type"));
            }
        }
    }

    /**
     * Three names map to package names. An unmapped name leaves the package empty, and a missing
     * or unlaunchable app ends in the catch, which shows a toast. No reply is sent either way.
     */
    public void OpenClient(int id,List args){
        String name= (String) args.get(0);
        String appName="";
        String packageName="";
        if(name.equals("wechat")){
            packageName="com.tencent.mm";
            appName="微信";
        }else if(name.equals("alipay")){
            packageName="com.eg.android.AlipayGphone";
            appName="支付宝";
        }else if(name.equals("qq")){
            packageName="com.tencent.mobileqq";
            appName="QQ";
        }
        try{
            Intent intent= getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(this,getResString("phone_no_install")+appName+"，"+getResString("install_use"),Toast.LENGTH_SHORT).show();
        }

    }

    public void saveImage(int id,List args){
        Map<String,String> obj= (Map) args.get(0);
        String imagePath = obj.get("imgpath");
        String imageData = obj.get("base64Data");
        Bitmap bitmap=null;
        if(imagePath==null && imageData==null){
            toSendJsCallback(id,"",1,getResString("incomplete_parameters"));
            return;
        }
        if(imagePath!=null){
            String localImagePath=gamePath  +imagePath;
            bitmap= SysTools.getImageFromFile(localImagePath);
        }else if(imageData!=null){
            byte[] data= Base64.decode(imageData,Base64.DEFAULT);
            bitmap= BitmapFactory.decodeByteArray(data,0,data.length);
        }
        if(bitmap==null){
            toSendJsCallback(id,"",2,getResString("no_img"));
            return;
        }
        if(!EasyPermissions.hasPermissions(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            checkPermission(getResString("missing_permission"), 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            toSendJsCallback(id,"",3,getResString("allow_permission_save"));
            return;
        }

        Uri insertUri=null;
        String filePath=null;
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
        if(path==null){
            if(SysTools.fixMediaDir()){         // 修复媒体目录后重试
                path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                if(path!=null){
                    insertUri=Uri.parse(path);
                }else{
                    filePath=_saveImage(bitmap);
                }
            } else{
                filePath=_saveImage(bitmap);
            }
        }else{
            insertUri=Uri.parse(path);
        }
        if(insertUri==null && filePath==null){
            toSendJsCallback(id,"",4,getResString("save_img_fail"));
            return;
        }
        // The scan needs a file path, so a content URI from MediaStore is first converted to one.
        // The completion listener does nothing, and the reply does not wait for the scan.
        MediaScannerConnection.scanFile(this, new String[]{filePath==null?SysTools.getFilePathByUri(insertUri):filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        toSendJsCallback(id,"",0,"");
    }

    /**
     * Writes the bitmap as a full-quality JPEG with a random UUID name under DCIM/Camera. It
     * returns the path, or null when external storage is not mounted or the write throws. The
     * second close in finally has no effect after a successful close.
     */
    private String _saveImage(Bitmap bmp){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            myLog("无法读写");
            return null;
        }
        String fileName = UUID.randomUUID().toString()+".jpg";
        String filePath= Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+fileName;
        FileOutputStream fOut = null;
        try {
            File file = new File(filePath);
            fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG,100, fOut);
            fOut.flush();
            fOut.close();
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try { if(fOut!=null) fOut.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Sends the "Reg" event to AppsFlyer and, when present, to the Facebook wrapper.
     */
    public void usrReg(){                       // 各种打点的实现
        AppsFlyer.Track("Reg",null);
        if( faceBookAPI!=null ){
            faceBookAPI.Track("Reg",null);
        }

    }

    public void usrPay(List pars){
    }

    /**
     * args[0] must be a map; it goes to both trackers.
     */
    public void usrPayment(List args){
        AppsFlyer.usrPayment((Map)args.get(0));
        if(faceBookAPI!=null){
            faceBookAPI.usrPayment((Map)args.get(0));
        }
    }

    public void deliverSuccess(int id,List args){
    }

    /**
     * args[0] is the event name and args[1] is its map of values, and both trackers receive the
     * same pair.
     */
    public void usrEventTrack(List args){
        AppsFlyer.Track((String)args.get(0),(Map)args.get(1));
        if( faceBookAPI!=null ){
            faceBookAPI.Track((String)args.get(0),(Map)args.get(1));
        }
    }

    /**
     * The message is the first element, and a null element becomes "hello". An empty list throws
     * on the lookup; the exception is caught and the method returns without sharing. The chooser
     * is titled with the app name.
     */
    public void systemShare(List pars){
	    String msg="";
	    try{
            msg=(String) pars.get(0);
            if(msg == null) msg= "hello";
        }catch (Exception e){
            return;
        }
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,"Share");
        intent.putExtra(Intent.EXTRA_TEXT,msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent,getResString("app_name")));
    }

    /**
     * Posted to the main thread so worker threads can call it. The text is placed inside a
     * single-quoted setHintText call on the loading page.
     */
    public void setHintText(String text){
        Message msg=new Message();
        msg.what=LOADING_WEBVIEW_JS;
        Bundle data= new Bundle();
        data.putString("js","setHintText('"+text+"');");
        msg.setData(data);
        baseHandler.sendMessage(msg);
    }

    public void thirdPartyError(int callbackId,String channel,int code,String msg){
        Call3rdError(callbackId,channel,code,msg);
    }

    public void callJSFunction(String functionName,Object args){
        callFunction(functionName,args);
    }

    /**
     * Expects JSON with name, callbackId and args; args must be present, or converting it throws.
     * For example, {"name":"getDeviceType","callbackId":3,"args":[]} replies to id 3 with
     * "android". An unknown name replies with code -1. Some names, such as exit and usrReg, never
     * reply.
     */
    public void doJSRequest(String params){
        JSONObject request= JSONObject.parseObject(params);
        String name= request.getString("name");
        int id= request.getIntValue("callbackId");
        JSONArray jsonArgs= request.getJSONArray("args");
        List args= JSON.parseArray(jsonArgs.toJSONString());
        myLog(name+","+id+","+request.getJSONArray("args").toJSONString());
        if(name.equals("gameReady")){
            gameReady();

        }else if(name.equals("exit")){
            exitApp();

        }else if(name.equals("shutdownApp")){
            shutdownApp();

        }else if(name.equals("vibratingAlert")){
            vibratingAlert();

        }else if(name.equals("getVersion")){
            getVersion(id);

        }else if(name.equals("getDeviceType")){
            getDeviceType(id);

        }else if(name.equals("getSupportedLoginType")){
            getSupportedLoginType(id);

        }else if(name.equals("getSupportedPayType")){
            getSupportedPayType(id);

        }else if(name.equals("getSupportedShareType")){
            getSupportedShareType(id);

        }else if(name.equals("getParticleDownloadEnabled")){
            getParticleDownloadEnabled(id);

        }else if(name.equals("getDownloadGameConfig")){
            getDownloadGameConfig(id);

        }else if(name.equals("getSDK")){
            getSDK(id);
        }else if(name.equals("getAgentId")){
            getAgentId(id);

        }else if(name.equals("getSuperAgentId")){
            getSuperAgentId(id);

        }else if(name.equals("getDomain")){
            getDomain(id);

        }else if(name.equals("getMark")){
            getMark(id);

        }else if(name.equals("getAppConfig")){
            getAppConfig(id);

        }else if(name.equals("getAppVer")){
            getAppVer(id);

        }else if(name.equals("getDeviceInfo")){
            getDeviceInfo(id);

        }else if(name.equals("getBundleAndAppname")){
            getBundleAndAppname(id);

        }else if(name.equals("getSafeInset")){
            getSafeInset(id);

        }else if(name.equals("GetClipboard")){
            GetClipboard(id);

        }else if(name.equals("downloadGame")){
            downloadGame(id,args);

        }else if(name.equals("UnifiedLogin")){
            UnifiedLogin(id,args);

        }else if(name.equals("UnifiedPay")){
            UnifiedPay(id,args);

        }else if(name.equals("UnifiedShare")){
            UnifiedShare(id,args);

        }else if(name.equals("UnifiedLogout")){
            UnifiedLogout(id,args);

        }else if(name.equals("UnifiedExit")){
            UnifiedExit(id,args);

        }else if(name.equals("UnifiedSendUserInfo")){
            UnifiedSendUserInfo(id,args);

        }else if(name.equals("UnifiedSwitch")){
            UnifiedSwitch(id,args);

        }else if(name.equals("UnifiedAction")){
            UnifiedAction(id,args);

        }else if(name.equals("UnifiedCheckRealName")){
            UnifiedCheckRealName(id,args);

        }else if(name.equals("OpenWindow")){
            OpenWindow(id,args);

        }else if(name.equals("OpenLifeWindow")){
            OpenLifeWindow(id,args);

        }else if(name.equals("OpenSystemBrowser")){
            OpenSystemBrowser(id,args);

        }else if(name.equals("SetClipboard")){
            SetClipboard(id,args);

        }else if(name.equals("OpenClient")){
            OpenClient(id,args);

        }else if(name.equals("saveImage")){
            saveImage(id,args);

        }else if(name.equals("usrReg")){
            usrReg();

        }else if(name.equals("usrPay")){
            usrPay(args);

        }else if(name.equals("usrPayment")){
            usrPayment(args);

        }else if(name.equals("deliverSuccess")){
            deliverSuccess(id,args);

        }else if(name.equals("share")){
            systemShare(args);

        }else if(name.equals("usrEventTrack")){
            usrEventTrack(args);

        }else{
            toSendJsCallback(id,"",-1, getResString("function_not_found"));
        }

    }

    public void loadingWebViewJS(String js){
        setSysWebViewJs(js);
    }

    public void sectionNotFound(){
        setHintText("could not find "+sectionFilename);
    }

    /**
     * Runs on a worker thread, moving downloadPath+qname into gamePath; the lobby queue also moves
     * main/filelist. A failed move posts COPY_FILE_FAILED, which calls this method again. A game
     * queue marks its name as 1 in config, and both kinds of queue post UPDATE_FINISH carrying the
     * queue name.
     */
    public void copyDownloadFiles(String qname){
        new Thread(){
            @Override
            public void run() {
                Message msg=new Message();
                Bundle data=new Bundle();
                data.putString("name",qname);
                msg.setData(data);
                boolean bOK = ComFunc.moveDirectory(downloadPath  +qname, gamePath);
                if(qname=="main/lobby"){
                    ComFunc.moveDirectory(downloadPath  + "main/filelist", gamePath);
                }

                if(!bOK){
                    msg.what=COPY_FILE_FAILED;
                    baseHandler.sendMessage(msg);
                }else{
                    if(qname.indexOf("game/")==0){
                        config.setConfig(qname.substring(5),1);

                        msg.what=UPDATE_FINISH;
                    }else{
                        // For the lobby, every game file must pass the check. Otherwise the thread
                        // returns without posting anything, and the loading page stays on screen.
                        if(!checkThread.checkAllGameFiles()){
                            myLog("all game files not ok");
                            return;
                        }else{
                            myLog("all game files ok ");
                        }
                        msg.what=UPDATE_FINISH;
                    }
                    baseHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * A vibration is cancelled if the flag is set, then a new 500 ms one starts. The flag is never
     * cleared after the vibration ends, so every later call cancels before vibrating.
     */
    public void vibratingAlert(){
        if(bVibrating){
            bVibrating=false;
            vibrator.cancel();
        }

        bVibrating=true;
        vibrator.vibrate(500);
    }

    /**
     * Asks through EasyPermissions, showing remark as the rationale, when any permission is
     * missing. If all are already granted, it calls the permissionAlreadyGranted hook instead.
     */
    public void checkPermission(String remark, int req, String... pars) {
        if (!EasyPermissions.hasPermissions(this, pars)) {
            EasyPermissions.requestPermissions(this, remark, req, pars);
        }else{
            permissionAlreadyGranted(req);
        }
    }
    /**
     * Hands the result to EasyPermissions, which reports back through onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
