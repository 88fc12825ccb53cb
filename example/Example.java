/*
 * Demonstrates the client API end to end. ApiBaseService.Initialize must run first because it
 * loads the settings every later call reads. The program then starts the configuration module,
 * registers a listener that prints only non-empty changes, reads values and a file, sends one SMS
 * and two emails, and sleeps so that later changes can still be reported.
 */
import almebex.usp.api.ApiBaseService;
import almebex.usp.api.Config;
import almebex.usp.api.Msg;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * usp-api 示例：初始化、配置中心、短信与邮件；参数为等待配置变化的秒数（默认 0）
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ApiBaseService.Initialize();

        Config.Init();
        Config.AddChangeListener(e -> {
            if (!e.getItemConfigs().isEmpty() || !e.getFileConfigs().isEmpty()) {
                System.out.println("配置变化：" + e.getItemConfigs() + " " + e.getFileConfigs());
            }
        });
        System.out.println("AppName = " + Config.GetValueByName("AppName"));
        System.out.println("MaxConnections = " + Config.GetValueByName("MaxConnections", Integer.class));
        System.out.println("app.json = " + Config.GetFileByName("app.json"));
        System.out.println("Common/CompanyName = " + Config.GetValueByName("Common", "1", "CompanyName"));
        System.out.println("全部配置项 = " + Config.GetAllValues());

        Msg.SmsSend("13800000000,13900000000", "通知", "短信内容");
        Msg.EmailSend("user@example.com", "邮件标题", "邮件内容");
        Msg.EmailSend("user@example.com", "", "带附件的邮件", "请查收附件", "report.txt"
                , new ByteArrayInputStream("附件内容".getBytes(StandardCharsets.UTF_8)));
        System.out.println("短信与邮件已发送");

        // The first argument is the wait in seconds. Without it the wait is 0 and the program ends
        // at once; a non-numeric value makes Long.parseLong throw.
        Thread.sleep(Long.parseLong(args.length > 0 ? args[0] : "0") * 1000);
    }
}
