package app.zenvavan.protocol;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;

import kotlin.collections.CollectionsKt;

/**
 * Gathers constants for classifying system log lines by tag and content; the class holds no state
 * or methods of its own.
 */
public abstract class SystemLogFilter {
    public static final Set ABOUT_US_TAGS = SetsKt.setOf(new String[]{"ZenvavanEngine", "zenvavan_engine", "lowmemorykiller", "lmkd", "am_kill", "am_proc_died", "ActivityManager", "init", "auditd"});
    /**
     * Exact adbd message text that marks a service request from another adb client.
     */
    public static final String ANOTHER_CLIENT = "adbd service requested (by another adb client)";
    public static final Set ADB_TAGS = SetsKt.setOf(new String[]{"adbd", "AdbDebuggingManager", "AdbDebuggingManager-JNI", "AdbService"});
    public static final Regex BLOCKER_TAG = new Regex("(?i)auto_?blocker|AdvancedProtection|UsbDataAdvancedProtection|UsbDataProtection");
    public static final List OWN_COMMANDS = CollectionsKt.listOf("settings get global adb_enabled");
    /**
     * Anchored at both ends, so only a whole name equal to android or under a listed prefix
     * matches.
     */
    public static final Regex SYSTEM_PACKAGE = new Regex("^(android|com\\.android\\..*|com\\.google\\.android\\..*|com\\.samsung\\..*|com\\.sec\\..*|com\\.miui\\..*|com\\.xiaomi\\..*|com\\.coloros\\..*|com\\.oplus\\..*|com\\.oppo\\..*|com\\.vivo\\..*|com\\.transsion\\..*|com\\.huawei\\..*|com\\.hihonor\\..*|app\\.twinimy\\..*|app\\.twinimy\\.android)$");
    public static final Regex USB_WHY = new Regex("(?i)function|config|\\badb\\b|data|restrict|lock|block|setCurrentFunctions|current functions");
    /**
     * Group 1 captures the tag without trailing spaces and group 2 the number in parentheses after
     * a one-letter level; "a b W/adbd ( 42):" gives adbd and 42.
     */
    public static final Regex LINE = new Regex("^\\S+ \\S+ [VDIWEF]/([^(]*?)\\s*\\(\\s*(\\d+)\\):");

    /**
     * Group 1 names the global setting written and group 2 the calling package.
     */
    public static final Regex SETTING_PUT = new Regex("PUT\\w*\\(/global/(adb_enabled|adb_wifi_enabled|development_settings_enabled)\\).*callingPackage:\\s*([\\w.]+)");

    public static final Regex NOISE = new Regex("FUNCTIONFS_BIND|UsbFfs|opening control endpoint|jdwp connection|host-\\d+:|BlockingConnectionAdapter|Remote process closed the socket|auth_key=|fingerprint=|key message:|Invalid base64 key|loading keys from|Logging key");

    public static final Set USB_TAGS = SetsKt.setOf(new String[]{"UsbDeviceManager", "UsbPortManager", "UsbService", "UsbProfileGroupSettingsManager", "UsbRestrict", "UsbManager"});
}
