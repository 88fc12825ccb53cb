/*
 * Holds the process-wide API settings as static state. ApiBaseService.Initialize fills the
 * Properties object and sets the host address and the flag. Each getter reads its key on every
 * call, so a value later set on s_Settings, as the tests do, takes effect on the next read.
 */
package almebex.usp.api;

import java.util.Properties;

/**
 * Api配置项；由 ApiBaseService.Initialize() 从 usp-api.properties 加载，键名为各 getter 去掉 get
 */
public class ApiSetting {
    /**
     * 配置项（usp-api.properties）
     */
    static final Properties s_Settings = new Properties();

    /**
     * 是否已初始化
     */
    static boolean s_IsInitialized = false;

    /**
     * 当前主机IP
     */
    static String s_CurrentHostIP;

    public static boolean getIsInitialized() { return s_IsInitialized; }
    public static String getCurrentHostIP() { return s_CurrentHostIP; }

    /**
     * 系统ID
     */
    public static String getSystemId() { return s_Settings.getProperty("SystemId"); }
    /**
     * 系统IP
     */
    public static String getSystemIP() { return s_Settings.getProperty("SystemIP"); }
    /**
     * 平台接口地址（如 http://127.0.0.1:8090）
     */
    public static String getUspApiUrl() { return s_Settings.getProperty("UspApiUrl"); }

    /**
     * 消息队列服务器
     */
    public static String getMsgHost() { return s_Settings.getProperty("MsgHost"); }
    public static String getMsgUserName() { return s_Settings.getProperty("MsgUserName"); }
    public static String getMsgPassword() { return s_Settings.getProperty("MsgPassword"); }
    /**
     * 消息队列名称
     */
    public static String getMsgMQ() { return s_Settings.getProperty("MsgMQ"); }
    /**
     * 预警队列名称
     */
    public static String getEarlyWarnMQ() { return s_Settings.getProperty("EarlyWarnMQ"); }

    /**
     * 是否启用配置模块
     */
    public static boolean getConfigEnable() { return Boolean.parseBoolean(s_Settings.getProperty("ConfigEnable")); }
    /**
     * 是否从配置中心获取配置；false：使用本地保存的配置
     */
    public static boolean getConfigEnableRemote() { return Boolean.parseBoolean(s_Settings.getProperty("ConfigEnableRemote")); }
    /**
     * 当前系统配置版本号
     */
    public static String getConfigVersion() { return s_Settings.getProperty("ConfigVersion"); }
    /**
     * 公用系统配置（id:version|id:version）
     */
    public static String getConfigCommonSources() { return s_Settings.getProperty("ConfigCommonSources"); }
    /**
     * 客户端名称
     */
    public static String getConfigClientName() { return s_Settings.getProperty("ConfigClientName"); }
    /**
     * 全量更新间隔（分钟）
     */
    public static int getConfigGetAllInterval() { return Integer.parseInt(s_Settings.getProperty("ConfigGetAllInterval")); }
    /**
     * 增量更新间隔（秒）
     */
    public static int getConfigUpdateInterval() { return Integer.parseInt(s_Settings.getProperty("ConfigUpdateInterval")); }
    /**
     * 本地配置保存目录
     */
    public static String getConfigPath() { return s_Settings.getProperty("ConfigPath"); }
}
