/*
 * Checks the initialization order. Before ApiBaseService.Initialize, config and message calls
 * throw an exception whose message starts with the not-initialized text; afterwards the values
 * from the test usp-api.properties can be read.
 */
package almebex.usp.api;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ApiBaseServiceTest {
    @Test
    public void callsBeforeInitializeThrowAndInitializeLoadsSettings() throws Exception {
        // This must run before anything else in the same JVM initializes the API, because the
        // static flag is never reset here.
        assertTrue(assertThrows(Exception.class, () -> Config.Init()).getMessage().startsWith("Api尚未初始化"));
        assertTrue(assertThrows(Exception.class, () -> Msg.SmsSend("13800000000", "标题", "内容")).getMessage().startsWith("Api尚未初始化"));
        assertTrue(assertThrows(Exception.class, () -> Msg.EmailSend("a@b.c", "", "标题", "内容", "a.txt"
                , new ByteArrayInputStream(new byte[1]))).getMessage().startsWith("Api尚未初始化"));

        ApiBaseService.Initialize();
        assertTrue(ApiSetting.getIsInitialized());
        assertEquals("TestSystem", ApiSetting.getSystemId());
        assertEquals(1, ApiSetting.getConfigUpdateInterval());
        assertTrue(ApiSetting.getConfigEnableRemote());
    }
}
