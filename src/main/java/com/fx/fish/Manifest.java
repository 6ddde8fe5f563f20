package com.fx.fish;

/**
 * 封装应用权限清单信息
 *
 */
public final class Manifest {

    /**
     * 包括推送权限
     */
    public static final class permission {

        /**
         * 极光推送权限
         */
        public static final String JPUSH_MESSAGE = "hlw.zhiyuyun.com.permission.JPUSH_MESSAGE";

    }

}
