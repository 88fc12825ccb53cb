/*
 * Fetches configuration for one or more systems from the config center over HTTP, keeps it in
 * per-system in-memory maps, and mirrors it to a local copy under ConfigPath so it can be reloaded
 * without the remote service. A caller first initializes the caches for its system IDs. It then
 * either loads the local copies, or fetches remote configs into maps it supplies and passes those
 * maps to SaveRemoteConfig. Incremental fetches send the server time of the last saved response;
 * that time moves from the pending map to the saved map only inside SaveRemoteConfig.
 */
package almebex.usp.api;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置中心数据获取：远程获取、本地副本与内存缓存
 */
public class ConfigFetchManager {

    /**
     * Route is computed when this singleton is constructed at class initialization, so UspApiUrl
     * must already be loaded by then; later changes to the setting do not update it, though the
     * public field can be reassigned.
     */
    public static final ConfigFetchManager Instance = new ConfigFetchManager();

    /**
     * 配置中心接口路由
     */
    public String Route = ApiSetting.getUspApiUrl() + "/ConfigApi";

    /**
     * 客户端ID
     */
    public String ClientID;

    /**
     * 配置项缓存（SystemId：ItemName-Value）
     */
    private final Map<String, Map<String, String>> m_items = new ConcurrentHashMap<>();

    /**
     * 文件配置缓存（SystemId：FileName-Value）
     */
    private final Map<String, Map<String, String>> m_files = new ConcurrentHashMap<>();

    /**
     * 各系统已保存的最后一次远程应答的服务器时间（增量更新用）
     */
    private final Map<String, Long> m_lastTimes = new ConcurrentHashMap<>();

    /**
     * 各系统已获取、尚未保存的远程应答时间；保存后才计入 m_lastTimes，以免一轮更新中途失败时丢失变化
     */
    private final Map<String, Long> m_fetchTimes = new ConcurrentHashMap<>();

    /**
     * 配置中心应答
     */
    private static class RemoteConfig {
        /**
         * Gson fills these fields from JSON keys of the same names; Time is the server timestamp
         * sent back as lastTime on the next incremental request.
         */
        long Time;
        Map<String, String> Items;
        Map<String, String> Files;
    }

    /**
     * 取客户端ID；保存在 {ConfigPath}/ClientId，不存在时生成
     */
    public String GetClientId() throws Exception {
        // The stored ID is trimmed, so a file ending in a newline still gives the bare ID; when
        // the file is absent, a new random UUID is written.
        Path path = new File(ApiSetting.getConfigPath(), "ClientId").toPath();
        if (Files.exists(path)) {
            ClientID = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
        } else {
            ClientID = UUID.randomUUID().toString();
            Files.write(path, ClientID.getBytes(StandardCharsets.UTF_8));
        }
        return ClientID;
    }

    /**
     * 初始化各系统的缓存
     */
    public void InitCacheDataList(List<String> systemIdList) {
        // Replaces any existing maps with empty ones, so calling it again discards cached values;
        // the load and save methods expect a map here for every system ID they are given.
        for (String systemId : systemIdList) {
            m_items.put(systemId, new ConcurrentHashMap<String, String>());
            m_files.put(systemId, new ConcurrentHashMap<String, String>());
        }
    }

    /**
     * 从本地副本加载配置项
     */
    public void LoadLocalItem(List<String> systemIdList) throws Exception {
        for (String systemId : systemIdList) {
            Properties items = new Properties();
            // Reads {ConfigPath}/{SystemId}/items.properties as UTF-8; a missing file makes the
            // read throw, which stops the whole loop.
            try (Reader reader = new InputStreamReader(Files.newInputStream(
                    new File(GetConfigDirectory(systemId), "items.properties").toPath()), StandardCharsets.UTF_8)) {
                items.load(reader);
            }
            for (String name : items.stringPropertyNames()) {
                m_items.get(systemId).put(name, items.getProperty(name));
            }
        }
    }

    /**
     * 从本地副本加载文件配置
     */
    public void LoadLocalFile(List<String> systemIdList) throws Exception {
        for (String systemId : systemIdList) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(new File(GetConfigDirectory(systemId), "files").toPath())) {
                for (Path file : files) {
                    // Each file in the files folder is cached under its bare file name, with its
                    // whole content decoded as UTF-8.
                    m_files.get(systemId).put(file.getFileName().toString()
                            , new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * 从配置中心获取当前系统配置
     * @param isAll 是否全量更新
     */
    public void GetRemoteConfigs(Map<String, String> fileConfigs, Map<String, String> itemConfigs, boolean isAll) throws Exception {
        GetRemoteExternalConfig(ApiSetting.getSystemId(), ApiSetting.getConfigVersion(), "", fileConfigs, itemConfigs, isAll);
    }

    /**
     * 从配置中心获取指定系统配置；全量时取全部，否则只取上次应答之后变化的配置
     * @param route 非空时优先于 Route
     */
    public void GetRemoteExternalConfig(String systemId, String systemVersion, String route
            , Map<String, String> fileConfigs, Map<String, String> itemConfigs, boolean isAll) throws Exception {
        // A full fetch, or a system with no saved time, sends lastTime=0; otherwise the saved
        // server time, say 1700, is sent as lastTime=1700.
        Long lastTime = isAll ? null : m_lastTimes.get(systemId);
        // Each query value is URL-encoded as UTF-8, and a null value becomes an empty string; an
        // empty route falls back to Route.
        String url = (route != null && !route.isEmpty() ? route : Route) + "/GetConfig?systemId=" + Encode(systemId)
                + "&version=" + Encode(systemVersion) + "&clientId=" + Encode(ClientID)
                + "&lastTime=" + (lastTime == null ? 0 : lastTime);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than exactly 200, other 2xx codes included, is treated as a
            // failure, and the URL is put in the message.
            if (conn.getResponseCode() != 200) {
                throw new Exception("配置中心返回状态码:" + conn.getResponseCode() + ";" + url);
            }
            RemoteConfig config;
            try (InputStream stream = conn.getInputStream()) {
                config = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), RemoteConfig.class);
            }
            // Results are merged into the caller's maps, so several systems can be fetched into
            // separate maps before a single save.
            itemConfigs.putAll(config.Items);
            fileConfigs.putAll(config.Files);
            // The time stays pending and becomes the incremental baseline only when
            // SaveRemoteConfig runs, so changes from a fetch whose save never happens are
            // requested again.
            m_fetchTimes.put(systemId, config.Time);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 合并远程配置至缓存，并经临时目录保存各系统的本地副本
     */
    public void SaveRemoteConfig(Map<String, Map<String, String>> allNewFileConfigs
            , Map<String, Map<String, String>> allNewItemConfigs) throws Exception {
        for (String systemId : allNewItemConfigs.keySet()) {
            Map<String, String> newFiles = allNewFileConfigs.get(systemId);
            Map<String, String> newItems = allNewItemConfigs.get(systemId);
            File configDirectory = new File(GetConfigDirectory(systemId));
            // The pending time is promoted even when nothing changed, so the next incremental
            // request moves its baseline forward.
            Long fetchTime = m_fetchTimes.remove(systemId);
            if (fetchTime != null) {
                m_lastTimes.put(systemId, fetchTime);
            }
            // Writing is skipped when nothing changed and a local copy already exists; the first
            // save writes the copy even when it is empty, so local mode always finds
            // items.properties.
            if (newFiles.isEmpty() && newItems.isEmpty() && new File(configDirectory, "items.properties").exists()) {
                continue;
            }
            m_files.get(systemId).putAll(newFiles);
            m_items.get(systemId).putAll(newItems);

            File tempDirectory = new File(GetConfigTempDirectory(systemId));
            new File(tempDirectory, "files").mkdirs();
            new File(configDirectory, "files").mkdirs();
            Properties items = new Properties();
            // The whole merged cache is stored, not only the new items, so the copy on disk
            // matches memory.
            items.putAll(m_items.get(systemId));
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(
                    new File(tempDirectory, "items.properties").toPath()), StandardCharsets.UTF_8)) {
                items.store(writer, systemId);
            }
            // Writing into the temp folder and moving with ATOMIC_MOVE and REPLACE_EXISTING means
            // a reader sees either the old file or the new one, never a partial file.
            MoveToConfigDirectory(tempDirectory, configDirectory, "items.properties");
            // Only returned files are written; files already on disk that this fetch did not
            // return are left as they are.
            for (Map.Entry<String, String> file : newFiles.entrySet()) {
                String name = "files" + File.separator + file.getKey();
                Files.write(new File(tempDirectory, name).toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
                MoveToConfigDirectory(tempDirectory, configDirectory, name);
            }
        }
    }

    public String GetFileByName(String systemId, String fileName) {
        // An unknown system ID reads from an empty map, so the lookup gives null instead of
        // throwing.
        return Cache(m_files, systemId).get(fileName);
    }

    public String GetValueByName(String systemId, String name) {
        return Cache(m_items, systemId).get(name);
    }

    public Map<String, String> GetAllValues(String systemId) {
        // Returns a copy, so callers can change it without touching the cache.
        return new HashMap<>(Cache(m_items, systemId));
    }

    public Map<String, String> GetAllFiles(String systemId) {
        return new HashMap<>(Cache(m_files, systemId));
    }

    /**
     * 系统配置副本目录：{ConfigPath}/{SystemId}
     */
    public String GetConfigDirectory(String systemId) {
        return new File(ApiSetting.getConfigPath(), systemId).getPath();
    }

    /**
     * 系统配置临时目录：{ConfigPath}/temp/{SystemId}
     */
    public String GetConfigTempDirectory(String systemId) {
        return new File(new File(ApiSetting.getConfigPath(), "temp"), systemId).getPath();
    }

    private static void MoveToConfigDirectory(File tempDirectory, File configDirectory, String name) throws Exception {
        Files.move(new File(tempDirectory, name).toPath(), new File(configDirectory, name).toPath()
                , StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Map<String, String> Cache(Map<String, Map<String, String>> cache, String systemId) {
        return cache.getOrDefault(systemId, Collections.<String, String>emptyMap());
    }

    private static String Encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
