/*
 * Shows the saved accounts as a selectable list in a dialog and reports the account the user taps.
 * onCreate loads the account list and gives that same list object to the inner adapter, so a
 * tapped position indexes straight into it. A tap records the position as the highlighted row,
 * closes the dialog and then passes that row's name and password to the optional callback. The
 * cancel button and the back key close the dialog, and the search and menu keys are swallowed.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_GetResId;

public class Brasaria_Authority_Account_PullList extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Context mContext;
	private Button mCancel;
	private ListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * Starts at 0, so the first row is drawn as selected until the user taps another; getIndex
	 * returns the last tapped position.
	 */
	private int mIndex = 0;
	private List<Brasaria_UserInfo> mUserList;
	private PullList_Touch_callback mTouch_callback;

	public Brasaria_Authority_Account_PullList(Context context, PullList_Touch_callback listener, int theme) {
		super(context, theme);
		this.mContext = context;
		mTouch_callback = listener;
	}

	/**
	 * Leaves the callback null, so a tap in the list only closes the dialog and reports nothing.
	 */
	public Brasaria_Authority_Account_PullList(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_account_pulllist", "layout"));
		mCancel = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_pulllist_cancel", "id"));
		mCancel.setOnClickListener(this);
		// The list is read once per onCreate; onItemClick and the adapter index this same object,
		// which keeps tapped positions in line with rows.
		mUserList = Brasaria_UserInfo.getUserInfoList(mContext, false, true);
		mListView = (ListView) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_pulllistview", "id"));
		mListAdapter = new ListAdapter(mContext, mUserList);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
	}

	public int getIndex() {
		return mIndex;
	}

	@Override
	public void onClick(View v) {
		if (mCancel == v) {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The index must be stored before notifyDataSetChanged so that getView marks the new row;
		// the dialog is already dismissed when the callback runs.
		this.mIndex = position;
		mListAdapter.notifyDataSetChanged();
		mListView.invalidateViews();
		dismiss();
		Brasaria_UserInfo userinfo = mUserList.get(position);
		if (mTouch_callback != null) {
			mTouch_callback.onTouch(position, userinfo.getUserName(), userinfo.getUserPwd());
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the key, so back only dismisses and search and menu do nothing;
		// every other key goes to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * An inner class, so getView reads the dialog's current mIndex directly to choose each row's
	 * drawable.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context mCon;
		private List<Brasaria_UserInfo> mUList;

		public ListAdapter(Context con, List<Brasaria_UserInfo> list) {
			this.mCon = con;
			this.mUList = list;
		}

		@Override
		public int getCount() {
			return mUList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated and its holder built only when no recycled view is supplied;
			// otherwise the holder is read back from the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(Brasaria_GetResId.GetId(mCon, "brasaria_pulllist_adapter", "layout"), null);
				holder = new ViewHolder();
				holder.mImag = (ImageView) convertView.findViewById(Brasaria_GetResId.GetId(mCon, "brasaria_pulllist_select", "id"));
				holder.mText = (TextView) convertView.findViewById(Brasaria_GetResId.GetId(mCon, "brasaria_pulllist_name", "id"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Brasaria_UserInfo userinfo = mUList.get(position);
			holder.mText.setText(userinfo.getUserName());
			// Both branches are needed because a recycled row may still show the selected drawable
			// from an earlier position.
			if (mIndex == position) {
				holder.mImag.setImageDrawable(mCon.getResources().getDrawable(Brasaria_GetResId.GetId(mCon, "brasaria_pulllist_select_press", "drawable")));
			} else {
				holder.mImag.setImageDrawable(mCon.getResources().getDrawable(Brasaria_GetResId.GetId(mCon, "brasaria_pulllist_select_normal", "drawable")));
			}
			return convertView;
		}

		private class ViewHolder {
			private ImageView mImag;
			private TextView mText;
		}

	}

	/**
	 * Receives the tapped position with that account's stored name and password.
	 */
	public interface PullList_Touch_callback {
		public abstract void onTouch(int position, String name, String pwd);
	}

}
