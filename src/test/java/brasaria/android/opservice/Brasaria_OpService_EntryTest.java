/*
 * End-to-end tests of the customer-service centre as the game opens it with EnterServiceQuestion
 * and as the page's script drives it, against the stub server. EnterServiceQuestion starts
 * Brasaria_OpService_Activity, and that activity shows the centre page, the Dialog held in
 * Brasaria_OpService_Entry.mWebView, whose WebView has a "brasaria_service" JavaScript bridge.
 * Calls on the bridge open the submit, reply, follow-up and rating dialogs; these hide the centre
 * page and, when they close, show it again and reload the page's last URL. Requests reach the
 * server through Brasaria_OpService_Net, and the server keeps every request in server.requests,
 * where request() looks them up by service code. Screenshots are picked through a gallery intent,
 * and uploaded() waits for their upload thread to finish.
 */
package brasaria.android.opservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.account.Brasaria_Account_Interface;
import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_Entry_Model;

/** The customer-service centre as a game opens it and as its page's bridge drives it, against the stand-in */
public class Brasaria_OpService_EntryTest extends Brasaria_Stub_TestCase {
	/**
	 * View ids shared by the submit dialog checks.
	 */
	static final String SUBMIT = "brasaria_question_submit_btn", DESCRIBE = "brasaria_question_describe_edittext",
			PHONE = "brasaria_question_phone_edittext", SHOT = "brasaria_question_up_screenshot_btn";
	Brasaria_OpService_Activity centre;
	WebView page;

	@Before
	public void noUserNoCentre() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the upload gzips to external storage
	}

	/** init, a user registered and logged in through the account API, with the game's role name, then the centre opened */
	void openCentre() throws Exception {
		login();
		enter();
	}

	void login() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		Brasaria_Account_Interface.Brasaria_Regist("player1", "secret1");
		assertTrue(nextReport().startsWith("LoginSuccess"));
		// The role name set here is sent base64-encoded as roleName with each question.
		Brasaria_Entry_Model.getInstance().mGameInfo.setRoleName("Hero");
	}

	/** The game opens the centre: Android builds the activity it starts */
	void enter() {
		Brasaria_OpService_Entry.getInstance().EnterServiceQuestion();
		idle();
		// The centre is started for a result from the game activity; Robolectric does not launch
		// it, so the test builds it from the same intent.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Brasaria_OpService_Activity.class.getName(), started.getComponent().getClassName());
		centre = Robolectric.buildActivity(Brasaria_OpService_Activity.class, started).setup().get();
		// The centre page is a Dialog, and its WebView is found inside that dialog's views.
		page = find(centrePage().getWindow().getDecorView(), WebView.class);
	}

	Dialog centrePage() {
		return Brasaria_OpService_Entry.getInstance().mWebView;
	}

	Brasaria_OpService_Webview.Service_JsInterface bridge() {
		// The object the page registered under "brasaria_service"; calling its methods does what
		// the page's script would do.
		return (Brasaria_OpService_Webview.Service_JsInterface) shadowOf(page).getJavascriptInterface("brasaria_service");
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The answer to one of the SDK's requests, made as its dialogs make it; {} for a failure */
	JSONObject answer(Consumer<Brasaria_OpServiceCallBack> request) throws Exception {
		// The one-slot array lets the callback set the answer: null means not yet answered, and a
		// failure becomes an empty object.
		final JSONObject[] r = { null };
		request.accept(new Brasaria_OpServiceCallBack() {
			public void Brasaria_Success(JSONObject o) { r[0] = o; }
			public void Brasaria_Fail(JSONObject o) { r[0] = new JSONObject(); }
		});
		assertTrue(idleUntil(() -> r[0] != null));
		return r[0];
	}

	/** A question as the submit dialog sends it; returns its id */
	String ask(String detail) throws Exception {
		return answer(cb -> Brasaria_OpService_Net.getInstance(centre).toSubmitQuestion("1",
				Base64.encodeToString(detail.getBytes(), 0), "13800000000", "", "0", cb)).getString("qId");
	}

	JSONArray replies(String qId) throws Exception {
		// "repalyList" is the key spelled as the server sends it.
		return answer(cb -> Brasaria_OpService_Net.getInstance(centre).getReplyList(qId, cb)).getJSONArray("repalyList");
	}

	/** The last request the stand-in received for that service code */
	JSONObject request(String code) {
		// Searches newest first for a request whose path ends in "<code>.htm".
		for (int i = server.requests.size() - 1; i >= 0; i--) {
			if (server.requests.get(i).optString("path").endsWith(code + ".htm")) return server.requests.get(i);
		}
		return null;
	}

	/** A picture file, as the gallery hands it back */
	File picture(String name, int w, int h) throws Exception {
		File f = new File(activity.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// The size is kept in the PNG, so the tests can later tell which picture a view shows from
		// its width.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Taps the dialog's screenshot button and picks that picture in the gallery */
	void pick(Dialog d, String button, File f) {
		tap(d, button);
		// The screenshot button starts ACTION_PICK for a result on the centre activity;
		// receiveResult hands back the file's URI as if it had been chosen.
		Intent gallery = shadowOf(centre).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(centre).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Waits for the screenshot upload's thread to end */
	void uploaded() throws Exception {
		// First the upload request 001017 must appear; then each thread whose stack mentions
		// postImageFile is joined for up to 10 s.
		assertTrue(idleUntil(() -> request("001017") != null));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (Arrays.toString(t.getStackTrace()).contains("postImageFile")) t.join(10000);
		}
	}

	/** Taps the view and returns the toast it brings (the SDK's toasts show once the main looper runs) */
	String toastOf(Dialog d, String view) throws Exception {
		// The count is taken before the tap, so only a toast that arrives after it counts.
		final int n = ShadowToast.shownToastCount();
		tap(d, view);
		assertTrue(idleUntil(() -> ShadowToast.shownToastCount() > n));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the dialog's submit button: it closes with its "sent" toast */
	void send(Dialog d, String button) throws Exception {
		toastOf(d, button);
		// Closing can follow the toast in a later task, so the test waits for it.
		assertTrue(idleUntil(() -> !d.isShowing()));
	}

	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/** The latest shown dialog of that class */
	static <T extends Dialog> T shown(Class<T> c) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// Searches from the end, because later entries are newer.
		for (int i = all.size() - 1; i >= 0; i--) if (c.isInstance(all.get(i))) return c.cast(all.get(i));
		return null;
	}

	/** The page's submit link: the dialog, once its categories are in */
	Dialog openSubmit() throws Exception {
		bridge().submitQuestion();
		idle();
		Dialog d = shown(Brasaria_OpService_Question_Submit.class);
		// Categories load asynchronously, and the first one, "Account", showing means the dialog
		// is ready.
		assertTrue(idleUntil(() -> text(d, "brasaria_question_type_text").equals("Account")));
		return d;
	}

	/** The page's link to a question's replies: the dialog, once they are listed */
	Dialog openReplies(String qId, String status) throws Exception {
		bridge().replayQuestion(qId, status);
		// The dialog shows before its replies load; the list view appears only once they are
		// listed.
		assertTrue(idleUntil(() -> shown(Brasaria_OpService_Question_Reply.class) != null
				&& view(shown(Brasaria_OpService_Question_Reply.class), "brasaria_reply_spiner_listview") != null));
		return shown(Brasaria_OpService_Question_Reply.class);
	}

	@Test
	public void enterWithoutUserPromptsLoginElseOpensTheCentrePage() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		// The call is made from a non-main thread. With nobody logged in it shows
		// Brasaria_OpService_Login_Dialog and starts no activity.
		Thread game = new Thread(() -> Brasaria_OpService_Entry.getInstance().EnterServiceQuestion()); // from a game thread
		game.start();
		game.join();
		idle();
		assertTrue(shown(Brasaria_OpService_Login_Dialog.class).isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		openCentre();
		assertTrue(centrePage().isShowing());
		// The page URL is gscUrl with "/cbfront/sdk/001012.htm" added.
		assertEquals(server.baseUrl() + "/cbfront/sdk/001012.htm", shadowOf(page).getLastLoadedUrl());
		Brasaria_Entry_Model.getInstance().localInitData.gscUrl = server.baseUrl(); // no path after the host
		enter();
		// Opening the centre again gives the same page URL.
		assertEquals(server.baseUrl() + "/cbfront/sdk/001012.htm", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pageBridgeOpensTheDialogsWithThePageUrlAndBackClosesTheCentre() throws Exception {
		openCentre();
		String qId = ask("My sword vanished");
		String url = server.baseUrl() + "/cbfront/sdk/001012.htm?tab=mine";
		page.loadUrl(url); // the page moved on: the dialogs reload it where it is

		bridge().submitQuestion();
		idle();
		Dialog submit = shown(Brasaria_OpService_Question_Submit.class);
		// Opening a dialog hides the centre page. The page is blanked so that the reload on
		// closing can be seen.
		assertFalse(centrePage().isShowing());
		page.loadUrl("about:blank");
		submit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(submit.isShowing());
		assertTrue(centrePage().isShowing());
		// Back from the submit dialog shows the centre again and reloads the URL it held when the
		// dialog opened, not the blank one.
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		Dialog replies = openReplies(qId, "1");
		// Opening the replies fetches them with request 001018 for that qId.
		assertEquals(qId, request("001018").getString("qId"));
		assertFalse(centrePage().isShowing());
		page.loadUrl("about:blank");
		replies.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0)); // a tap outside closes it as Back does
		idle();
		assertFalse(replies.isShowing());
		assertTrue(centrePage().isShowing());
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		bridge().addQuestion(qId);
		idle();
		Dialog add = shown(Brasaria_OpService_Question_Reply_Add.class);
		type(add, "brasaria_service_add_question_edittext", "Still gone");
		// The follow-up is sent as 001015 for the same qId, and the page again returns to the
		// saved URL.
		send(add, "brasaria_add_question_submit_btn");
		assertEquals(qId, request("001015").getString("qId"));
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		// Back on the centre page closes it and finishes the centre activity.
		centrePage().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(centrePage().isShowing());
		assertTrue(centre.isFinishing());
	}

	@Test
	public void newReplyInfoReportsNoneNewOrFailure() throws Exception {
		login(); // the game asks with the centre closed
		final List<Integer> results = new ArrayList<Integer>();
		Brasaria_OpService_Entry.BrasariaOpServiceCallBack game = r -> results.add(r);
		Brasaria_OpService_Entry.getInstance().GetNewReplyInfo(game);
		assertTrue(idleUntil(() -> results.size() == 1));
		server.gmReply(ask("Lost my gold"), "We found it");
		Brasaria_OpService_Entry.getInstance().GetNewReplyInfo(game);
		assertTrue(idleUntil(() -> results.size() == 2));
		server.stop();
		Brasaria_OpService_Entry.getInstance().GetNewReplyInfo(game);
		assertTrue(idleUntil(() -> results.size() == 3));
		// The codes are 0 for no new reply, 1 for a new reply after gmReply, and 2 once the server
		// is stopped.
		assertEquals("[0, 1, 2]", results.toString());
	}

	@Test
	public void twoPlayersSeeOnlyTheirOwnQuestionsAndNewReplies() throws Exception {
		login();
		String theirs = ask("Lost my gold");
		server.gmReply(theirs, "We found it");
		Brasaria_Account_Interface.Brasaria_Regist("player2", "secret2"); // another player on the same server
		assertTrue(nextReport().startsWith("LoginSuccess"));
		final List<Integer> results = new ArrayList<Integer>();
		Brasaria_OpService_Entry.getInstance().GetNewReplyInfo(r -> results.add(r));
		assertTrue(idleUntil(() -> results.size() == 1));
		// The reply belongs to player1's question, so player2 has nothing new.
		assertEquals("[0]", results.toString());
		String mine = ask("Where is my pet");

		enter();
		// the page as the WebView asks for it, with the headers it was loaded with
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		for (Map.Entry<String, String> h : shadowOf(page).getLastAdditionalHttpHeaders().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
		String html = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// The page lists only player2's question.
		assertTrue(html, html.contains("Where is my pet") && !html.contains("Lost my gold"));
		assertEquals(1, replies(mine).length());
		// Asking for replies to another player's question fails, which answer() turns into {}.
		assertEquals("{}", answer(cb -> Brasaria_OpService_Net.getInstance(centre).getReplyList(theirs, cb)).toString());
	}

	@Test
	public void submitSendsThePickedCategoryDescriptionRoleAndScreenshot() throws Exception {
		openCentre();
		Dialog submit = openSubmit();
		tap(submit, "brasaria_question_type_layout");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView categories = find(popup.getContentView(), ListView.class);
		// The popup lists three categories; picking row 1 closes it and shows "Payment", which is
		// sent as categoryId "2".
		assertEquals(3, categories.getCount());
		shadowOf(categories).performItemClick(1);
		assertFalse(popup.isShowing());
		assertEquals("Payment", text(submit, "brasaria_question_type_text"));
		type(submit, DESCRIBE, "The shop took my gems twice");
		type(submit, PHONE, "13912345678");
		pick(submit, SHOT, picture("shot.png", 40, 30));
		send(submit, SUBMIT);

		// After sending, the centre page is back while the screenshot upload goes on.
		assertTrue(centrePage().isShowing());
		uploaded();
		JSONObject sent = request("001014");
		assertEquals("2", sent.getString("categoryId"));
		// Both the detail and the role name go out base64-encoded.
		assertEquals("The shop took my gems twice", new String(Base64.decode(sent.getString("detail"), 0)));
		assertEquals("Hero", new String(Base64.decode(sent.getString("roleName"), 0)));
		assertEquals("13912345678", sent.getString("mobile"));
		// pNum "1" is the number of attached pictures.
		assertEquals("1", sent.getString("pNum"));
		assertTrue(replies("1").getJSONObject(0).getString("url1").endsWith("/1_0_1.png")); // the stand-in took it gunzipped
	}

	@Test
	public void submitChecksDescriptionAndContactRemembersItAndClosesOnFailure() throws Exception {
		openCentre();
		Dialog submit = openSubmit();
		type(submit, DESCRIBE, "Too short");
		type(submit, PHONE, "13912345678");
		// "Too short" has nine characters and is refused, while "Ten chars!" has ten and passes.
		assertEquals(str("brasaria_tip_question_describe_formaterror"), toastOf(submit, SUBMIT));
		type(submit, DESCRIBE, "Ten chars!");
		// A leading 2, ten digits and a trailing letter are all refused, and no question is sent.
		for (String phone : new String[] { "23912345678", "1391234567", "1391234567a" }) {
			type(submit, PHONE, phone);
			assertEquals(str("brasaria_tip_question_phone_formaterror"), toastOf(submit, SUBMIT));
		}
		assertEquals(null, request("001014"));
		type(submit, PHONE, "13912345678");
		send(submit, SUBMIT);
		assertEquals("13912345678", request("001014").getString("mobile"));
		// Opening the submit dialog again prefills the last phone number sent.
		assertEquals("13912345678", text(openSubmit(), PHONE));

		Brasaria_Entry_Model.getInstance().localInitData.localeId = "05"; // e-mail contact and the other path
		enter();
		// With that locale the page path becomes /customerservice/ instead of /cbfront/.
		assertEquals(server.baseUrl() + "/customerservice/sdk/001012.htm", shadowOf(page).getLastLoadedUrl());
		Dialog mail = openSubmit();
		// The e-mail field is shown, and it must be filled with a complete address: "me@mail" is
		// refused.
		assertEquals(View.VISIBLE, view(mail, "brasaria_question_email_relativelayout").getVisibility());
		type(mail, DESCRIBE, "Ten chars!");
		assertEquals(str("brasaria_binging_email_null"), toastOf(mail, SUBMIT));
		type(mail, "brasaria_question_email_edittext", "me@mail");
		assertEquals(str("brasaria_service_question_email_formaterror"), toastOf(mail, SUBMIT));
		type(mail, "brasaria_question_email_edittext", "me@mail.example.com");
		send(mail, SUBMIT);
		assertEquals("me@mail.example.com", request("001014").getString("email"));
		Dialog again = openSubmit();
		// The e-mail address sent is remembered in the same way as the phone number.
		assertEquals("me@mail.example.com", text(again, "brasaria_question_email_edittext"));

		type(again, DESCRIBE, "Ten chars!");
		server.stop(); // the request fails: the dialog still closes and the page reloads
		tap(again, SUBMIT);
		assertTrue(idleUntil(() -> !again.isShowing() && centrePage().isShowing()));
	}

	@Test
	public void aRequestMadeWhileScreenshotsUploadGetsItsOwnAnswer() throws Exception {
		openCentre();
		final String qId = ask("My hat is gone");
		// The picked picture is held for upload until toUpdateImage sends it.
		pick(openSubmit(), SHOT, picture("hat.png", 40, 30));
		final Brasaria_OpService_Net net = Brasaria_OpService_Net.getInstance(centre);
		final List<JSONObject> upload = new Vector<JSONObject>();
		// The reply list is requested while the upload is still running, and each callback must
		// receive its own answer.
		JSONObject listed = answer(cb -> {
			net.toUpdateImage(qId, "0", "1", new Brasaria_OpServiceCallBack() {
				public void Brasaria_Success(JSONObject o) { upload.add(o); }
				public void Brasaria_Fail(JSONObject o) { upload.add(new JSONObject()); }
			});
			net.getReplyList(qId, cb);
		});
		assertEquals(1, listed.getJSONArray("repalyList").length());
		assertTrue(idleUntil(() -> !upload.isEmpty()));
		// The upload's own answer arrives separately, with status "0".
		assertEquals("0", upload.get(0).getString("status"));
	}

	@Test
	public void screenshotsAreTwoAtMostDeletableAndPreviewedLarge() throws Exception {
		openCentre();
		Dialog submit = openSubmit();
		File second = picture("second.png", 60, 20);
		pick(submit, SHOT, picture("first.png", 40, 30));
		pick(submit, SHOT, second);
		// A second picture fills the second slot, and a third pick is refused with the
		// update-error toast.
		assertEquals(View.VISIBLE, view(submit, "brasaria_question_upimage_layout2").getVisibility());
		assertTrue(((ImageView) view(submit, "brasaria_question_image2_icon")).getDrawable() instanceof BitmapDrawable);
		assertEquals(str("brasaria_service_update_error_message"), toastOf(submit, SHOT));

		tap(submit, "brasaria_question_image2_icon");
		Dialog large = shown(Brasaria_OpService_Display_Large_Image.class);
		assertTrue(large.isShowing());
		ImageView shown = find(large.getWindow().getDecorView(), ImageView.class);
		// The preview shows the second picture, whose bitmap is 60 wide.
		assertEquals(60, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		tap(submit, "brasaria_question_del_image1_title");
		assertEquals(View.GONE, view(submit, "brasaria_question_upimage_layout2").getVisibility());
		// Deleting the first picture moves the second into its place and hides slot 2; only the
		// second file's path remains in the upload list.
		assertEquals(Arrays.asList(second.getPath()), Brasaria_OpService_Update_Image.getInstance().getUpdateImgName());
		tap(submit, "brasaria_question_del_image1_title");
		// Deleting the last picture hides the whole screenshot area.
		assertEquals(View.GONE, view(submit, "brasaria_question_up_screenshot_layout").getVisibility());
	}

	@Test
	public void repliesListUserAndGmRowsWithTheirPicturesAndALargeViewOnTap() throws Exception {
		openCentre();
		Dialog submit = openSubmit();
		type(submit, DESCRIBE, "The boss fight froze");
		type(submit, PHONE, "13912345678");
		pick(submit, SHOT, picture("froze.png", 48, 32));
		send(submit, SUBMIT);
		uploaded();
		// The question sent above is the first in this test, so its qId is "1".
		server.gmReply("1", "Fixed in the next update");

		Dialog reply = openReplies("1", "2");
		// Status "2" shows the yes/no buttons; status "3" (a closed question) hides them.
		assertEquals(View.VISIBLE, view(reply, "brasaria_reply_btn_layout").getVisibility());
		ListView list = (ListView) view(reply, "brasaria_reply_spiner_listview");
		// Rows come in order, the user's question first and then the GM's reply; a GM row hides
		// the user layout and, having no picture, its image.
		assertEquals(2, list.getAdapter().getCount());
		View user = list.getAdapter().getView(0, null, list), gm = list.getAdapter().getView(1, null, list);
		assertEquals("Hero", text(user, "brasaria_service_reply_user_name"));
		assertEquals("The boss fight froze", text(user, "brasaria_service_reply_user_content"));
		assertEquals(View.GONE, view(gm, "brasaria_service_reply_user_layout").getVisibility());
		assertEquals("Fixed in the next update", text(gm, "brasaria_service_reply_gservice_content"));
		assertEquals(View.GONE, view(gm, "brasaria_service_reply_gservice_image1").getVisibility());
		ImageView thumb = (ImageView) view(user, "brasaria_service_reply_user_image1");
		// The thumbnail loads asynchronously; its width of 48 shows it is the picked picture.
		assertTrue(idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable));
		assertEquals(48, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		thumb.performClick();
		Dialog large = ShadowDialog.getLatestDialog();
		assertTrue(large.isShowing());
		ImageView view = find(large.getWindow().getDecorView(), ImageView.class);
		assertTrue(idleUntil(() -> view.getDrawable() instanceof BitmapDrawable));
	}

	@Test
	public void closedQuestionHidesTheButtonsAndAFailedLoadClosesTheReplies() throws Exception {
		openCentre();
		Dialog closed = openReplies(ask("Where is my pet"), "3");
		assertEquals(View.GONE, view(closed, "brasaria_reply_btn_layout").getVisibility());
		tap(closed, "brasaria_service_reply_back");
		idle();
		assertFalse(closed.isShowing());

		bridge().replayQuestion("99", "1");
		// Only the posted task that opens the dialog runs here, so the dialog can be captured
		// before the failed load closes it.
		shadowOf(Looper.getMainLooper()).runOneTask(); // opens the dialog; the load's answer waits for the looper
		Dialog failed = shown(Brasaria_OpService_Question_Reply.class);
		page.loadUrl("about:blank");
		// A failed load closes the replies and reloads the centre's 001012 page.
		assertTrue(idleUntil(() -> !failed.isShowing() && shadowOf(page).getLastLoadedUrl().endsWith("001012.htm")));
		assertTrue(centrePage().isShowing());
	}

	@Test
	public void followUpNeedsTextOrAPictureAndUploadsItsPictures() throws Exception {
		openCentre();
		String qId = ask("My mount is stuck");
		Dialog reply = openReplies(qId, "1");
		// The no button opens the follow-up dialog. Sending it empty is refused with the
		// add-format toast, and no 001015 is sent.
		tap(reply, "brasaria_service_reply_no_btn");
		Dialog add = shown(Brasaria_OpService_Question_Reply_Add.class);
		assertEquals(str("brasaria_service_add_formaterror"), toastOf(add, "brasaria_add_question_submit_btn"));
		assertEquals(null, request("001015"));

		pick(add, "brasaria_add_question_up_screenshot_btn", picture("mount.png", 30, 30));
		send(add, "brasaria_add_question_submit_btn");
		// Sending the follow-up also closes the replies dialog under it.
		assertFalse(reply.isShowing());
		uploaded();
		assertEquals("1", request("001015").getString("pNum"));
		JSONObject row = replies(qId).getJSONObject(1);
		// The follow-up row has replayType "1", and its picture ends qId_1_1.png, where the first
		// question's ended 1_0_1.png.
		assertEquals("1", row.getString("replayType"));
		assertTrue(row.getString("url1").endsWith("/" + qId + "_1_1.png"));
	}

	@Test
	public void ratingSendsTheStarsPickedAndClosesTheReplies() throws Exception {
		openCentre();
		for (int stars : new int[] { 5, 3 }) { // five unless changed
			String qId = ask("Chat is broken");
			Dialog reply = openReplies(qId, "2");
			tap(reply, "brasaria_service_reply_yes_btn");
			Dialog rate = shown(Brasaria_OpService_Question_Reply_Evaluate.class);
			if (stars == 3) {
				// Grid item 2 is the third star, so the rating becomes 3 and the text shows the
				// level-3 string.
				shadowOf((GridView) view(rate, "brasaria_service_evaluate_gridview")).performItemClick(2);
				assertEquals(str("brasaria_service_evaluate_level_3"), text(rate, "brasaria_service_evaluate_content_text"));
			}
			tap(rate, "brasaria_service_evaluate_submit_btn");
			// Submitting closes both the rating and the replies dialogs and brings back the centre
			// page.
			assertTrue(idleUntil(() -> !rate.isShowing() && !reply.isShowing() && centrePage().isShowing()));
			assertEquals(qId, request("001016").getString("qId"));
			// The stars picked go out as valuateStars in request 001016.
			assertEquals(String.valueOf(stars), request("001016").getString("valuateStars"));
		}
	}
}
