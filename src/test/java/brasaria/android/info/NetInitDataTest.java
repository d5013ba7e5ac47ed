/*
 * Unit-tests NetInitData.parseToBaseInfo on hand-built init replies, with no server involved.
 * reply() builds a reply with status and reset plus the initBilling, initStatistics and initUser
 * blocks the parser reads, and each test adds or drops parts. It checks the filled getters, the
 * exit-tip case, and the replies that must return false.
 */
package brasaria.android.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetInitDataTest {

	private static JSONObject reply(String status, String reset) throws Exception {
		JSONObject j = new JSONObject();
		j.put("status", status);
		j.put("reset", reset);
		// The loopback URLs are only parsed and stored, never fetched.
		j.put("initBilling", new JSONObject().put("url", "http://127.0.0.1:1/pay"));
		j.put("initStatistics", new JSONObject().put("url", "http://127.0.0.1:1/stat"));
		j.put("initUser", new JSONObject().put("url", "http://127.0.0.1:1/user")
				.put("initHeartbeat", "30").put("heartbeatUrl", "http://127.0.0.1:1/hb")
				.put("emailSwitch", "0").put("mobileSwitch", "1"));
		return j;
	}

	@Test
	public void successReplyFillsUrlsAndLoginType() throws Exception {
		NetInitData data = new NetInitData();
		JSONObject j = reply("0", "1000").put("initLoginAndRegistType", new JSONObject().put("type", "2"));

		// Status "0" with reset "1000" succeeds, and the type string "2" is read as the int 2.
		assertTrue(data.parseToBaseInfo(j.toString()));
		assertEquals("http://127.0.0.1:1/pay", data.getBilling_Url());
		assertEquals("http://127.0.0.1:1/stat", data.getStatistics_url());
		assertEquals("http://127.0.0.1:1/user", data.getUser_url());
		assertEquals("http://127.0.0.1:1/hb", data.getHeartbeat_url());
		assertEquals("30", data.getHeartbeat_time());
		assertEquals("1", data.getMobileSwitch());
		assertEquals(2, data.getInitLoginAndRegistType());
		assertFalse(data.getTipExitGame());
	}

	@Test
	public void exitTipReplySetsTip() throws Exception {
		NetInitData data = new NetInitData();

		// Status "1" with reset "1200" still counts as success, but sets the exit tip with desc as
		// its text.
		assertTrue(data.parseToBaseInfo(reply("1", "1200").put("desc", "server closed").toString()));
		assertTrue(data.getTipExitGame());
		assertEquals("server closed", data.getTipExitGameText());
	}

	@Test
	public void replyWithoutInitPartsOrRefusedFails() throws Exception {
		// Missing init blocks, status "1" with reset "1001", and text that is not JSON all return
		// false rather than throwing.
		assertFalse(new NetInitData().parseToBaseInfo("{\"status\":\"0\",\"reset\":\"1000\"}"));
		assertFalse(new NetInitData().parseToBaseInfo(reply("1", "1001").toString()));
		assertFalse(new NetInitData().parseToBaseInfo("not json"));
	}
}
