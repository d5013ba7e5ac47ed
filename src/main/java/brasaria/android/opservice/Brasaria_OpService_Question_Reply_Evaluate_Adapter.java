/*
 * Backs the star grid with a list of labels and one selected index. getView reuses rows through a
 * ViewHolder kept in the row's tag, and setEvaluateView sets each row's label and picks its star
 * by comparing the row's position with the selected index.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brasaria.android.pay.Brasaria_GetResId;

/**
 * Adapter for the star grid. Every item up to and including the selected index gets the
 * "brasaria_fb_evaluate_star" drawable, and later items get the "_p" variant.
 */
public class Brasaria_OpService_Question_Reply_Evaluate_Adapter extends
		BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> mObjects = new ArrayList<String>();
	/**
	 * Selected index; refreshData keeps it within the list, but setItemId does not.
	 */
	private int mSelectItem = 0;

	public Brasaria_OpService_Question_Reply_Evaluate_Adapter(Context context) {
		init(context);
	}

	/**
	 * The index is clamped to the list. With five labels, 7 becomes 4 and -2 becomes 0; with an
	 * empty list it ends at -1, so no star is filled.
	 */
	public void refreshData(List<String> objects, int selIndex) {
		mObjects = objects;

		if (selIndex < 0) {
			selIndex = 0;
		}

		if (selIndex >= mObjects.size()) {
			selIndex = mObjects.size() - 1;
		}

		mSelectItem = selIndex;
	}

	/**
	 * The caller must call notifyDataSetChanged afterwards, since nothing here redraws.
	 */
	public void setItemId(int pos) {

		mSelectItem = pos;
	}

	private void init(Context context) {
		mContext = context;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// A new row is inflated only when there is none to reuse; its two views are looked up once
		// and kept in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_evaluate_spiner_item", "layout"), null);
			viewHolder = new ViewHolder();
			viewHolder.mEvaluateTitle = (TextView) convertView.findViewById(Brasaria_GetResId.GetId(mContext, "service_evaluate_title", "id"));
			viewHolder.mEvaluateImage = (ImageView) convertView.findViewById(Brasaria_GetResId.GetId(mContext, "service_evaluate_image", "id"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		setEvaluateView(pos, viewHolder);

		return convertView;
	}

	public static class ViewHolder {
		public TextView mEvaluateTitle;
		public ImageView mEvaluateImage;
	}	

	private void setEvaluateView(int pos, ViewHolder viewHolder) {
		String evaluateItem = getItem(pos);

	
		// With the selected index at 2, positions 0 to 2 get the plain star and positions 3 and 4
		// get the "_p" star; the drawables are resolved through the static activity, not mContext.
		if (pos <= mSelectItem) {
			viewHolder.mEvaluateImage.setImageResource(Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, 
					"brasaria_fb_evaluate_star", "drawable"));
		} else {
			viewHolder.mEvaluateImage.setImageResource(Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, 
					"brasaria_fb_evaluate_star_p", "drawable"));
		}
		viewHolder.mEvaluateTitle.setText(evaluateItem);
	}
}
