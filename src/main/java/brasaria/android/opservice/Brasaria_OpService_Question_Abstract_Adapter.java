/*
 * Has no members of its own beyond the listener interface through which the category popup reports
 * taps.
 */
package brasaria.android.opservice;

/**
 * 问题类别列表: holds the listener of a tapped category row.
 */
public abstract class Brasaria_OpService_Question_Abstract_Adapter {

	/**
	 * Called with the position of the tapped row.
	 */
	public static interface IOnItemSelectListener {
		void onItemClick(int pos);
	}
}
