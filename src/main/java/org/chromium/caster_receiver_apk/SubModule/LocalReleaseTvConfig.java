/*
 * Provides ReleaseTvConfig as one lazily created, process-wide instance.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

import cn.seldanix.process_utils.ReleaseTvConfig;

/**
 * 本地配置类 单例模式
 */
public class LocalReleaseTvConfig extends ReleaseTvConfig {

    private static final String TAG = "LocalReleaseTvConfig";

    private static LocalReleaseTvConfig sCurrentConfig = null;

    protected LocalReleaseTvConfig(Context ctx) {
        super(ctx);
    }

    /**
     * 获取单例
     */
    public static LocalReleaseTvConfig getConfig(Context ctx) {
        if (sCurrentConfig == null) {
            sCurrentConfig = new LocalReleaseTvConfig(ctx);
        }

        return sCurrentConfig;
    }
}
