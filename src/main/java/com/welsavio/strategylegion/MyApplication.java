/*
 * Application subclass that turns off the game-center SDK's payment check when the class loads,
 * then on creation stores itself in a static field so other code can reach it.
 */
package com.welsavio.strategylegion;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

public class MyApplication extends Application {
    public static MyApplication this_application;

    static {
        System.out.printf("###Application static\n");
        MiCommplatform.setNeedCheckPayment(false);
    }

    @Override
    public void onCreate() {
        System.out.println("#### MyApplication onCreate\n");
        super.onCreate();
        this_application = this;
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
    }
}
