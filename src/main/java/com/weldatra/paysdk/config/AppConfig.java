/*
 * Keeps one shared instance, reached through getInstance, whose logo URL stays null until a caller
 * sets it.
 */
package com.weldatra.paysdk.config;

/**
 * 全局配置，由宿主应用设置
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private String logoUrl;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
