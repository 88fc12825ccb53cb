package almebex.usp.api;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 消息推送业务逻辑
 */
public class MsgLogic {
	/**
	 * 消息推送通用方法
	 * @param systemId 系统ID
	 * @param msgType 消息类型（1：短信；2：邮件；）
	 * @param receive 接收人
	 * @param title 标题
	 * @param content 内容
	 * @param sendTime 发送时间
	 * @throws Exception
	 */
	protected void SendMessage(String systemId, int msgType, String receive, String title, String content, Date sendTime) throws Exception {
		String sendTimeStr = "";
		if(sendTime != null) {
			sendTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sendTime);
		}
		String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// 替换可能存在的|，防止字符串拆分异常
		String report = String.format("Msg|%d|%s|%s|%s|%s|%s|%s|%s|%s"
				, msgType
				, systemId != null && !systemId.isEmpty() ? systemId : ApiSetting.getSystemId()
				, receive.replace("|", "｜")
				, title.replace("|", "｜")
				, content.replace("|", "｜")
				, ApiSetting.getSystemIP()
				, ApiSetting.getCurrentHostIP()
				, sendTimeStr
				, createTime);

		ApiCommon.SendMQ(ApiSetting.getMsgHost()
				, ApiSetting.getMsgUserName()
				, ApiSetting.getMsgPassword()
				, ApiSetting.getMsgMQ()
				, true
				, report);
	}

	/**
	 * 发送邮件（携带附件）
	 * @param systemId 系统ID
	 * @param receive 接收人
	 * @param cc 抄送人
	 * @param title 标题
	 * @param content 内容
	 * @param fileName 附件名称
	 * @param fileStream 附件流
	 * @throws Exception
	 */
	protected void SendEmailForAttachment(String systemId, String receive
			, String cc, String title, String content, String[] fileName
			, InputStream[] fileStream) throws Exception {
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			// A blank systemId falls back to the current system id.
			param.put("systemId", systemId != null && !"".equals(systemId.trim()) ? systemId.trim() : ApiSetting.getSystemId());
			param.put("systemIP", ApiSetting.getSystemIP());
			param.put("hostIP", ApiSetting.getCurrentHostIP());
			param.put("reveice", receive);
			param.put("cc", cc);
			param.put("title", title);
			param.put("content", content);

			// Attachments go over HTTP upload rather than the MQ used for plain messages.
			ApiCommon.HttpUploadFile(ApiSetting.getUspApiUrl() + "/EmailApi/SendEmail", param, fileName, fileStream);
		} catch (Exception ex) {
			throw ex;
		}
	}
}
