/*
 * Backs the reply list with JSON reply objects, drawing each one as either a user entry or a
 * service entry. getView inflates a row once and caches its child views in a ViewHolder kept as
 * the row's tag. setReplyView then fills the half chosen by the item's replayType and hides the
 * other half. Each reply can have up to two thumbnails, loaded through the adapter's image loader.
 * Tapping a thumbnail opens DisplayLargeImage, a dialog that loads the same URL again with a
 * larger size argument. getCount, getItem and setReplyView all read by position from the list set
 * in refreshData.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Question_Reply_Adapter extends BaseAdapter 
{
	
	private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Starts empty, so getCount returns 0 until refreshData supplies a list.
     */
    private List<JSONObject> mObjects = new ArrayList<JSONObject>();
    /**
     * Created once per adapter and shared by every row's thumbnails and by DisplayLargeImage,
     * which reaches it through the enclosing adapter instance.
     */
    public Brasaria_OpService_ImageLoader mImageLoader;
    
	public static interface IOnItemSelectListener {
		void onItemClick(int pos);
	}
	
	
	public Brasaria_OpService_Question_Reply_Adapter(Context context) {
		init(context);
	}
	
	public void refreshData(List<JSONObject> objects, int selIndex) 
	{
		// Keeps the caller's list itself rather than a copy, so later changes to that list change
		// what the adapter reports. notifyDataSetChanged is not called here.
		mObjects = objects;

		if (selIndex < 0)
			selIndex = 0;
		if (selIndex >= mObjects.size())
			selIndex = mObjects.size() - 1;
	}
	
	private void init(Context context) {
		mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader is built on the static activity reference, not on the context passed to the
        // constructor.
        mImageLoader = new Brasaria_OpService_ImageLoader(Brasaria_OpService_Activity.mOpService_Activity);
    }
    
    public int getCount() {
        return mObjects.size();
    }
    
    /**
     * Returns the stored object itself. An index outside the list makes List.get throw.
     */
    public JSONObject getItem(int pos) {
        return mObjects.get(pos);
    }
    
    public long getItemId(int pos) {
        return pos;
    }
    
   
    
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        // A null convertView means there is no row to reuse, so the row layout is inflated and
        // every child is looked up once. A reused row takes its holder back from the tag, which
        // skips the lookups.
        if (convertView == null) 
        {
            // With a null root, the layout_ attributes on the row's top element are not applied
            // against the list.
            convertView = mInflater.inflate(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_spiner_item","layout"), null);

        	viewHolder = new ViewHolder();
        	
        	viewHolder.mUser_layout = (LinearLayout)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_user_layout","id"));
        	viewHolder.mGservice_layout = (LinearLayout)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_service_layout","id"));
        	
        	//gm service
        	viewHolder.mGservice_name = (TextView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_gservice_name","id"));
        	viewHolder.mGservice_content = (TextView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_gservice_content","id"));
        	viewHolder.mGservice_time = (TextView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_gservice_time","id"));
        	
        	viewHolder.mGserviceImage1 = (ImageView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_gservice_image1","id"));
        	viewHolder.mGserviceImage2 = (ImageView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_gservice_image2","id"));
        	
        	//user
        	viewHolder.mUser_name = (TextView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_user_name","id"));
        	viewHolder.mUser_content = (TextView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_user_content","id"));
        	viewHolder.mUser_time = (TextView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_user_time","id"));
        	
        	viewHolder.mUserImage1 = (ImageView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_user_image1","id"));
        	viewHolder.mUserImage2 = (ImageView)convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_user_image2","id"));
           
            convertView.setTag(viewHolder);
        } 
        else 
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        
        // Runs for new and reused rows alike, so each field must be set or hidden on every bind to
        // avoid showing a previous item's data.
        setReplyView(pos,viewHolder);
        
        return convertView;
    }
    
    /**
     * Holds the views of both halves, because each row layout contains both and setReplyView shows
     * only one.
     */
    public static class ViewHolder {
    	
    	public LinearLayout mUser_layout,mGservice_layout;
    	
        public TextView mGservice_name,mGservice_content,mGservice_time;
        
        public ImageView mGserviceImage1,mGserviceImage2;
        
        public TextView mUser_name,mUser_content,mUser_time;
        public ImageView mUserImage1,mUserImage2;
    }
    
	private void setReplyView(int pos, ViewHolder viewHolder) 
	{
		// The click listeners look up the URL by position when clicked, through getDisplayImage,
		// rather than capturing mImage1 or mImage2.
		final int mPos = pos;

		JSONObject mData = getItem(pos);

		
		
		// getInt and getString throw when a key is absent. The catch prints the trace, and the row
		// keeps whatever was set before the failing read.
		try {
			String mImage1 =""; 
			String mImage2 =""; 

			//1 user quesiton 2 gm reply
			int replayType = mData.getInt("replayType");

			// Type 1 fills the user half and type 2 the service half. Both branches read the same
			// keys: roleName, detail, replayTime, url1 and url2.
			if  (replayType == 1)// user
			{
				viewHolder.mGservice_layout.setVisibility(View.GONE);
				viewHolder.mUser_layout.setVisibility(View.VISIBLE);
	
				String mUserName = mData.getString("roleName");
				viewHolder.mUser_name.setText(mUserName);
				
				String mUserContent = mData.getString("detail");
			  // The detail is rendered as HTML, and the movement method set below makes links in
			  // it clickable.
			  viewHolder.mUser_content.setText(Html.fromHtml(mUserContent));
				String mUserTime = mData.getString("replayTime");
				viewHolder.mUser_time.setText(mUserTime);
				
				mImage1 = mData.getString("url1");
				mImage2 = mData.getString("url2");
				
				viewHolder.mUser_content.setMovementMethod(LinkMovementMethod.getInstance()); 
				
				// A thumbnail is shown only when its URL passes IsNull. Otherwise it is hidden,
				// which also hides a reused row's earlier image.
				if (!Brasaria_Statics.IsNull(mImage1))
				{
					viewHolder.mUserImage1.setVisibility(View.VISIBLE);

					// Thumbnails pass 128 to the loader, while the large-image dialog passes 512.
					mImageLoader.DisplayImage(mImage1,viewHolder.mUserImage1,128);
					// The listener is replaced on every bind, so a reused row opens the image for
					// its current position.
					viewHolder.mUserImage1.setOnClickListener(new View.OnClickListener() 
					{	          				        		
		        		@Override
		        		public void onClick(View v) {
		        			
		        			// The URL is read again from the item at click time rather than taken
		        			// from the local variable.
		        			String mImageUrl = getDisplayImage(1,mPos);
		        						
		        			DisplayLargeImage mDisplayLargeImage = 
		        					new DisplayLargeImage(Brasaria_OpService_Activity.mOpService_Activity,
		        							Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, "brasaria_service_question_style", "style"),mImageUrl);
		        						
		        			mDisplayLargeImage.show();
		        					
		        		}
		        	});  
				}
				else
					viewHolder.mUserImage1.setVisibility(View.GONE);
				
				if (!Brasaria_Statics.IsNull(mImage2))
				{
					viewHolder.mUserImage2.setVisibility(View.VISIBLE);
					mImageLoader.DisplayImage(mImage2,viewHolder.mUserImage2,128);
					viewHolder.mUserImage2.setOnClickListener(new View.OnClickListener() 
					{	          				        		
		        		@Override
		        		public void onClick(View v) {
		        			
		        			String mImageUrl = getDisplayImage(2,mPos);
		        						
		        			DisplayLargeImage mDisplayLargeImage = 
		        					new DisplayLargeImage(Brasaria_OpService_Activity.mOpService_Activity,
		        							Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, "brasaria_service_question_style", "style"),mImageUrl);
		        						
		        			mDisplayLargeImage.show();
		        					
		        		}
		        	});  
				}
				else
					viewHolder.mUserImage2.setVisibility(View.GONE);
				
				
			}
			else if (replayType == 2) //GM
			{
				// Mirrors the user branch for service replies, with the same keys and the same
				// thumbnail and click handling.
				viewHolder.mUser_layout.setVisibility(View.GONE);
				viewHolder.mGservice_layout.setVisibility(View.VISIBLE);
				
				String mGserviceName = mData.getString("roleName");
				 viewHolder.mGservice_name.setText(mGserviceName);
				String mGserviceContent = mData.getString("detail");
				 viewHolder.mGservice_content.setText(Html.fromHtml(mGserviceContent));
				String mGserviceTime = mData.getString("replayTime");
				 viewHolder.mGservice_time.setText(mGserviceTime);
				
				mImage1 = mData.getString("url1");
				mImage2 = mData.getString("url2");
				 
				 viewHolder.mGservice_content.setMovementMethod(LinkMovementMethod.getInstance()); 
					
				 if (!Brasaria_Statics.IsNull(mImage1))
				 {
					viewHolder.mGserviceImage1.setVisibility(View.VISIBLE);
					
					mImageLoader.DisplayImage(mImage1,viewHolder.mGserviceImage1,128);
					
					viewHolder.mGserviceImage1.setOnClickListener(new View.OnClickListener() 
					{	          				        		
		        		@Override
		        		public void onClick(View v) {
		        			
		        			String mImageUrl = getDisplayImage(1,mPos);
		        						
		        			DisplayLargeImage mDisplayLargeImage = 
		        					new DisplayLargeImage(Brasaria_OpService_Activity.mOpService_Activity,
		        							Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, "brasaria_service_question_style", "style"),mImageUrl);
		        						
		        			mDisplayLargeImage.show();
		        					
		        		}
		        	});     
				 }
				 else
					viewHolder.mGserviceImage1.setVisibility(View.GONE);
				 
				 if (!Brasaria_Statics.IsNull(mImage2))
				 {
					viewHolder.mGserviceImage2.setVisibility(View.VISIBLE);
					mImageLoader.DisplayImage(mImage2,viewHolder.mGserviceImage2,128);
					viewHolder.mGserviceImage2.setOnClickListener(new View.OnClickListener() 
					{	          				        		
		        		@Override
		        		public void onClick(View v) {
		        			
		        			String mImageUrl = getDisplayImage(2,mPos);
		        						
		        			DisplayLargeImage mDisplayLargeImage = 
		        					new DisplayLargeImage(Brasaria_OpService_Activity.mOpService_Activity,
		        							Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, "brasaria_service_question_style", "style"),mImageUrl);
		        						
		        			mDisplayLargeImage.show();
		        					
		        		}
		        	});    
				 }
				 else
					viewHolder.mGserviceImage2.setVisibility(View.GONE);
			}
	
		} catch (Exception e) {
				e.printStackTrace();
		}
		
	}
	
	/**
	 * An index of 1 reads "url1", and any other value reads "url2". If the read fails, it returns
	 * "".
	 */
	private String getDisplayImage(int imageIndex,int pos)
	{
	    // pos is the final copy taken when the row was filled, so it names the item the row showed
	    // at bind time.
	    JSONObject mData = getItem(pos);
	    
	    String mUrl = "";
	    
	    try 
	    {
	    	if (imageIndex == 1)
	    		mUrl = mData.getString("url1");
	    	else
			    mUrl = mData.getString("url2");
		} catch (Exception e) {
				e.printStackTrace();
		}

		return mUrl; 
	}
	

	
	/**
	 * An inner class, so it can use the enclosing adapter's mImageLoader. Its content is built in
	 * code rather than from a layout resource.
	 */
	class DisplayLargeImage extends Dialog
	{
		String mImageUrl = "";

	    public DisplayLargeImage(Context context, int theme,String url) {
	        super(context, theme);
	        
	        mImageUrl = url;
	    }

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Logs.i("info","DisplayLargeImage onCreate");
		
			// Both views are created on the static activity reference rather than the dialog's own
			// context.
			LinearLayout layout = new LinearLayout(Brasaria_OpService_Activity.mOpService_Activity);
				
			ImageView imageView = new ImageView(Brasaria_OpService_Activity.mOpService_Activity);

			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			
		 	// 10dp top and bottom margins. At density 2.0, 10 × 2.0 + 0.5 = 20.5, which the cast
		 	// truncates to 20 pixels.
		 	int topMargin = dip2px(Brasaria_OpService_Activity.mOpService_Activity, 10.0f);
		 	int bottomMargin = dip2px(Brasaria_OpService_Activity.mOpService_Activity, 10.0f);

		 	params.setMargins(0, topMargin, 0, bottomMargin);
		 				    				
		 	layout.setGravity(Gravity.CENTER);
		 	layout.setLayoutParams(params);
							

			Logs.i("info","mUserImage1 onCreate mImageUrl =" + mImageUrl);
			
			// Loading starts before the image view is attached to the dialog.
			mImageLoader.DisplayImage(mImageUrl,imageView,512);
			
			// FIT_XY stretches the image on both axes to fill the view, so its aspect ratio is not
			// kept.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				
			imageView.setLayoutParams(imageParams);
		
			layout.addView(imageView);

			setContentView(layout);
		}
		

		/**
		 * The same rounding conversion as the reply dialog's dip2px.
		 */
		private int dip2px(Context context, float dpValue) {  
			float scale = context.getResources().getDisplayMetrics().density;  
			return (int) (dpValue * scale + 0.5f);  
		}
		

	}
	

}
