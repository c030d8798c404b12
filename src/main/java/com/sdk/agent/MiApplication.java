/*
 * Initializes the Xiaomi game center SDK when the application process starts and records
 * completion in the static SdkInit flag, which Agent_impl.InitSuccess reads before reporting init
 * finished.
 */
package com.sdk.agent;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MiApplication extends Application {
    //参数初始化
    public static boolean SdkInit;

    @Override
    public void onCreate() {
        super.onCreate();
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppKey("YOUR_APP_KEY");
        appInfo.setAppId("YOUR_APP_ID");
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> addedNative, int operator) {
                // Nothing is notified when this flips; readers only see it on their next check.
                SdkInit = true;
            }

            @Override
            public void onMiSplashEnd() {
            }
        });
    }
}
