/*
 * Test helpers that run the stub service as a child JVM and reach RabbitMQ queues through the
 * client's default connection settings.
 */
package almebex.usp.api;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/**
 * 测试辅助：启动 stubs/UspStub.java，读写 RabbitMQ 队列
 */
class TestSupport {
    /**
     * 在空闲端口启动替身服务，返回其地址；JVM 退出时结束
     */
    static String StartStub(File dataDir, File outboxDir) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is closed again so the stub can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source with the current JVM's java launcher; the source path is
        // resolved against the working directory, and stderr is merged into stdout.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UspStub.java"
                , String.valueOf(port), dataDir.getPath(), outboxDir.getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Blocks until the stub prints its first line, which must announce that it is listening
        // before any request is made.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue("stub: " + line, line != null && line.startsWith("UspStub listening"));
        return "http://127.0.0.1:" + port;
    }

    static void Purge(String queue) throws Exception {
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            // Declaring first lets the purge work on a queue that does not exist yet; durable
            // matches how EarlyWarn declares the queue it sends to.
            channel.queueDeclare(queue, true, false, false, null);
            channel.queuePurge(queue);
        }
    }

    /**
     * 等待队列中第一条以 prefix 开头的消息（其余丢弃），10 秒内没有则返回 null
     */
    static String Receive(String queue, String prefix) throws Exception {
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                // Auto-acknowledged gets remove each message as it is read, so non-matching
                // messages are dropped for good.
                GetResponse response = channel.basicGet(queue, true);
                if (response == null) {
                    Thread.sleep(100);
                } else {
                    String message = new String(response.getBody(), StandardCharsets.UTF_8);
                    if (message.startsWith(prefix)) return message;
                }
            }
        }
        return null;
    }
}
