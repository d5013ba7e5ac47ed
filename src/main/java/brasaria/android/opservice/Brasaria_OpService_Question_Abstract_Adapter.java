package brasaria.android.opservice;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题类别列表的适配器基类. Holds the category names; getView is left to the subclass.
 */
public abstract class Brasaria_OpService_Question_Abstract_Adapter extends BaseAdapter {

	/**
	 * Called with the position of the tapped row.
	 */
	public static interface IOnItemSelectListener {
		void onItemClick(int pos);
	}

	protected List<String> mObjects = new ArrayList<String>();
	protected int mSelectItem = 0;

	/**
	 * Keeps the caller's list. selIndex is clamped to 0..size-1 (-1 for an empty list).
	 */
	public void refreshData(List<String> objects, int selIndex) {
		mObjects = (objects != null) ? objects : new ArrayList<String>();
		if (selIndex < 0)
			selIndex = 0;
		if (selIndex >= mObjects.size())
			selIndex = mObjects.size() - 1;
		mSelectItem = selIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public String getItem(int pos) {
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
}
