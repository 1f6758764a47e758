/*
 * Holds one package-visible, unsynchronized AppConfig field and a logging tag.
 */
package com.apptimize;

/**
 * Holds the app configuration loaded from storage.
 */
final class ConfigManager {
    static final String logTag = ConfigManager.class.getSimpleName();

    AppConfig config;
}
