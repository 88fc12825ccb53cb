/*
 * Builds a pipe-separated warning record from the settings and from the caller's title and
 * content, and publishes it persistently to the warning queue through ApiCommon.SendMQ.
 */
package almebex.usp.api;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 预警推送
 */
public class EarlyWarn {
	/**
	 * 提交预警：发送 EarlyWarn|级别|系统ID|标题|内容|系统IP|主机IP|创建时间 至预警队列
	 * @param level 预警级别
	 * @param title 标题
	 * @param content 内容
	 * @throws Exception
	 */
	public static void AlarmLog(EarlyWarnLevelEnum level, String title, String content) throws Exception {
		// Uses the JVM default time zone; a new formatter is made on each call because
		// SimpleDateFormat is not thread-safe.
		String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// 替换可能存在的|，防止字符串拆分异常
		String report = String.format("EarlyWarn|%d|%s|%s|%s|%s|%s|%s"
				, level.getValue()
				, ApiSetting.getSystemId()
				, title.replace("|", "｜")
				, content.replace("|", "｜")
				, ApiSetting.getSystemIP()
				, ApiSetting.getCurrentHostIP()
				, createTime);

		ApiCommon.SendMQ(ApiSetting.getMsgHost()
				, ApiSetting.getMsgUserName()
				, ApiSetting.getMsgPassword()
				, ApiSetting.getEarlyWarnMQ()
				, true
				, report);
	}
}
