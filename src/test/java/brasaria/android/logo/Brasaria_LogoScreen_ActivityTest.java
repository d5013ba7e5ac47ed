/*
 * Checks the logo activity: a black root layout with a logo image, then, after about three seconds
 * on the main looper, the start of Brasaria_Example_Activity.
 */
package brasaria.android.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brasaria.example.Brasaria_Example_Activity;

@RunWith(RobolectricTestRunner.class)
public class Brasaria_LogoScreen_ActivityTest {

	@Test
	public void showsTheLogoThenStartsTheActivityTheMetaDataNames() {
		Brasaria_LogoScreen_Activity logo = Robolectric.buildActivity(Brasaria_LogoScreen_Activity.class).setup().get();
		// The root is the first child of the content frame.
		ViewGroup root = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0xFF000000, ((ColorDrawable) root.getBackground()).getColor());
		assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());

		// Nothing has started at 2900 ms and the next activity has started by 3100 ms, so the
		// delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(logo).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Brasaria_Example_Activity.class.getName(),
				shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}
}
