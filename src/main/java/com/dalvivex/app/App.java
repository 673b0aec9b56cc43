package com.dalvivex.app;

import android.app.Application;

/**
 * 全局 Application 入口，提供统一的 Application context。
 */
public class App extends Application {
    private static App sInstance;

    @Override public void onCreate() {
        super.onCreate();
        // ctx() returns null until this assignment runs in Application onCreate.
        sInstance = this;
        // 安装全局崩溃保护
        CrashGuard.install(this);
    }

    /** 任意地方都能拿到 Application context */
    public static App ctx() { return sInstance; }
}
