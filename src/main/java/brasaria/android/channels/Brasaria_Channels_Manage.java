/*
 * Process-wide singleton, created lazily and without locking, whose only action is to log the
 * channel event string it is given.
 */
package brasaria.android.channels;

import brasaria.tools.android.logs.Logs;

/**
 * Stand-in: the hook for channel partners' SDKs. No channel SDK is bundled with this project,
 * so an event is only logged.
 */
public class Brasaria_Channels_Manage {
	private static Brasaria_Channels_Manage mInstance;

	public static Brasaria_Channels_Manage getInstance() {
		if (mInstance == null) {
			mInstance = new Brasaria_Channels_Manage();
		}
		return mInstance;
	}

	/**
	 * 渠道事件 (如 ExitConfirm)
	 */
	public void Channel_Spreads(String event) {
		Logs.i("info", "Channel_Spreads event == " + event);
	}
}
