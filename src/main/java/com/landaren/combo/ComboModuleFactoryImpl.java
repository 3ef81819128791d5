/*
 * Supplies the combo framework with four lookup tables that map short module keys to fully
 * qualified class names, held as strings so no class is loaded here. Core modules and their
 * dispatchers share keys, and the extern tables do the same for the apm add-ons. Each call builds
 * a new raw HashMap, so a caller may change the result without affecting later calls.
 */
package com.landaren.combo;

import com.landaren.combo.base.IComboModuleFactory;

import java.util.HashMap;

public class ComboModuleFactoryImpl implements IComboModuleFactory {

    public ComboModuleFactoryImpl () {
    }

    /**
     * Twenty entries; every key except "oaid" has a matching entry in loadDispatchers, so keeping
     * the two tables aligned means adding a new key to both.
     */
    @Override
    public HashMap loadComboModules() {
        HashMap comboModuleValues = new HashMap<>();
        comboModuleValues.put("pay", "com.torvinor.module.pay.platform.PayPlatformModule");
        comboModuleValues.put("launch", "com.torvinor.framework.LaunchModule");
        comboModuleValues.put("user_agreement", "com.torvinor.module.ua.UAModule");
        comboModuleValues.put("web", "com.miHoYo.sdk.WebViewModule");
        comboModuleValues.put("ui", "com.landaren.combo.plugin.ui.ReplaceableUIModule");
        comboModuleValues.put("oaid", "com.landaren.oaidkit.OAIDModule");
        comboModuleValues.put("passport", "com.torvinor.module.passport.platform.PassportPlatformModule");
        comboModuleValues.put("report", "com.torvinor.framework.module.report.ReportModule");
        comboModuleValues.put("font-server", "com.torvinor.support.localhttp.FontServerModule");
        comboModuleValues.put("watermark", "com.torvinor.module.watermark.WatermarkModule");
        comboModuleValues.put("push", "com.torvinor.module.push.impl.JPushPush");
        comboModuleValues.put("info", "com.torvinor.framework.module.info.InfoModule");
        comboModuleValues.put("inner", "com.torvinor.framework.InnerModule");
        comboModuleValues.put("login", "com.landaren.combo.account.AccountModule");
        comboModuleValues.put("attribution", "com.landaren.combo.attribution.AttributionModule");
        comboModuleValues.put("download", "com.torvinor.module.download.DownloadModule");
        comboModuleValues.put("notice", "com.torvinor.module.notice.NoticeModule");
        comboModuleValues.put("installation", "com.landaren.combo.installation.InstallationModule");
        comboModuleValues.put("all", "com.torvinor.framework.DispatchModule");
        comboModuleValues.put("h5log", "com.torvinor.framework.module.log.LogModule");
        return comboModuleValues;
    }

    @Override
    public HashMap loadDispatchers() {
        // Each value is the nested Dispatcher class of the module under the same key, written with
        // '$', the binary-name form that Class.forName needs for a nested class; a '.' there would
        // not resolve.
        HashMap dispatcherValues = new HashMap<>();
        dispatcherValues.put("notice", "com.torvinor.module.notice.NoticeModule$Dispatcher");
        dispatcherValues.put("download", "com.torvinor.module.download.DownloadModule$Dispatcher");
        dispatcherValues.put("ui", "com.landaren.combo.plugin.ui.ReplaceableUIModule$Dispatcher");
        dispatcherValues.put("inner", "com.torvinor.framework.InnerModule$Dispatcher");
        dispatcherValues.put("report", "com.torvinor.framework.module.report.ReportModule$Dispatcher");
        dispatcherValues.put("login", "com.landaren.combo.account.AccountModule$Dispatcher");
        dispatcherValues.put("passport", "com.torvinor.module.passport.platform.PassportPlatformModule$Dispatcher");
        dispatcherValues.put("pay", "com.torvinor.module.pay.platform.PayPlatformModule$Dispatcher");
        dispatcherValues.put("h5log", "com.torvinor.framework.module.log.LogModule$Dispatcher");
        dispatcherValues.put("installation", "com.landaren.combo.installation.InstallationModule$Dispatcher");
        dispatcherValues.put("attribution", "com.landaren.combo.attribution.AttributionModule$Dispatcher");
        dispatcherValues.put("watermark", "com.torvinor.module.watermark.WatermarkModule$Dispatcher");
        dispatcherValues.put("web", "com.miHoYo.sdk.WebViewModule$Dispatcher");
        dispatcherValues.put("launch", "com.torvinor.framework.LaunchModule$Dispatcher");
        dispatcherValues.put("user_agreement", "com.torvinor.module.ua.UAModule$Dispatcher");
        dispatcherValues.put("font-server", "com.torvinor.support.localhttp.FontServerModule$Dispatcher");
        dispatcherValues.put("info", "com.torvinor.framework.module.info.InfoModule$Dispatcher");
        dispatcherValues.put("push", "com.torvinor.module.push.impl.JPushPush$Dispatcher");
        dispatcherValues.put("all", "com.torvinor.framework.DispatchModule$Dispatcher");
        return dispatcherValues;
    }

    /**
     * The apm dispatcher is a standalone class rather than a nested $Dispatcher, and "apm" is the
     * only extern key with a dispatcher; the three other apm-prefixed modules have none.
     */
    @Override
    public HashMap loadExternDispatchers() {
        HashMap externDispatchers = new HashMap();
        externDispatchers.put("apm", "com.landaren.combo.module.apm.ApmComboDispatcher");
        return externDispatchers;
    }

    /**
     * These keys are separate from loadComboModules; only "apm" links to the entry in
     * loadExternDispatchers.
     */
    @Override
    public HashMap loadExternModules() {
        HashMap moduleValues = new HashMap();
        moduleValues.put("apm-crash", "com.landaren.combo.apm.crash.APMCrashPluginModule");
        moduleValues.put("apm-gamelog", "com.landaren.combo.apm.gamelog.APMGameLogModule");
        moduleValues.put("apm", "com.landaren.combo.module.apm.AstrolabeModule");
        moduleValues.put("apm-block", "com.landaren.combo.apm.block.APMBlockModule");
        return moduleValues;
    }

}
