package io.dcloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 * 用于管理应用程序的轻量级数据存储
 * 所有方法都是静态的，需要在使用前先调用init方法
 */
public class SpUtils {
    // SharedPreferences文件名
    private static final String SP_NAME = "app_config";
    // SharedPreferences实例
    private static SharedPreferences sp;

    /**
     * 初始化SharedPreferences实例
     * @param context 上下文环境
     */
    public static void init(Context context) {
        // Only the first context is kept, and later calls do nothing. Every accessor throws
        // NullPointerException if init has not run.
        if (sp == null) {
            sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * 存储token
     * @param token 用户token
     */
    public static void setToken(String token) {
        // apply() writes to disk asynchronously. Reads in the same process see the new value
        // immediately.
        sp.edit().putString("token", token).apply();
    }

    /**
     * 存储VIP到期时间
     * @param time VIP到期时间
     */
    public static void setVipTime(String time) {
        sp.edit().putString("vipTime", time).apply();
    }

    /**
     * 存储书籍ID
     * @param id 书籍ID
     */
    public static void setBookId(long id) {
        sp.edit().putLong("bookId", id).apply();
    }

    /**
     * 存储语言设置
     * @param lang 语言代码
     */
    public static void setLang(String lang) {
        sp.edit().putString("lang", lang).apply();
    }

    /**
     * 获取存储的token
     * @return 用户token，不存在时返回空字符串
     */
    public static String getToken() {
        // An absent token returns "", which the widgets treat as logged out.
        return sp.getString("token", "");
    }

    /**
     * 获取VIP到期时间
     * @return VIP到期时间，不存在时返回空字符串
     */
    public static String getVipTime() {
        return sp.getString("vipTime", "");
    }

    /**
     * 获取存储的书籍ID
     * @return 书籍ID，不存在时返回0
     */
    public static long getBookId() {
        return sp.getLong("bookId", 0);
    }

    /**
     * 获取当前设置的语言
     * @return 语言代码，不存在时返回空字符串
     */
    public static String getLang() {
        return sp.getString("lang", "");
    }

    /**
     * 清除所有保存的数据
     */
    public static void clearAll() {
        sp.edit().clear().apply();
    }

}
