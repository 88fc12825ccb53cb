/*
 * Runs the remote refresh loop for Config while Config.IsStart holds: it pulls updates, switches
 * to a full fetch once enough minutes have passed, notifies listeners, limits failure alarms and
 * sleeps between rounds.
 */
package almebex.usp.api;

import java.util.Date;

/**
 * 配置中心远程线程
 */
public class ConfigLogicThread implements Runnable {
	@Override
	public void run() {
		// 最后全量更新时间
		Date lastUpdateTime = new Date();
		// 异常发生累计次数
		int errorHitCount = 0;
		// lastUpdateTime starts at now, so the first rounds are incremental; with
		// getConfigGetAllInterval of 60, a full fetch runs on the first round at least 60 whole
		// minutes later.
		while (Config.IsStart) {
			try {
				// 每隔【配置间隔时间】进行一次判定是否全量更新；是则执行全量更新
				long minutes = (new Date().getTime() - lastUpdateTime.getTime()) / (1000 * 60);
				if (minutes >= ApiSetting.getConfigGetAllInterval()) {
					Config.GetRemoteConfig(true, true);
					lastUpdateTime = new Date();
				} else {
					Config.GetRemoteConfig(false, true);
				}

				// A success after one or more failures clears the count and raises a single
				// recovery alarm.
				if (errorHitCount > 0) {
					errorHitCount = 0;
					System.out.println("配置中心从远程更新配置恢复正常");
					try {
						// 提交预警
						EarlyWarn.AlarmLog(EarlyWarnLevelEnum.警告
								, "配置中心从远程更新配置恢复正常"
								, String.format("客户端名称(Id):%s"
								, ApiSetting.getConfigClientName() + ":" + ConfigFetchManager.Instance.ClientID));
					} catch (Exception e) {
						System.out.println(e.toString());
					}
				}
			} catch (Exception ex) {
				// Alarms fire when the count is a multiple of 30, and the count is then reset and
				// incremented, so failures 1, 31 and 61 in a row raise alarms and the rest are
				// only counted.
				try {
					// 30次输出异常
					if (errorHitCount % 30 == 0) {
						errorHitCount = 0;
						// 提交预警
						EarlyWarn.AlarmLog(EarlyWarnLevelEnum.严重错误
								, "配置中心从远程更新配置时出现错误"
								, String.format("客户端名称(Id):%s;错误信息:%s"
										, ApiSetting.getConfigClientName() + ":" + ConfigFetchManager.Instance.ClientID
										, Config.ExceptionToString(ex)));
						System.out.println("配置中心从远程更新配置时出现错误");
					}
					errorHitCount++;
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}

			// Sleeps getConfigUpdateInterval seconds after every round; an interrupt is printed
			// and the loop continues.
			try {
				// 每隔一定时间,做更新一次
				Thread.sleep(ApiSetting.getConfigUpdateInterval() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
