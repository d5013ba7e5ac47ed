/*
 * Drives Brasaria_Friends_Util's friend and leaderboard calls against the stub server and checks
 * that each call sends the expected interfaceId and that its reply reaches the right listener.
 * Players are registered through Brasaria_Account_Interface, and each registration reports
 * "LoginSuccess <id>". answer() runs a call and waits for the listener's next entry. have()
 * requires that entry to be ishave and parses the JSON after the prefix.
 */
package brasaria.android.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.account.Brasaria_Account_Interface;
import brasaria.android.pay.Brasaria_Entry_Model;

public class Brasaria_Friends_UtilTest extends Brasaria_Stub_TestCase {
	/** what the friends listener received: "ishave <reply>" or "isnothave <reply>" */
	private final List<String> results = new ArrayList<String>();
	private final Brasaria_Friends_Util.Listener friends = new Brasaria_Friends_Util.Listener() {
		public void ishave(JSONObject result) { results.add("ishave " + result); }
		public void isnothave(JSONObject result) { results.add("isnothave " + result); }
	};

	/** Makes the call and returns what the listener receives next */
	private String answer(Runnable call) throws InterruptedException {
		// Only entries added after this count belong to the call.
		final int seen = results.size();
		call.run();
		idleUntil(() -> results.size() > seen);
		// Returns null when nothing arrived within idleUntil's wait, so have() fails with a null
		// message.
		return results.size() > seen ? results.get(seen) : null;
	}

	/** The reply of a call that must end in ishave */
	private JSONObject have(Runnable call) throws Exception {
		String answer = answer(call);
		assertTrue(answer, answer != null && answer.startsWith("ishave "));
		return new JSONObject(answer.substring("ishave ".length()));
	}

	/** Registers a player through the SDK and returns its id */
	private String register(String name) throws Exception {
		Brasaria_Account_Interface.Brasaria_Regist(name, "pw_" + name);
		String report = nextReport();
		assertTrue(report, report.startsWith("LoginSuccess "));
		// The text after "LoginSuccess " is the new player's id, used as palmId in the calls
		// below.
		return report.substring("LoginSuccess ".length());
	}

	private String lastInterfaceId() throws Exception {
		return server.requests.get(server.requests.size() - 1).getString("interfaceId");
	}

	@Test
	public void friendsAndLeaderboardCallsReachTheServerAndGetItsReplies() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		// The order matters: bob's 300 ends up above ann's 120, and cid, who never becomes a
		// friend, is left for recommendation.
		final String ann = register("ann"), bob = register("bob"), cid = register("cid");
		final Brasaria_Friends_Util util = Brasaria_Friends_Util.getInstance(activity);

		assertEquals("120", have(() -> util.uploadscore(friends, ann, "120", "7")).getString("score"));
		assertEquals("3002", lastInterfaceId());
		have(() -> util.uploadscore(friends, bob, "300", "7"));
		// getFriendData returns the other player's userInfo; it runs after both scores exist.
		assertEquals("bob", have(() -> util.getFriendData(friends, ann, bob)).getJSONObject("userInfo").getString("userName"));
		assertEquals("3001", lastInterfaceId());
		// A friend request returns a messageId, and that id appears in bob's pending list together
		// with ann's palmId.
		final String messageId = have(() -> util.getaddFriend(friends, ann, bob)).getString("messageId");
		assertEquals("3003", lastInterfaceId());
		JSONObject asked = have(() -> util.getAddFriendinfo(friends, bob)).getJSONArray("list").getJSONObject(0);
		assertEquals(messageId + " " + ann, asked.getString("messageId") + " " + asked.getString("palmId"));
		assertEquals("3004", lastInterfaceId());
		have(() -> util.getReplyAddFriend(friends, bob, messageId, true));
		// Accepting is sent as result "1", and ann then sees the same result through
		// getReplyResult.
		assertEquals("1", server.requests.get(server.requests.size() - 1).getString("result"));
		assertEquals("1", have(() -> util.getReplyResult(friends, ann)).getJSONArray("list").getJSONObject(0).getString("result"));
		assertEquals("3006", lastInterfaceId());
		// The friends ranking lists bob first with 300, the highest score among ann's friends.
		JSONObject first = have(() -> util.getFriendsRankListData(friends, ann)).getJSONArray("list").getJSONObject(0);
		assertEquals(bob + " 300", first.getString("palmId") + " " + first.getString("score"));
		assertEquals("3007", lastInterfaceId());
		// Across all players ann is second, behind bob.
		assertEquals("2", have(() -> util.getALLRankListData(friends, ann, "7")).getString("myRank"));
		assertEquals("3008", lastInterfaceId());
		assertEquals(cid, have(() -> util.friendRecommended(friends, ann)).getJSONArray("list").getJSONObject(0).getString("palmId"));
		assertEquals("3009", lastInterfaceId());
		assertEquals(bob, have(() -> util.gethuojiang(friends, "7")).getJSONArray("list").getJSONObject(0).getString("palmId"));
		assertEquals("3010", lastInterfaceId());
		// updateNickName takes the current user's token from Brasaria_Entry_Model rather than a
		// palmId.
		final String token = Brasaria_Entry_Model.getInstance().userInfo.getUserToken();
		assertEquals("Cid", have(() -> util.updateNickName(friends, token, "Cid")).getString("nickName"));
		assertEquals("0037", lastInterfaceId());
	}

	@Test
	public void eachReplyGoesToTheListenerOfItsOwnCall() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		final String ann = register("ann");
		final Brasaria_Friends_Util util = Brasaria_Friends_Util.getInstance(activity);
		final List<String> second = new ArrayList<String>();

		// the second call is made before the first one's reply arrives
		util.uploadscore(friends, ann, "120", "7");
		util.getFriendData(new Brasaria_Friends_Util.Listener() {
			public void ishave(JSONObject result) { second.add("ishave"); }
			public void isnothave(JSONObject result) { second.add("isnothave"); }
		}, ann, "999");
		// The test waits until both listeners together hold two entries, then checks each got
		// exactly one.
		idleUntil(() -> results.size() + second.size() >= 2);
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).startsWith("ishave "));
		// Id "999" belongs to no player, so the second call fails while the first one's ishave is
		// unaffected.
		assertEquals("[isnothave]", second.toString());
	}

	@Test
	public void refusalOrNoReplyGivesIsnothave() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		final String ann = register("ann");
		final Brasaria_Friends_Util util = Brasaria_Friends_Util.getInstance(activity);

		// the server's refusal is handed over
		String answer = answer(() -> util.getFriendData(friends, ann, "999"));
		assertTrue(answer, answer.startsWith("isnothave "));
		// The refusal's JSON is passed to isnothave unchanged, with reset "1006".
		assertEquals("1006", new JSONObject(answer.substring("isnothave ".length())).getString("reset"));
		// no reply: isnothave with null, to the listener of the earlier call when none is given
		server.stop();
		// The null listener means the result goes to the friends listener from the earlier call,
		// and with no reply the result is null.
		assertEquals("isnothave null", answer(() -> util.getFriendData(null, ann, ann)));
	}
}
