/*
 * Holds the string keys used to look up combo configuration switches and values, one constant per
 * setting. Because these are const val, each value is inlined into callers at compile time. A
 * changed string therefore reaches a caller only after that caller is rebuilt. Two constants
 * sharing one value would read the same entry.
 */
package com.torvinor.support.constants

object ComboConfigKeys {

    const val DISABLE_PASTE_BOARD = "disable_pasteboard" // 禁用剪切板功能
    const val LAUNCH_USER_AGREEMENT_TIMEOUT = "launch_user_agreement_timeout" // 刚上账号中心的ToS网络请求超时时间
    const val EMAIL_BIND_REMIND = "email_bind_remind" // 邮箱绑定提醒
    const val VALS = "vals"

    /**
     * The constant name ends in SWITCH, but the key string ends in _enable. Lookups use the
     * string, so only the value matters.
     */
    const val BOX_GOOGLE_GAME_SERVICE_SWITCH = "box_google_game_service_enable" // BOX开启Google game service
    const val PAY_PLATFORM_H5_LOADING_LIMIT = "pay_platform_h5_loading_limit" // 使用SDK弹出h5支付的,h5允许加载的最大时间
    const val HTTP_KEEP_ALIVE_TIME = "http_keep_alive_time" // http长链接的时间
    const val ENABLE_REGISTER_AUTOLOGIN = "enable_register_autologin"

    // 计费方式选择
    const val LIST_GOODS_WORK_MODE = "list_goods_work_mode"

    // 支持web创建订单功能开关
    const val ENABLE_WEB_CHECKOUT = "enable_web_checkout"

    // bind/register流程进行提示
    const val LOGIN_FLOW_NOTIFICATION = "login_flow_notification"

    /**
     * Still usable, but every reference gets a deprecation warning from the compiler.
     */
    @Deprecated("since 2.43")
    const val ENABLE_USER_CENTER_V2 = "enable_user_center_v2"

    const val DISABLE_DEVICE_LIMIT = "disable_device_limit"

    const val DISABLE_SILENT_NOTIFY_REPORT = "disable_silent_notify_report"

    /**
     * The key string spells watermark as one word, unlike the constant name.
     */
    const val WATER_MARK_ENABLE_WEB_NOTICE = "watermark_enable_web_notice"

    const val ENABLE_NOTICE_JOYPAD = "enable_notice_joypad"

    const val ENABLE_WEBVIEW_JOYPAD = "enable_webview_joypad"

    const val ENABLE_WEBVIEW_UNI_COMMAND_TAKE_OVER = "enable_webview_uni_command_take_over"

    const val EMAIL_BIND_REMIND_INTERVAL = "email_bind_remind_interval"

    // 屏蔽邮箱绑定跳过
    const val DISABLE_EMAIL_BIND_SKIP = "disable_email_bind_skip"

    const val RESUME_UNITY_FOCUS = "resume_unity_focus"

    // 获取谷歌商品信息重试次数
    const val GET_GOOGLE_PRODUCT_INFO_RETRY_COUNT = "google_product_info_retry_count"

    // kibana buffer上传db是否更新
    const val KIBANA_DB_IS_UPDATE = "kibana_db_is_update"

    const val ENABLE_GOOGLE_CANCEL_CALLBACK = "enable_google_cancel_callback"

    const val ENABLE_BILLING_PROGRAMS = "enable_billing_programs"

    // 需要绑定谷歌支付ID的游戏
    const val ENABLE_BIND_GOOGLE_PAY_AID_UID = "enable_bind_google_pay_aid_uid"

    const val COMBO_CLIENT_CONFIG = "combo_client_config"

    // webview事件的采样
    const val WEB_VIEW_TRACK_DIVISOR = "webview_track_divisor"

    const val CONSENT_BANNER_ENABLE = "consent_banner_enable"

    // 按照国家设置同意策略
    const val SET_CONSENT_BY_AGE_COUNTRY = "set_consent_by_age_country"

    const val SET_CONSENT_FALSE_COUNTRY = "set_consent_false_country"

    // 使用google credential登录
    const val ENABLE_GOOGLE_CREDENTIAL_LOGIN = "enable_google_credential_login"

    const val ENABLE_CONSENT_BY_COUNTRY = "enable_consent_by_country"

}
