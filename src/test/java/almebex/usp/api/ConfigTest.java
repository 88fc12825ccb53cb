/*
 * Drives the configuration module against a stub config center running in a separate process; the
 * tests write to the stub's data folder to change what it serves. Each test restarts the module in
 * a chosen mode through the route argument. It then checks values, local copies, change
 * notification, and the alarm raised when polling fails.
 */
package almebex.usp.api;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ConfigTest {
    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    private static File s_data;
    private static File s_config;
    private static String s_route;

    @BeforeClass
    public static void StartStub() throws Exception {
        ApiBaseService.Initialize();
        s_data = s_temp.newFolder("data");
        s_config = s_temp.newFolder("config");
        // ConfigPath must be set before ConfigFetchManager builds any path from it; the setter
        // works because ApiSetting reads keys lazily.
        ApiSetting.s_Settings.setProperty("ConfigPath", s_config.getPath());
        s_route = TestSupport.StartStub(s_data, s_temp.newFolder("outbox")) + "/ConfigApi";
    }

    /**
     * Resets the served data before each test, because listenerGetsLaterChangesUntilRemoved
     * changes the Port value.
     */
    @Before
    public void WriteData() throws Exception {
        WriteItems("Name=测试\nPort=8080\n");
        // Paths follow system/version/items.properties and system/version/files/name; Common
        // version 1 is what GetValueByName("Common", "1", ...) asks for.
        Write("TestSystem/2/files/a.txt", "文件内容\n");
        Write("Common/1/items.properties", "Company=Almebex\n");
    }

    private static void Write(String path, String text) throws Exception {
        File file = new File(s_data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void WriteItems(String text) throws Exception {
        Write("TestSystem/2/items.properties", text);
    }

    /**
     * 模拟程序重启：按给定模式重新初始化配置模块（UspApiUrl 指向无服务端口，只有 route 可达）
     */
    private static void Restart(boolean enable, boolean remote) throws Exception {
        // Clearing IsStart lets Config.Init run again in the same JVM.
        Config.IsStart = false;
        ApiSetting.s_Settings.setProperty("ConfigEnable", String.valueOf(enable));
        ApiSetting.s_Settings.setProperty("ConfigEnableRemote", String.valueOf(remote));
        Config.Init(s_route);
    }

    private static void AssertValues() throws Exception {
        assertEquals("测试", Config.GetValueByName("Name"));
        assertEquals(Integer.valueOf(8080), Config.GetValueByName("Port", Integer.class));
        assertEquals("文件内容\n", Config.GetFileByName("a.txt"));
        assertEquals("Almebex", Config.GetValueByName("Common", "1", "Company"));
        Map<String, String> all = new HashMap<>();
        all.put("Name", "测试");
        all.put("Port", "8080");
        // Only TestSystem's items are expected here; the Common item is not part of GetAllValues.
        assertEquals(all, Config.GetAllValues());
        assertEquals(1, Config.GetAllFiles().size());
        // A missing key gives null rather than an exception.
        assertEquals(null, Config.GetValueByName("Missing"));
    }

    @Test
    public void remoteInitFetchesEachSystemAndSavesCopies() throws Exception {
        Restart(true, true);
        AssertValues();
        assertTrue(new String(Files.readAllBytes(new File(s_config, "TestSystem/items.properties").toPath()), StandardCharsets.UTF_8).contains("Port=8080"));
        assertEquals("文件内容\n", new String(Files.readAllBytes(new File(s_config, "TestSystem/files/a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(s_config, "Common/items.properties").isFile());
        assertFalse(new String(Files.readAllBytes(new File(s_config, "ClientId").toPath()), StandardCharsets.UTF_8).isEmpty());
    }

    @Test
    public void localModeLoadsSavedCopiesAndDisabledModuleStaysClosed() throws Exception {
        // The first restart fetches remotely and saves the local copies that the local-mode
        // restart then reads.
        Restart(true, true);
        Restart(true, false);
        AssertValues();

        // With the module disabled, reads throw the not-initialized message, including its
        // trailing space.
        Restart(false, true);
        assertEquals("配置模块尚未初始化! ", assertThrows(Exception.class, () -> Config.GetValueByName("Name")).getMessage());
    }

    @Test
    public void listenerGetsLaterChangesUntilRemoved() throws Exception {
        Restart(true, true);
        List<String> ports = new CopyOnWriteArrayList<>();
        ConfigChangeListener listener = e -> ports.add(String.valueOf(e.getItemConfigs().get("Port")));
        Config.AddChangeListener(listener);
        WriteItems("Name=测试\nPort=9090\n");
        // Polls up to 100 times at 100 ms, about 10 seconds, for the background update to notify
        // the listener.
        for (int i = 0; i < 100 && !ports.contains("9090"); i++) Thread.sleep(100);
        assertTrue(ports.contains("9090"));
        assertEquals("9090", Config.GetValueByName("Port"));

        Config.RemoveChangeListener(listener);
        WriteItems("Name=测试\nPort=9191\n");
        for (int i = 0; i < 100 && !"9191".equals(Config.GetValueByName("Port")); i++) Thread.sleep(100);
        assertEquals("9191", Config.GetValueByName("Port"));
        // After removal the cache still updates, but the listener receives nothing.
        assertFalse(ports.contains("9191"));

        // 回调中注册监听，不中断本次通知
        ConfigChangeListener adder = e -> Config.AddChangeListener(listener);
        Config.AddChangeListener(adder);
        // A forced full fetch notifies adder, which registers listener during the callback; the
        // call must still complete normally.
        Config.GetRemoteConfig(true, true);
        Config.RemoveChangeListener(adder);
        Config.RemoveChangeListener(listener);
    }

    @Test
    public void failedRemotePollSendsAlarm() throws Exception {
        Restart(true, true);
        TestSupport.Purge(ApiSetting.getEarlyWarnMQ());
        // Pointing the shared route at port 1, where nothing listens, makes the next background
        // poll fail.
        ConfigFetchManager.Instance.Route = "http://127.0.0.1:1/ConfigApi";
        String alarm = TestSupport.Receive(ApiSetting.getEarlyWarnMQ(), "EarlyWarn|2|TestSystem|配置中心从远程更新配置时出现错误|");
        assertNotNull(alarm);
        // Limit -1 keeps trailing empty fields, so the eight-field layout is checked exactly.
        String[] fields = alarm.split("\\|", -1);
        assertEquals(8, fields.length);
        assertTrue(fields[4].contains("ApiTest:" + ConfigFetchManager.Instance.ClientID));
        assertEquals(ApiSetting.getCurrentHostIP(), fields[6]);
    }
}
