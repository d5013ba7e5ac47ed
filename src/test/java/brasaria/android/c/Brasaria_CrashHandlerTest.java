/*
 * Tests Brasaria_CrashHandler: after init it receives uncaught exceptions, uploads a JSON crash
 * report to the statistics service, and passes each throwable on to the handler that was the
 * default before init. A report whose upload fails is saved under the files directory's
 * carshLogFile folder and is uploaded and deleted by a later resend. The @Before method installs a
 * recording handler so that init wraps it, and @After restores the JVM's previous default. crash()
 * feeds a made-up stack to whichever default handler is installed, and resend() calls the private
 * sendLogs by reflection for each saved file.
 */
package brasaria.android.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.stubs.Brasaria_Stub_Server;

public class Brasaria_CrashHandlerTest extends Brasaria_Stub_TestCase {
	/**
	 * The default handler before the recorder went in, put back after each test so later tests
	 * keep it.
	 */
	private Thread.UncaughtExceptionHandler previous;
	/** what the handler that was the default before init received */
	private final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());

	@Before
	public void setRecordingDefaultHandler() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		// This must run before init, so that the crash handler takes the recorder as the handler
		// it passes exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
	}

	@After
	public void restoreDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	/** An uncaught exception whose stack holds only the given "class.method" frames, as the thread's default handler gets it */
	private RuntimeException crash(String message, String... frames) {
		RuntimeException ex = new RuntimeException(message);
		StackTraceElement[] stack = new StackTraceElement[frames.length];
		for (int i = 0; i < frames.length; i++) {
			// The split is at the last dot: "com.example.game.Level.update" gives class
			// "com.example.game.Level" and method "update", with no file and line -1.
			int dot = frames[i].lastIndexOf('.');
			stack[i] = new StackTraceElement(frames[i].substring(0, dot), frames[i].substring(dot + 1), null, -1);
		}
		ex.setStackTrace(stack);
		// The default handler is called directly on the test thread, so the test goes on after the
		// "crash".
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
		return ex;
	}

	private File[] saved() {
		File[] files = new File(activity.getFilesDir(), "carshLogFile").listFiles();
		// listFiles returns null when the folder does not exist, which counts as no saved reports.
		return files == null ? new File[0] : files;
	}

	/**
	 * The init's resend once its minute has passed, without waiting it: each saved report through the
	 * handler's own sendLogs(text, mCrashCallBack, resend true, file), as the resend thread calls it
	 */
	private void resend() throws Exception {
		Brasaria_CrashHandler handler = Brasaria_CrashHandler.getInstance();
		Method sendLogs = Brasaria_CrashHandler.class.getDeclaredMethod("sendLogs", String.class,
				Brasaria_CrashHandler.CrashCallBack.class, boolean.class, File.class);
		Field callBack = Brasaria_CrashHandler.class.getDeclaredField("mCrashCallBack");
		// Both members are private, so reflection must make them accessible before use.
		sendLogs.setAccessible(true);
		callBack.setAccessible(true);
		for (File file : saved()) {
			sendLogs.invoke(handler, new String(Files.readAllBytes(file.toPath()), "UTF-8"), callBack.get(handler), true, file);
		}
	}

	@Test
	public void gameCrashIsReportedToStatisticsThenHandedOn() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());

		// The stack holds only game frames, which makes the report code "brasaria_AndroidGame";
		// the throwable must still reach the recorder exactly once.
		RuntimeException ex = crash("level 3 broke", "com.example.game.Level.update", "com.example.game.Loop.run");
		assertEquals(Collections.singletonList(ex), handedOn);
		assertTrue(idleUntil(() -> !server.statistics.isEmpty()));
		// The upload is a statistics log with key "sdk-crash" whose value is the report's JSON,
		// carried as a string.
		JSONObject log = server.statistics.get(0).getJSONArray("logs").getJSONObject(0);
		assertEquals("sdk-crash", log.getString("key"));
		JSONObject report = new JSONObject(log.getString("val"));
		assertEquals("brasaria_AndroidGame", report.getString("code"));
		assertEquals("level 3 broke", report.getString("message"));
		assertTrue(report.getString("detail").contains("com.example.game.Level.update"));
		assertEquals("1", report.getString("triggerService"));
		// The upload succeeded, so nothing is saved to disk.
		assertEquals(0, saved().length);
	}

	@Test
	public void failedUploadIsSavedAndTheNextInitsResendUploadsAndDeletesIt() throws Exception {
		// With the server down, init reports -3 and the crash upload fails, which forces the save
		// path.
		server.stop();
		init();
		assertEquals("InitFail -3", nextReport());

		// a stack naming an SDK class marks an SDK crash
		RuntimeException ex = crash("billing broke", "brasaria.android.pay.gw.Brasaria_GW_ShowDialog.onCreate",
				"com.example.game.Shop.buy");
		assertEquals(Collections.singletonList(ex), handedOn);
		// Saving happens off the test thread, so the test waits for the file.
		assertTrue(idleUntil(() -> saved().length == 1));
		JSONObject stored = new JSONObject(new String(Files.readAllBytes(saved()[0].toPath()), "UTF-8"));
		assertEquals("brasaria_AndroidSDK", new JSONObject(stored.getString("val")).getString("code"));
		// a resend that fails keeps the file and saves no copy of it
		resend();
		assertEquals(1, saved().length);

		// A fresh server is built from the same config asset and init is run again, so the resend
		// has somewhere to upload.
		server = Brasaria_Stub_Server.forConfig(
				RuntimeEnvironment.getApplication().getAssets().open("brasaria_config.properties")).start();
		init();
		assertEquals("InitSuccess", nextReport());
		resend();
		assertEquals(0, saved().length);
		assertEquals(1, server.statistics.size());
		// The uploaded log is exactly the stored JSON, byte for byte as a string, and the file is
		// gone afterwards.
		assertEquals(stored.toString(), server.statistics.get(0).getJSONArray("logs").getJSONObject(0).toString());
	}
}
