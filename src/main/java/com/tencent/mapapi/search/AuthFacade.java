package com.tencent.mapapi.search;

import android.content.Context;

/**
 * <p>
 * 鉴权处理类，负责全局初始化和释放。
 * </p>
 * 
 */
public final class AuthFacade
{
    /**
     * Created when the class loads, so every static call shares one engine. The object from
     * getInstance carries no state of its own.
     */
    private static AuthEngine auth = AuthEngine.getInstance();
    private static AuthFacade instance = null;

    /**
     * 获取单例
     * @return
     */
    static synchronized public AuthFacade getInstance()
    {
        if (null == instance)
        {
            instance = new AuthFacade();
        }
        return instance;
    }

    /**
     * 全局初始化
     * @param context 应用程序上下文
     * @param callback 客户端回调接口
     */
    public static boolean init(Context context, AuthListener callback)
    {
        // The callback is handed to the shared engine and is used by every later call.
        return auth.init(context, callback);
    }

    /**
     * 释放
     */
    public static void release()
    {
        auth.release();
    }

    /**
     * 鉴权接口
     * @param appName 应用名
     * @param regCode 注册码XXXX-XXXX-XXXX-XXXX
     */
    public static boolean authenticate(String appName, String regCode)
    {
        return auth.authenticate(appName, regCode);
    }
}
