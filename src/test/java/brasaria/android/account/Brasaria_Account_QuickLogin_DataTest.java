/*
 * Robolectric check of the quick-login counter in Brasaria_Account_QuickLogin_Data. An unseen ID
 * reads -1, and each save for the same ID raises its count. Saving a different ID starts that ID
 * at 1, and the previous ID then reads -1 again.
 */
package brasaria.android.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brasaria.android.pay.Brasaria_Entry_Model;

@RunWith(RobolectricTestRunner.class)
public class Brasaria_Account_QuickLogin_DataTest {

	@Before
	public void setUp() {
		// Sets the static activity before any counter call, because the calls in the test run with
		// it in place.
		Brasaria_Entry_Model.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void sameIdCountsUpOtherIdRestarts() {
		assertEquals(-1, Brasaria_Account_QuickLogin_Data.getLogin_num("u1"));
		Brasaria_Account_QuickLogin_Data.save_Loginnum("u1");
		Brasaria_Account_QuickLogin_Data.save_Loginnum("u1");
		assertEquals(2, Brasaria_Account_QuickLogin_Data.getLogin_num("u1"));

		// A second ID replaces the first, so the counter holds one ID at a time.
		Brasaria_Account_QuickLogin_Data.save_Loginnum("u2");
		assertEquals(1, Brasaria_Account_QuickLogin_Data.getLogin_num("u2"));
		assertEquals(-1, Brasaria_Account_QuickLogin_Data.getLogin_num("u1"));
	}
}
