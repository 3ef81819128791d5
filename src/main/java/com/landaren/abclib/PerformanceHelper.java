/*
 * Supplies device and process metrics (memory, CPU count, battery, network transport and storage)
 * through static getters. System services are fetched lazily from SDKManager.CurrentActivity and
 * cached in static fields, so that activity must be set before the first such call. Memory figures
 * come from two shared MemoryInfo objects refreshed by UpdateMemoryInfo, and the battery intent is
 * cached the same way. Each is re-read at most once per throttle window, so frequent polling
 * returns the last snapshot. Storage getters query StatFs afresh on each call.
 */
package com.landaren.abclib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.landaren.abcsdk.SDKManager;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 为游戏提供底层帮助
 */
public class PerformanceHelper{
    static ActivityManager activityManager = null;
    /**
     * Only assigned while null, so the manager comes from whichever activity was current on first
     * use and is never replaced later.
     */
    private static ActivityManager GetActivityManager()
    {
        if(activityManager == null)
        {
            activityManager = (ActivityManager) SDKManager.CurrentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }
    static BatteryManager batteryManager = null;
    private static BatteryManager GetBatteryManager()
    {
        if(batteryManager == null)
        {
            batteryManager = (BatteryManager) SDKManager.CurrentActivity.getSystemService(Context.BATTERY_SERVICE);
        }
        return batteryManager;
    }
    static ConnectivityManager connectivityManager = null;
    private static ConnectivityManager GetConnectivityManager()
    {
        if(connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) SDKManager.CurrentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
    private static WifiManager wifiManager;
    /**
     * Filled in place by UpdateMemoryInfo; every memory getter reads these same shared instances.
     */
    private static final Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
    private static final ActivityManager.MemoryInfo activityMemoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Null until the first refresh, so the first call always reads fresh data.
     */
    private static Date lastMemoryInfoUpdateTime = null;
    public static void UpdateMemoryInfo() {
        // 每3秒最多更新一次
        Date now = Calendar.getInstance().getTime();
        if (lastMemoryInfoUpdateTime != null) {

            // Math.abs makes a clock moved backwards count as elapsed time too.
            long updateInterval = Math.abs(now.getTime() - lastMemoryInfoUpdateTime.getTime());
            long updateInterval_seconds = TimeUnit.SECONDS.convert(updateInterval, TimeUnit.MILLISECONDS);
            // convert truncates, so 3999 ms gives 3 and is skipped while 4000 ms gives 4 and
            // refreshes; the effective window is just under four seconds.
            if (updateInterval_seconds <= 3) {
                return;
            }
        }
        Debug.getMemoryInfo(debugMemoryInfo);
        // Debug info is refreshed even when no activity manager is available; activityMemoryInfo
        // then keeps its previous values, zero before any fill.
        if(GetActivityManager()!=null)
            GetActivityManager().getMemoryInfo(activityMemoryInfo);
        lastMemoryInfoUpdateTime = now;
    }
    /// <summary>
    /// 进程PSS内存bytes，PSS是[USS]+[平分分配给本进程多个库共享内存]
    /// </summary>
    public static long GetPSSBytes()
    {
        UpdateMemoryInfo();
        // getTotalPss reports kilobytes, so 150000 kB becomes 153,600,000 bytes; the L suffix
        // keeps the multiplication in long.
        return debugMemoryInfo.getTotalPss() * 1024L;
    }
    /// <summary>
    /// 进程USS内存bytes，USS是进程独占的内存
    /// </summary>
    public static long GetUSSBytes()
    {
        UpdateMemoryInfo();
        return debugMemoryInfo.getTotalPrivateDirty() * 1024L;
    }
    /// <summary>
    /// 进程RSS内存bytes
    /// </summary>
    public static  long GetRSSBytes()
    {
        UpdateMemoryInfo();
        // Adds private dirty, shared dirty and shared clean kilobytes before converting, e.g.
        // (1000+200+300) kB gives 1,536,000 bytes.
        return (debugMemoryInfo.getTotalPrivateDirty()+ debugMemoryInfo.getTotalSharedDirty() + debugMemoryInfo.getTotalSharedClean()) * 1024L;
    }

    public static  long GetAdvertisedMemoryBytes()
    {
        // 申请内存大小，未实现
        return 0;
    }
    /// <summary>
    /// 系统总共内存
    /// </summary>
    public static  long GetTotalMemoryBytes()
    {
        UpdateMemoryInfo();
        // totalMem is already in bytes, so no scaling is applied, unlike the Debug-based getters.
        return activityMemoryInfo.totalMem;
    }
    /// <summary>
    /// 系统可用
    /// </summary>
    public static long GetAvailMemoryBytes() {
        UpdateMemoryInfo();
        return activityMemoryInfo.availMem;
    }
    /// <summary>
    /// 内存不足警戒线，可用内存小于此值，则系统认为要死了
    /// </summary>
    public static long GetThresholdBytes() {
        UpdateMemoryInfo();
        return activityMemoryInfo.threshold;
    }

    //cpu
    public static int GetCpuCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    // 电池与网络
    private static Intent staticBatteryStatus = null;
    private static Date lastBatteryUpdateTime = null;
    public static Intent GetBatteryStatus() {
        // 每3秒最多更新一次
        Date now = Calendar.getInstance().getTime();
        // Reuse needs both a timestamp and a cached intent, so a null sticky intent forces a new
        // query on the next call.
        if (lastBatteryUpdateTime != null && staticBatteryStatus != null) {

            long updateInterval = Math.abs(now.getTime() - lastBatteryUpdateTime.getTime());
            long updateInterval_seconds = TimeUnit.SECONDS.convert(updateInterval, TimeUnit.MILLISECONDS);
            if (updateInterval_seconds <= 3) {
                return staticBatteryStatus;
            }
        }
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the current sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        staticBatteryStatus = SDKManager.CurrentActivity.registerReceiver(null, ifilter);
        lastBatteryUpdateTime = now;
        return staticBatteryStatus;
    }

    public static int GetBatteryTemperature()
    {
        Intent batteryStatus = GetBatteryStatus();
        if (batteryStatus != null) {
            // 原始值单位为0.1摄氏度
            return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1) / 10;
        } else {
            return -1;
        }
    }

    public static int GetBatteryVoltage()
    {
        Intent batteryStatus = GetBatteryStatus();
        if (batteryStatus !=null) {
            // 原始值单位为毫伏
            return batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1) / 1000;
        } else {
            return -1;
        }
    }
    public static int GetBatteryCapacity()
    {
        // Remaining charge as a percentage, read directly from BatteryManager without the intent
        // cache.
        return GetBatteryManager().getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
    public static int GetBatteryPowerNow()
    {
        // Instantaneous battery current in microamperes as BatteryManager reports it; the sign
        // convention depends on the device.
        return GetBatteryManager().getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
    }
    public static int GetBatteryPowerAverage()
    {
        return GetBatteryManager().getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
    }
    public static int GetNetworkType()
    {
        ConnectivityManager cm = GetConnectivityManager();
        if(cm != null)
        {
            // Only the active network is checked, and Wi-Fi is tested before cellular and
            // Ethernet, so a network with several transports maps to the first match.
            Network n =  cm.getActiveNetwork();
            if(n != null) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if(c != null)
                {
                    if(c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    {
                        return NETTYPE_Wifi;
                    }
                    else if(c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    {
                        return NETTYPE_Mobile;
                    }
                    else if(c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    {
                        return NETTYPE_Ethernet;
                    }
                }
            }
        }
        return NETTYPE_Unknown;
    }

    /**
     * Codes returned by GetNetworkType; 0 covers no connectivity manager, no active network, no
     * capabilities, or any other transport.
     */
    private final static int NETTYPE_Unknown = 0;
    private final static int NETTYPE_Wifi = 1;
    private final static int NETTYPE_Mobile = 2;
    private final static int NETTYPE_Ethernet = 3;
    // 存储
    // 内部存储（程序内存）
    public static long getTotalInternalStorage() {

        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long totalBlockSize = statFs.getBlockCountLong();
        // Both factors are long, so 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes
        // without int overflow.
        return totalBlockSize*blockSize;
    }

    // 内部存储（程序内存） 可用
    public static long getAvailableInternalStorage() {

        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlockSize = statFs.getAvailableBlocksLong();
        // Counts blocks available to applications, not raw free blocks.
        return availableBlockSize*blockSize;
    }

    // 外部存储 总共
    public static long getTotalExternalStorage() {
        // Any state other than MEDIA_MOUNTED, including read-only mounts, returns -1.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSizeLong();
            long totalBlockSize = statFs.getBlockCountLong();
            return totalBlockSize*blockSize;

        } else {
            return -1;
        }
    }

    // 外部存储 可用
    public static long getAvailableExternalStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBlockSize = statFs.getAvailableBlocksLong();
            return availableBlockSize*blockSize;

        } else {
            return -1;
        }
    }
}
