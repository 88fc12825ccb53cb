/*
 * Two transport helpers. One publishes a UTF-8 text message to a named RabbitMQ queue over a fresh
 * connection per call. The other posts form fields and file streams as a multipart/form-data
 * request and turns any non-2xx reply into an exception.
 */
package almebex.usp.api;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * 公共方法（消息队列、HTTP上传）
 */
public class ApiCommon {
	/**
	 * 发送消息至 RabbitMQ 队列
	 * @param host 服务器地址
	 * @param userName 用户名
	 * @param password 密码
	 * @param queue 队列名称
	 * @param durable 是否持久化（队列与消息）
	 * @param message 消息内容（UTF-8）
	 * @throws Exception
	 */
	public static void SendMQ(String host, String userName, String password, String queue
			, boolean durable, String message) throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(host);
		factory.setUsername(userName);
		factory.setPassword(password);
		// The connection and channel are opened for each message and closed by try-with-resources,
		// so nothing is pooled between calls.
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			// Declaring the queue creates it if it is absent; the durable flag must match an
			// existing queue's declaration, or the broker rejects it.
			channel.queueDeclare(queue, durable, false, false, null);
			// The default exchange, with the queue name as routing key, delivers straight to that
			// queue; durable sends are also marked persistent.
			channel.basicPublish("", queue, durable ? MessageProperties.PERSISTENT_TEXT_PLAIN : MessageProperties.TEXT_PLAIN
					, message.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * 以 multipart/form-data 上传参数与文件
	 * @param url 地址
	 * @param params 表单参数（null 作为空值发送）
	 * @param fileNames 文件名称
	 * @param fileStreams 文件流
	 * @throws Exception 应答非 2xx 时
	 */
	public static void HttpUploadFile(String url, Map<String, String> params, String[] fileNames
			, InputStream[] fileStreams) throws Exception {
		// A random UUID without dashes makes it unlikely that the boundary appears inside the file
		// bytes.
		String boundary = "----UspBoundary" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				Write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
						+ (param.getValue() == null ? "" : param.getValue()) + "\r\n");
			}
			byte[] buffer = new byte[8192];
			// fileNames and fileStreams are paired by index. Every part uses the field name file,
			// and each stream is read to its end but is not closed here.
			for (int i = 0; i < fileNames.length; i++) {
				Write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileNames[i]
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				for (int n; (n = fileStreams[i].read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				Write(out, "\r\n");
			}
			// The boundary followed by two dashes ends the body; the response code is read only
			// after the output stream has been closed.
			Write(out, "--" + boundary + "--\r\n");
		}
		int status = conn.getResponseCode();
		conn.disconnect();
		if (status < 200 || status >= 300) {
			throw new Exception("文件上传失败!" + url + " 返回状态码:" + status);
		}
	}

	private static void Write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
