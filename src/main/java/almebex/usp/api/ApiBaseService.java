/*
 * Loads the API settings once per process from usp-api.properties on the classpath into the shared
 * ApiSetting state, and records the local host address.
 */
package almebex.usp.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Api初始化入口
 */
public class ApiBaseService {
    /**
     * 初始化：从类路径根目录的 usp-api.properties（UTF-8）加载配置项；需在程序主线程的启动位置调用
     */
    public static synchronized void Initialize() throws Exception {
        if (ApiSetting.getIsInitialized()) { return; }
        InputStream stream = ApiBaseService.class.getClassLoader().getResourceAsStream("usp-api.properties");
        if (stream == null) {
            throw new Exception("Api初始化失败!类路径中找不到配置文件 usp-api.properties");
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            ApiSetting.s_Settings.load(reader);
        }
        ApiSetting.s_CurrentHostIP = InetAddress.getLocalHost().getHostAddress();
        // The flag is set last, so a missing file or a failed host lookup leaves the next call
        // free to try again.
        ApiSetting.s_IsInitialized = true;
    }
}
