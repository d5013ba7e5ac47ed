/*
 * Popup list of question category names. init inflates the layout and binds an ArrayAdapter of
 * strings to its ListView. Taps come back to this class, which closes the popup and passes the row
 * position to the listener set by setItemListener. refreshData replaces the whole list of names.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

import brasaria.android.pay.Brasaria_GetResId;

/**
 * 问题类别下拉框. Lists the category names; a tapped row is reported to the listener and the
 * popup closes.
 */
public class Brasaria_OpService_Question_PopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
	private Context mContext;
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	private Brasaria_OpService_Question_Abstract_Adapter.IOnItemSelectListener mItemSelectListener;

	public Brasaria_OpService_Question_PopWindow(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public void setItemListener(Brasaria_OpService_Question_Abstract_Adapter.IOnItemSelectListener listener) {
		mItemSelectListener = listener;
	}

	/** selIndex 未使用: 列表不标记选中项 */
	public void refreshData(List<String> list, int selIndex) {
		// Clearing and adding update the adapter, so the list redraws with the new names, and
		// later positions index into this new list.
		mAdapter.clear();
		mAdapter.addAll(list);
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(Brasaria_GetResId.GetId(mContext, "brasaria_service_question_popwindow", "layout"), null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable lets the popup take touches and the back key, and with outside touches
		// enabled a tap outside dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
		// 有背景才能在旧版本上点击外部关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mListView = (ListView) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_question_popwindow_listview", "id"));
		// 每个类别一行文字
		mAdapter = new ArrayAdapter<String>(mContext,
				Brasaria_GetResId.GetId(mContext, "brasaria_service_question_popwindow_item", "layout"),
				Brasaria_GetResId.GetId(mContext, "brasaria_question_popwindow_item_text", "id"));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The popup is dismissed before the listener is notified, so a listener that reopens the
		// popup does so on a closed window.
		dismiss();
		if (mItemSelectListener != null) {
			mItemSelectListener.onItemClick(pos);
		}
	}
}
