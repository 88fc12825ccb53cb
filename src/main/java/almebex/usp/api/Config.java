/*
 * Static client for a configuration center that loads settings for the current system and a set of
 * shared external systems, then serves lookups by system id. Init builds the system id list from
 * ApiSetting, makes a main and a temp directory per system, loads values once (remotely or from
 * local files) and sets IsStart. In remote mode it then starts a daemon ConfigLogicThread that
 * calls GetRemoteConfig again and again. Every getter requires IsStart and delegates to
 * ConfigFetchManager.Instance, which holds the cached data. After each background refresh,
 * registered listeners receive the new values, split into the current system's maps and the other
 * systems' maps.
 */
package almebex.usp.api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Config {

    /**
     * 配置文件变化参数
     */
    public static class ConfigChangeEvent {
        /**
         * File name to content for the current system only; FireConfigChange takes it from the
         * per-system results, or passes an empty map when the current system has no entry.
         */
        private final Map<String, String> m_fileConfigs;
        /**
         * Item name to value for the current system only, filled the same way as m_fileConfigs.
         */
        private final Map<String, String> m_itemConfigs;
        /**
         * 外部系统文件配置（SystemId-FileName-Value）
         */
        private final Map<String, Map<String, String>> m_externalFileConfigs;
        /**
         * 外部系统配置项（SystemId-ItemName-Value）
         */
        private final Map<String, Map<String, String>> m_externalItemConfigs;
        /**
         * Stores the four maps by reference, so each listener of one notification sees the same
         * map instances that FireConfigChange built.
         */
        public ConfigChangeEvent(Map<String, String> fileConfigs
                , Map<String, String> itemConfigs
                , Map<String, Map<String, String>> externalFileConfigs
                , Map<String, Map<String, String>> externalItemConfigs) {
            this.m_fileConfigs = fileConfigs;
            this.m_itemConfigs = itemConfigs;
            this.m_externalFileConfigs = externalFileConfigs;
            this.m_externalItemConfigs = externalItemConfigs;
        }
        public Map<String, String> getFileConfigs() {
            return this.m_fileConfigs;
        }
        public Map<String, String> getItemConfigs() {
            return this.m_itemConfigs;
        }
        public Map<String, Map<String, String>> getExternalFileConfigs(){
            return this.m_externalFileConfigs;
        }
        public Map<String, Map<String, String>> getExternalItemConfigs(){
            return this.m_externalItemConfigs;
        }
    }

    /**
     * 配置中心系统列表
     */
    private static Map<String, String> s_SystemIdList = new HashMap<>();

    /**
     * 配置更新回调
     */
    private static List<ConfigChangeListener> m_listeners = new CopyOnWriteArrayList<ConfigChangeListener>();

    /**
     * 多线程锁
     */
    private static Object lockObj = new Object();

    /**
     * 配置模块是否启动
     */
    protected static boolean IsStart = false;

    /**
     * 配置模块初始化
     */
    public static void Init() throws Exception {
        // An empty route keeps the route ConfigFetchManager already holds, because the overload
        // only overrides it when route is non-empty.
        Init("");
    }

    /**
     * 配置模块初始化
     */
    public static void Init(String route) throws Exception {
        // API initialization must come first; when config is disabled this returns without setting
        // IsStart, so every later getter fails in CheckState.
        if(!ApiSetting.getIsInitialized()) throw new Exception("Api尚未初始化!需要在程序【主线程】的【启动位置】增加初始化代码 ApiBaseService.Initialize(); ");
        if(ApiSetting.getConfigEnable() == false) return ;
        // The lock plus the IsStart check make repeated or concurrent calls run setup once; a call
        // that throws partway leaves IsStart false, so a later call runs setup again.
        synchronized (lockObj) {
            if(IsStart)
            { return  ; }
            System.out.println("配置模块开始初始化");
            // route 非空，优先用route
            if(!route.isEmpty())
            {
                ConfigFetchManager.Instance.Route = route;
            }

            //1.从本地获取当前系统和公用系统配置Id列表
            GetSystemIdList();
            //2.检测配置文件保存目录是否存在
            CheckConfigDirectory();
            //3.获取ClientID
            ConfigFetchManager.Instance.GetClientId();
            //4.取配置信息
            if(ApiSetting.getConfigEnableRemote() == true) {
                // The initial load is a full remote fetch with no listener notification; an
                // exception here propagates out of Init before IsStart is set.
                GetRemoteConfig(true, false);
                System.out.println("配置模块从远程服务器获取配置信息完成");
            } else {
                // GetLocalConfig only logs and alarms load errors, never rethrows them, so local
                // startup still completes, and no refresh thread is started in this mode.
                GetLocalConfig();
                System.out.println("配置模块获取本地配置项完成");
            }

            // Must be set before the thread starts, because ConfigLogicThread loops only while
            // IsStart is true.
            IsStart = true;

            //5.开启配置守护线程
            if(ApiSetting.getConfigEnableRemote() == true) {
                // The daemon flag keeps the refresh loop from holding the JVM open at shutdown.
                Thread configThread = new Thread(new ConfigLogicThread());
                configThread.setName("UspConfigThread");
                configThread.setDaemon(true);
                configThread.start();
                System.out.println("配置模块守护线程启动完成");
            }
            System.out.println("配置模块初始化完成");
        }
    }

    /**
     * 取当前系统和公用系统Id和版本号列表
     */
    private static void GetSystemIdList() {
        // Parses id:version entries separated by |, e.g. "sysA:1.0|sysB:2.0" gives sysA→1.0 and
        // sysB→2.0; empty segments and entries without exactly one colon, such as "sysC" or
        // "a:b:c", are skipped, and for a repeated id the first occurrence wins.
        String commonSourcesString = ApiSetting.getConfigCommonSources() ;
        if(commonSourcesString != null && !commonSourcesString.isEmpty()) {
            String[] sources = commonSourcesString.split("\\|");
            for(String element : sources) {
                if(element.isEmpty()) { continue; }
                String[] sourceInfo = element.split("\\:");
                if(sourceInfo.length == 2) {
                    if(!s_SystemIdList.containsKey(sourceInfo[0].trim())) {
                        s_SystemIdList.put(sourceInfo[0].trim(), sourceInfo[1].trim());
                    }
                }
            }
        }
        // The current system is always listed; if it already appears among the common sources,
        // that version is kept instead of getConfigVersion.
        if(!s_SystemIdList.containsKey(ApiSetting.getSystemId())) {
            s_SystemIdList.put(ApiSetting.getSystemId(), ApiSetting.getConfigVersion());
        }
        //初始化缓存值
        List<String> systemIdList = new ArrayList<>();
        systemIdList.addAll(s_SystemIdList.keySet());
        // Hands the cache a new list built from the ids rather than the map's key set itself.
        ConfigFetchManager.Instance.InitCacheDataList(systemIdList);
    }

    /**
     * 从本地文件，加载至缓存
     */
    private static void GetLocalConfig() {
        // Loads items before files for every listed system; any exception is printed and reported
        // as a severe alarm but not rethrown, and if the alarm itself fails it is only printed.
        try {
            List<String> systemIdList = new ArrayList<>();
            systemIdList.addAll(s_SystemIdList.keySet());
            ConfigFetchManager.Instance.LoadLocalItem(systemIdList);
            ConfigFetchManager.Instance.LoadLocalFile(systemIdList);
        } catch (Exception ex) {
            System.out.println("客户端从本地更新配置时出现错误,"
                    + String.format("客户端名称(Id):%s;错误信息:%s"
                    , ApiSetting.getConfigClientName() + ":" + ConfigFetchManager.Instance.ClientID
                    , ex.getMessage()));
            try {
                // 提交预警
                EarlyWarn.AlarmLog(EarlyWarnLevelEnum.严重错误, "配置中心从本地获取配置时出现错误"
                        , String.format("客户端名称(Id):%s;错误信息:%s"
                        , ApiSetting.getConfigClientName() + ":" + ConfigFetchManager.Instance.ClientID
                        ,ex.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从远程更新配置并保存
     * @param isAll 是否全量更新；true：全量更新；false：增量更新
     * @param isFireConfigChange 是否触发更新通知；true：更新通知；false：无此事件
     */
    protected static void GetRemoteConfig(boolean isAll, boolean isFireConfigChange) throws Exception {
        // fileConfigs and itemConfigs are scratch maps, cleared and refilled for each system; the
        // copies made below give every system its own map, otherwise every entry would point at
        // one map holding only the last system's data.
        Map<String, String> fileConfigs = new HashMap<String, String>();
        Map<String, String> itemConfigs = new HashMap<String, String>();
        Map<String, Map<String, String>> allNewItemConfigs = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, String>> allNewFileConfigs = new HashMap<String, Map<String, String>>();

        // The current system is fetched through GetRemoteConfigs; every other listed system goes
        // through GetRemoteExternalConfig with the version recorded in s_SystemIdList, and isAll
        // is passed through to both.
        for (String systemId : s_SystemIdList.keySet()) {
            fileConfigs.clear();
            itemConfigs.clear();
            // 取Remote数据
            if(systemId.equals(ApiSetting.getSystemId())) {
                ConfigFetchManager.Instance.GetRemoteConfigs(
                        fileConfigs, itemConfigs, isAll);
            } else {
                ConfigFetchManager.Instance.GetRemoteExternalConfig(
                        systemId, s_SystemIdList.get(systemId), "", fileConfigs, itemConfigs, isAll);
            }

            Map<String, String> itemConfigClone = new HashMap<String, String>();
            Map<String, String> fileConfigClone = new HashMap<String, String>();
            itemConfigClone.putAll(itemConfigs);
            fileConfigClone.putAll(fileConfigs);
            allNewItemConfigs.put(systemId, itemConfigClone);
            allNewFileConfigs.put(systemId, fileConfigClone);
        }
        // 保存远程配置
        ConfigFetchManager.Instance.SaveRemoteConfig(allNewFileConfigs, allNewItemConfigs);
        // 触发更新回调
        if(isFireConfigChange == true) {
            // Each outer map gets one entry per listed system, and the current system is always
            // listed, so this check passes whenever the loop above finishes, even when every inner
            // map is empty.
            if(allNewFileConfigs != null && allNewFileConfigs.size() > 0
                    || allNewItemConfigs!= null && allNewItemConfigs.size() > 0) {
                FireConfigChange(allNewFileConfigs, allNewItemConfigs);
            }
        }
    }

    /**
     * 添加配置更新事件
     */
    public static void AddChangeListener(ConfigChangeListener listener) {
        // Duplicate registrations are ignored. The list is copy-on-write, so adding or removing
        // during FireConfigChange takes effect from the next notification.
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    /**
     * 取消配置更新事件
     */
    public static void RemoveChangeListener(ConfigChangeListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * 触发配置更新回调
     * @param allNewFileConfigs 各系统文件配置（SystemId：FileName-Value）
     * @param allNewItemConfigs 各系统配置项（SystemId：ItemName-Value）
     */
    private static void FireConfigChange(Map<String, Map<String, String>> allNewFileConfigs
        , Map<String, Map<String, String>> allNewItemConfigs) throws Exception {
        // Starting from empty maps means the event never carries null when the current system is
        // missing from the results.
        Map<String, String> fileConfigs = new HashMap<String, String>();
        Map<String, String> itemConfigs = new HashMap<String, String>();
        // These loops look up the current system's maps and give the same result as a direct get
        // with ApiSetting.getSystemId().
        for(String systemId : allNewFileConfigs.keySet()) {
            if(systemId.equals(ApiSetting.getSystemId())) {
                fileConfigs = allNewFileConfigs.get(ApiSetting.getSystemId());
            }
        }
        for(String systemId : allNewItemConfigs.keySet()) {
            if(systemId.equals(ApiSetting.getSystemId())) {
                itemConfigs = allNewItemConfigs.get(ApiSetting.getSystemId());
            }
        }
        // Removing the current system from the passed-in maps leaves only other systems in the
        // event's external maps; this also changes the caller's maps.
        if(allNewFileConfigs.containsKey(ApiSetting.getSystemId())) {
            allNewFileConfigs.remove(ApiSetting.getSystemId());
        }
        if(allNewItemConfigs.containsKey(ApiSetting.getSystemId())) {
            allNewItemConfigs.remove(ApiSetting.getSystemId());
        }
        // A listener that throws is reported as a warning alarm and the remaining listeners are
        // still called; each listener gets a new event object over the same maps.
        for (ConfigChangeListener listener : m_listeners) {
            try {
                listener.onChange(new ConfigChangeEvent(fileConfigs, itemConfigs, allNewFileConfigs, allNewItemConfigs));
            } catch (Throwable ex) {
                EarlyWarn.AlarmLog(EarlyWarnLevelEnum.警告, "配置中心更新回调异常：" + ex.getMessage(), ExceptionToString(ex));
            }
        }
    }

    // ========================================================================
    // 根据获取的配置item项

    /**
     * 获取当前系统指定的配置项(文件)
     * @param fileName 配置项名称
     * @return 配置内容
     */
    public static String GetFileByName(String fileName) throws Exception {
        CheckState();
        return ConfigFetchManager.Instance.GetFileByName(ApiSetting.getSystemId(), fileName);
    }

    /**
     * 获取当前系统指定的配置项(泛型)
     */
    public static <T> T GetFileByName(String fileName, Class<T> targetType) throws Exception {
        CheckState();
        // The result follows GenericConvert, so a target type it does not handle yields null.
        return GenericConvert(ConfigFetchManager.Instance.GetFileByName(ApiSetting.getSystemId(), fileName), targetType);
    }

    /**
     * 获取指定外部系统的配置项(文件)
     * @param systemId 外部系统Id
     * @param systemVersion 外部系统版本号
     * @param fileName 配置项名称
     * @return 配置内容
     */
    public static String GetFileByName(String systemId, String systemVersion, String fileName) throws Exception {
        CheckState();
        // systemVersion plays no part here; the lookup uses only systemId and fileName.
        return ConfigFetchManager.Instance.GetFileByName(systemId, fileName);
    }

    /**
     * 获取指定外部系统的配置项(泛型)
     * @param systemId 外部系统Id
     * @param systemVersion 外部系统版本号
     */
    public static <T> T GetFileByName(String systemId
            , String systemVersion, String fileName, Class<T> targetType) throws Exception {
        CheckState();
        return GenericConvert(ConfigFetchManager.Instance.GetFileByName(systemId, fileName), targetType);
    }

    /**
     * 获取当前系统指定的配置属性(配置项)
     */
    public static String GetValueByName(String name) throws Exception {
        CheckState();
        return ConfigFetchManager.Instance.GetValueByName(ApiSetting.getSystemId(), name);
    }

    /**
     * 获取当前系统指定的配置属性(泛型)
     */
    public static <T> T GetValueByName(String name, Class<T> targetType) throws Exception {
        CheckState();
        return GenericConvert(ConfigFetchManager.Instance.GetValueByName(ApiSetting.getSystemId(), name), targetType);
    }

    /**
     * 获取指定外部系统的配置属性
     * @param systemId 外部系统Id
     * @param systemVersion 外部系统版本号
     * @param name 配置属性名称
     * @return 配置属性值
     */
    public static String GetValueByName(String systemId, String systemVersion, String name) throws Exception {
        CheckState();
        // As with the file overloads, systemVersion is not passed to the cache lookup.
        return ConfigFetchManager.Instance.GetValueByName(systemId, name);
    }

    /**
     * 获取指定外部系统的配置属性(泛型)
     * @param systemId 外部系统Id
     * @param systemVersion 外部系统版本号
     */
    public static <T> T GetValueByName(String systemId
            , String systemVersion, String name, Class<T> targetType) throws Exception {
        CheckState();
        return GenericConvert(ConfigFetchManager.Instance.GetValueByName(systemId, name), targetType);
    }

    /**
     * 获取当前系统全部配置属性
     * @return 配置属性列表(Name-Value)
     */
    public static Map<String, String> GetAllValues() throws Exception {
        CheckState();
        return ConfigFetchManager.Instance.GetAllValues(ApiSetting.getSystemId());
    }

    /**
     * 获取指定外部系统全部配置属性
     * @param systemId 外部系统Id
     * @param systemVersion 外部系统版本号
     * @return 配置属性列表(Name-Value)
     */
    public static Map<String, String> GetAllValues(String systemId, String systemVersion) throws Exception {
        CheckState();
        return ConfigFetchManager.Instance.GetAllValues(systemId);
    }

    /**
     * 获取当前系统全部配置项
     * @return 配置项列表(Name-Value)
     */
    public static Map<String, String> GetAllFiles() throws Exception {
        CheckState();
        return ConfigFetchManager.Instance.GetAllFiles(ApiSetting.getSystemId());
    }

    /**
     * 获取指定外部系统全部配置项
     * @param systemId 外部系统Id
     * @param systemVersion 外部系统版本号
     * @return 配置项列表(Name-Value)
     */
    public static Map<String, String> GetAllFiles(String systemId, String systemVersion) throws Exception {
        CheckState();
        return ConfigFetchManager.Instance.GetAllFiles(systemId);
    }

    // 辅助方法

    private static void CheckState() throws Exception {
        // IsStart is set only at the end of a successful Init, so lookups fail both before Init
        // and after an Init that threw.
        if(!IsStart) {
            throw new Exception("配置模块尚未初始化! ");
        }
    }

    /**
     * 泛型转换
     */
    private static <T> T GenericConvert(String value, Class<T> targetType) throws Exception {
        // Only Integer, Float, Double, Long and String are handled, e.g. "42" with Integer.class
        // gives 42; any other type, such as Boolean.class, returns null, and a non-numeric value
        // throws NumberFormatException to the caller.
        Object result = null;
        if(targetType == Integer.class) {
            result = Integer.parseInt(value);
        } else if(targetType == Float.class) {
            result = Float.parseFloat(value);
        } else if(targetType == Double.class) {
            result = Double.parseDouble(value);
        } else if(targetType == Long.class) {
            result = Long.parseLong(value);
        } else if(targetType == String.class) {
            result = value;
        }
        // Unchecked cast; result was built to match targetType or is null, so callers receive the
        // requested type.
        return (T) result;
    }
    /**
     * 检查并创建配置文件存放目录
     */
    private static void CheckConfigDirectory() throws Exception {
        // Each listed system needs both a config directory and a temp directory; a directory that
        // cannot be created aborts Init with an exception.
        for (String key : s_SystemIdList.keySet()) {
            String configDirectory = ConfigFetchManager.Instance.GetConfigDirectory(key);
            String tempConfigDirectory = ConfigFetchManager.Instance.GetConfigTempDirectory(key);

            File dir = new File(configDirectory);
            System.out.println("检查配置文件保存目录：" + dir.getPath());
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception("配置中心客户端初始化失败,无法创建目录:" + configDirectory);
                }
            }

            dir = new File(tempConfigDirectory);
            System.out.println("检查配置文件保存目录：" + dir.getPath());
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception("配置中心客户端初始化失败,无法创建目录:" + tempConfigDirectory);
                }
            }
        }
    }

    /**
     * 生成异常错误信息
     */
    protected static String ExceptionToString(Throwable e) {
        // Produces the message (the text "null" when there is none) followed by one stack frame
        // per line; causes are not included.
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());
        sb.append("\n");
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
