/*
 * Verifies the message API by reading the pipe-separated records it publishes to the queue, and
 * the attachment path by reading what the stub writes to its outbox folder. In a record, fields 0
 * to 8 hold type, kind (1 for SMS, 2 for email), system ID, receivers, title, content, system IP,
 * host IP and send time; one more field follows and is not checked.
 */
package almebex.usp.api;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MsgTest {
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @BeforeClass
    public static void Initialize() throws Exception {
        ApiBaseService.Initialize();
    }

    /**
     * Takes the next record that starts with Msg| and splits it with limit -1, so trailing empty
     * fields are kept.
     */
    private static String[] ReceiveReport() throws Exception {
        String report = TestSupport.Receive(ApiSetting.getMsgMQ(), "Msg|");
        assertNotNull("no report on " + ApiSetting.getMsgMQ(), report);
        return report.split("\\|", -1);
    }

    @Test
    public void smsSendPutsOneReportPerCallOnTheQueue() throws Exception {
        // Purging first stops records left by earlier runs from being read as this test's.
        TestSupport.Purge(ApiSetting.getMsgMQ());
        Date sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2027-01-02 03:04:05");
        Msg.SmsSend("13800000000,13900000000", " 标题 ", "内容|含竖线");
        // This overload names another system and a scheduled time, which appears in field 8 as
        // yyyy-MM-dd HH:mm:ss.
        Msg.SmsSend("OtherSystem", "13700000000", "定时", "定时内容", sendTime);

        String[] now = ReceiveReport();
        // The expected record shows the title trimmed, the pipe in the content replaced by a
        // full-width bar, and field 8 empty for an immediate send.
        assertArrayEquals(new String[]{"Msg", "1", "TestSystem", "13800000000,13900000000", "标题", "内容｜含竖线"
                , "127.0.0.1", ApiSetting.getCurrentHostIP(), ""}, java.util.Arrays.copyOf(now, 9));
        // One field beyond the nine compared above is present but not checked.
        assertEquals(10, now.length);
        String[] later = ReceiveReport();
        assertEquals("OtherSystem", later[2]);
        assertEquals("13700000000", later[3]);
        assertEquals("2027-01-02 03:04:05", later[8]);
    }

    @Test
    public void emailSendPutsReportOnTheQueue() throws Exception {
        TestSupport.Purge(ApiSetting.getMsgMQ());
        Msg.EmailSend("a@b.c,d@e.f", "邮件标题", "邮件内容");
        String[] report = ReceiveReport();
        assertEquals("2", report[1]);
        assertEquals("TestSystem", report[2]);
        assertEquals("a@b.c,d@e.f", report[3]);
        assertEquals("邮件内容", report[5]);
        assertEquals("", report[8]);
    }

    @Test
    public void emptyReceiverOrContentThrows() {
        // A single space counts as empty, so blank receivers or content are rejected; the
        // attachment overload with an empty receiver fails with its own message.
        assertEquals("参数不完整!接收人为空!", assertThrows(Exception.class, () -> Msg.SmsSend(" ", "标题", "内容")).getMessage());
        assertEquals("参数不完整!内容为空!", assertThrows(Exception.class, () -> Msg.EmailSend("a@b.c", "标题", " ")).getMessage());
        assertTrue(assertThrows(Exception.class, () -> Msg.EmailSend("", null, "标题", "内容", "a.txt"
                , new ByteArrayInputStream(new byte[1]))).getMessage().startsWith("参数不完整!接收人不能为空!"));
    }

    @Test
    public void emailWithAttachmentsReachesTheEmailApi() throws Exception {
        File outbox = m_temp.newFolder("outbox");
        String url = TestSupport.StartStub(m_temp.newFolder("data"), outbox);
        // Setting UspApiUrl after initialization redirects the email API to the stub, because the
        // getter reads the key on every call.
        ApiSetting.s_Settings.setProperty("UspApiUrl", url);
        byte[] binary = new byte[256];
        // All 256 byte values are used, so any text re-encoding of the attachment would change the
        // saved bytes.
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;

        Msg.EmailSend("a@b.c", "c@d.e", "附件", "一个附件", "报告.txt"
                , new ByteArrayInputStream("报告内容".getBytes(StandardCharsets.UTF_8)));
        Msg.EmailSend("a@b.c", null, "两个附件", "", new String[]{"a.bin", "b.txt"}
                , new InputStream[]{new ByteArrayInputStream(binary), new ByteArrayInputStream("b\r\n".getBytes())});

        // The stub numbers each received email 1, 2 and so on under the outbox, with the form
        // fields in fields.properties and each attachment saved under its own name.
        Properties first = ReadFields(new File(outbox, "1"));
        assertEquals("a@b.c", first.getProperty("reveice"));
        assertEquals("c@d.e", first.getProperty("cc"));
        assertEquals("附件", first.getProperty("title"));
        assertEquals("一个附件", first.getProperty("content"));
        assertEquals("TestSystem", first.getProperty("systemId"));
        assertEquals("报告内容", new String(Files.readAllBytes(new File(outbox, "1/报告.txt").toPath()), StandardCharsets.UTF_8));
        // A null cc arrives as an empty form value.
        assertEquals("", ReadFields(new File(outbox, "2")).getProperty("cc"));
        assertArrayEquals(binary, Files.readAllBytes(new File(outbox, "2/a.bin").toPath()));
        assertArrayEquals("b\r\n".getBytes(), Files.readAllBytes(new File(outbox, "2/b.txt").toPath()));

        // An unknown path makes the stub reply 404, which shows up in the exception message.
        ApiSetting.s_Settings.setProperty("UspApiUrl", url + "/missing");
        assertTrue(assertThrows(Exception.class, () -> Msg.EmailSend("a@b.c", "", "t", "m", "a.txt"
                , new ByteArrayInputStream(new byte[1]))).getMessage().contains("404"));
    }

    private static Properties ReadFields(File mail) throws Exception {
        Properties fields = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(mail, "fields.properties")), StandardCharsets.UTF_8)) {
            fields.load(reader);
        }
        return fields;
    }
}
