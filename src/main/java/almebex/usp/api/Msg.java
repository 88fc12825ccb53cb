package almebex.usp.api;

import java.io.InputStream;
import java.util.Date;

/**
 * 消息发送入口（短信、邮件）
 */
public class Msg {
	/**
	 * 发送短信
	 * @param mobile 接收人手机号(多人可用逗号,隔开)
	 * @param message 消息内容
	 * @throws Exception
	 */
	public static void SmsSend(String mobile, String title, String message) throws Exception {
		// A null systemId becomes "" in SendMessage, and MsgLogic then substitutes the current
		// system id.
		SendMessage(null, MsgTypeEnum.短信.getValue(), mobile, title, message, null);
	}

	/**
	 * 发送短信
	 * @param systemId 系统ID
	 * @param mobile 接收人手机号(多人可用逗号,隔开)
	 * @param message 消息内容
	 * @throws Exception
	 */
	public static void SmsSend(String systemId, String mobile, String title, String message) throws Exception {
		SendMessage(systemId, MsgTypeEnum.短信.getValue(), mobile, title, message, null);
	}

	/**
	 * 定时发送短信
	 * @param systemId 系统ID
	 * @param mobile 接收人手机号(多人可用逗号,隔开)
	 * @param message 消息内容
	 * @throws Exception
	 */
	public static void SmsSend(String systemId, String mobile, String title, String message, Date sendTime) throws Exception {
		SendMessage(systemId, MsgTypeEnum.短信.getValue(), mobile, title, message, sendTime);
	}

	/**
	 * 邮件发送
	 * @param receive 接收人邮箱地址(多人可用逗号,隔开)
	 * @param title 邮件标题
	 * @param message 邮件内容
	 * @throws Exception
	 */
	public static void EmailSend(String receive, String title, String message) throws Exception {
		SendMessage(null, MsgTypeEnum.邮件.getValue(), receive, title, message, null);
	}

	/**
	 * 邮件发送
	 * @param systemId 系统ID
	 * @param receive 接收人邮箱地址(多人可用逗号,隔开)
	 * @param title 邮件标题
	 * @param message 邮件内容
	 * @throws Exception
	 */
	public static void EmailSend(String systemId, String receive, String title, String message) throws Exception {
		SendMessage(systemId, MsgTypeEnum.邮件.getValue(), receive, title, message, null);
	}

	/**
	 * 定时邮件发送
	 * @param systemId 系统ID
	 * @param receive 接收人邮箱地址(多人可用逗号,隔开)
	 * @param title 邮件标题
	 * @param message 邮件内容
	 * @throws Exception
	 */
	public static void EmailSend(String systemId, String receive, String title, String message, Date sendTime) throws Exception {
		SendMessage(systemId, MsgTypeEnum.邮件.getValue(), receive, title, message, sendTime);
	}

	/**
	 * 邮件发送(携带附件)
	 * @param receive 接收人邮箱地址(多人可用逗号,隔开)
	 * @param cc 抄送
	 * @param title 邮件标题
	 * @param message 邮件内容
	 * @param fileName 附件名称
	 * @param fileStream 文件流
	 * @throws Exception
	 */
	public static void EmailSend(String receive, String cc, String title, String message
			, String fileName, InputStream fileStream) throws Exception {
		// Wraps the single attachment into one-element arrays for the array overload.
		EmailSend(null, receive, cc, title, message, new String[]{fileName}, new InputStream[]{fileStream});
	}

	/**
	 * 邮件发送(携带附件)
	 * @param receive 接收人邮箱地址(多人可用逗号,隔开)
	 * @param cc 抄送
	 * @param title 邮件标题
	 * @param message 邮件内容
	 * @param fileName 附件名称
	 * @param fileStream 文件流
	 * @throws Exception
	 */
	public static void EmailSend(String receive, String cc, String title, String message
			, String[] fileName, InputStream[] fileStream) throws Exception {
		EmailSend(null, receive, cc, title, message, fileName, fileStream);
	}

	/**
	 * 邮件发送(携带附件)
	 * @param systemId 系统ID
	 * @param receive 接收人邮箱地址(多人可用逗号,隔开)
	 * @param cc 抄送
	 * @param title 邮件标题
	 * @param message 邮件内容
	 * @param fileName 附件名称
	 * @param fileStream 文件流
	 * @throws Exception
	 */
	public static void EmailSend(String systemId, String receive, String cc, String title, String message
			, String[] fileName, InputStream[] fileStream) throws Exception {
		if (ApiSetting.getIsInitialized() == false) {
			throw new Exception("Api尚未初始化!需要在程序【主线程】的【启动位置】增加初始化代码 ApiBaseService.Initialize(); ");
		}

		// Unlike SendMessage, an empty message is allowed here; only the recipient is required.
		if (receive == null || "".equals(receive.trim())) {
			throw new Exception("参数不完整!接收人不能为空!【receive:" + receive + ";title:" + title + ";message:" + message + "】");
		}

		systemId = systemId != null && !"".equals(systemId.trim()) ? systemId.trim() : "";
		title = title != null && !"".equals(title.trim()) ? title.trim() : "";

		new MsgLogic().SendEmailForAttachment(systemId, receive, cc, title, message, fileName, fileStream);
	}

	/**
	 * 统一消息发送
	 */
	private static void SendMessage(String systemId, int type, String receive, String title, String message, Date sendTime) throws Exception {
		if (ApiSetting.getIsInitialized() == false) {
			throw new Exception("Api尚未初始化!需要在程序【主线程】的【启动位置】增加初始化代码 ApiBaseService.Initialize(); ");
		}

		if (receive == null || "".equals(receive.trim())) {
			throw new Exception("参数不完整!接收人为空!");
		}

		if (message == null || "".equals(message.trim())) {
			throw new Exception("参数不完整!内容为空!");
		}

		// Only null or empty is mapped to ""; a blank string is trimmed to "" too, which MsgLogic
		// then treats as the current system.
		systemId = systemId != null && !systemId.isEmpty() ? systemId.trim() : "";
		title = title != null && !title.isEmpty() ? title.trim() : "";
		
		new MsgLogic().SendMessage(systemId, type, receive, title, message, sendTime);
	}
}
