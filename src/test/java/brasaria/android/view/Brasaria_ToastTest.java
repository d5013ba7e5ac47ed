package brasaria.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Brasaria_ToastTest {

	@Test
	public void toastIsShownAndLeavesNoThreadRunning() throws Exception {
		Brasaria_Toast.makeText(RuntimeEnvironment.getApplication(), "saved", Toast.LENGTH_SHORT);
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				assertFalse(frame.toString(), frame.getClassName().startsWith(Brasaria_Toast.class.getName() + "$"));
			}
		}
	}
}
