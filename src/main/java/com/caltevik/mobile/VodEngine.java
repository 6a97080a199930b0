/*
 * Picks whether a video-on-demand stream plays through Exo by combining LiveEngine.exoAvailable(),
 * the caller's directCapable flag and a set of failed URLs kept in private SharedPreferences.
 * useExo reads that set through failedBefore and failedCount and hands the results to the pure
 * decide function. markFailed adds URLs to the set and clearFailures deletes it. Storage errors
 * are swallowed, so they read as no failures, while any error inside useExo yields false.
 */
package com.caltevik.mobile;

import android.content.Context;

/**
 * 点播引擎选择：决定是否使用原生 Exo 播放，并按流持久化记录 Exo 失败。
 */
final class VodEngine {

    private VodEngine() {}

    /** 返回 true 时使用原生 Exo；任何异常都视为不使用 Exo */
    static boolean useExo(Context ctx, String url, boolean directCapable) {
        try {
            return decide(LiveEngine.exoAvailable(), directCapable,
                    failedBefore(ctx, url), failedCount(ctx));
        } catch (Throwable t) {
            return false;
        }
    }

    private static final String PREFS = "vod_engine";
    private static final String BAD = "bad";

    private static android.content.SharedPreferences prefs(Context ctx) {
        // Going through the application context means every caller, whatever Context it passes,
        // reads and writes the same "vod_engine" store.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 该流此前是否被记为失败 */
    static boolean failedBefore(Context ctx, String url) {
        try {
            return prefs(ctx).getStringSet(BAD, new java.util.HashSet<String>())
                    .contains(url);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 本机记录的失败流条数 */
    static int failedCount(Context ctx) {
        try {
            return prefs(ctx).getStringSet(BAD, new java.util.HashSet<String>()).size();
        } catch (Throwable t) {
            return 0;
        }
    }

    static void markFailed(Context ctx, String url) {
        try {
            // Edits a fresh copy, because the set returned by getStringSet must not be modified in
            // place.
            java.util.Set<String> s = new java.util.HashSet<String>(
                    prefs(ctx).getStringSet(BAD, new java.util.HashSet<String>()));
            // With 400 entries already stored, the whole set is wiped before adding, so the count
            // drops to 1.
            if (s.size() >= 400) s.clear(); // 超限直接清空，不做排序淘汰
            s.add(url);
            prefs(ctx).edit().putStringSet(BAD, s).apply();
        } catch (Throwable ignore) {}
    }

    /** 清空失败记录 */
    static void clearFailures(Context ctx) {
        try {
            // Removing the key makes failedCount return 0 and failedBefore return false for every
            // URL.
            prefs(ctx).edit().remove(BAD).apply();
        } catch (Throwable ignore) {}
    }

    /** 纯决策入口（可单测）：Exo 可用、directCapable 为假、该流未失败过、本机失败记录少于 6 条 */
    static boolean decide(boolean exoAvailable, boolean directCapable,
                          boolean failedBefore, int failures) {
        // Once 6 or more URLs are recorded, this returns false even for streams that never failed.
        return exoAvailable && !directCapable && !failedBefore && failures < 6;
    }

    /** 确定性格式类错误码：3xxx 解析、4xxx 解码、5001/5002 音频输出 */
    static boolean isFormatError(int exoErrorCode) {
        switch (exoErrorCode) {
            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 4001:
            case 4002:
            case 4003:
            case 4004:
            case 4005:
            case 5001:
            case 5002:
                return true;
            default:
                return false;
        }
    }
}
