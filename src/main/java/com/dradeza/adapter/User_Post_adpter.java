/*
 * Shows a user's posts from a list of maps and inflates a fresh row for every position. Each row
 * is bound from the from keys to the to view ids in the same way as SimpleAdapter. A row also gets
 * a "new" marker when its id appears in a refreshtimeTAB list chosen by mAction, plus a delete
 * button. Delete runs the request on a background thread, which stores the result in result_str
 * and the row index in Temp_position. The thread then posts message 1 to mHandler, which closes
 * the progress dialog and removes the row on the main thread if a result came back.
 */
package com.dradeza.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.refreshtimeTAB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User_Post_adpter extends SimpleAdapter implements View.OnClickListener {

	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private int[] mTo;
	private String[] mFrom;
	private ViewBinder mViewBinder;
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private int mImgpixels = 15;
	private Context mContext;
	private String mAction;
	private LayoutInflater mInflater;
	private String musercode;
	
	/**
	 * Message 1 arrives after a delete request has finished; the handler reads result_str and
	 * Temp_position, which del_pl and its thread set beforehand.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				fun.Cancel();
				// A non-null result is treated as a successful delete. The row is removed from
				// mData, which is the list the caller passed in, so the caller's list shrinks too.
				if (result_str!=null) {
					//已删除
					mData.remove(Temp_position);
					User_Post_adpter.this.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
	Result_str result_str;
	int Temp_position;

	public User_Post_adpter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to,String usercode,String action) {
		super(context, data, resource, from, to);
		
		this.musercode = usercode;
		mContext = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mAction = action;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is always inflated, so no marker visibility or
		// listener from an earlier row can carry over.
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent,
			int resource) {
		View v;
		v = mInflater.inflate(resource, parent,false);
		bindView(position, v);
		return v;
	}

	private void bindView(final int position, final View view) {
		final Map dataSet = mData.get(position);

		// A null map leaves the freshly inflated row unbound.
		if (dataSet == null) {
			return;
		}
		final ViewBinder binder = mViewBinder;
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;
		Button button = (Button) view.findViewById(R.id.user_post_del_button);
		ImageView imageView_ico = (ImageView) view.findViewById(R.id.imageView_ico);
		ArrayList<String> show_new_ico=null;
		// mAction selects the id list for the marker: "repost", "allxhb", "alltieba", "allesjy"
		// and "allswzl" each map to their own list. Any other action shows no marker.
		if (mAction.equals("repost")) {
			show_new_ico = refreshtimeTAB.grnewspl;
		}
		if (mAction.equals("allxhb")) {
			show_new_ico = refreshtimeTAB.grxhb;
		}
		if (mAction.equals("alltieba")) {
			show_new_ico = refreshtimeTAB.grtieba;
		}
		if (mAction.equals("allesjy")) {
			show_new_ico = refreshtimeTAB.gresjy;
		}
		if (mAction.equals("allswzl")) {
			show_new_ico = refreshtimeTAB.grswzl;
		}
		if (show_new_ico!=null && show_new_ico.size()>0) {
			for (int i = 0; i < show_new_ico.size(); i++) {
				// The marker appears when the row's "id" equals any string in the list. A row
				// without an "id" throws here whenever the list is non-empty.
				if (show_new_ico!=null && dataSet.get("id").equals(show_new_ico.get(i))){
					imageView_ico.setVisibility(View.VISIBLE);
				}
			}
		}
		// The delete button is hidden only when musercode is non-empty and differs from the
		// logged-in user. An empty musercode keeps the button, and so does the user's own code.
		if(!musercode.equals(Get_userinfo.usercode) && !musercode.equals("")){
			button.setVisibility(View.GONE);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				del_pl(mData,dataSet,position);
			}
		});
		
		// Binding order per view: the binder first if one is set, then a Boolean for Checkable
		// views, then text for TextViews. Any other view type throws.
		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);

			if (v != null) {
				final Object data = dataSet.get(from[i]);
				// A missing value is bound as an empty string.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}

				if (!bound) {
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else if (v instanceof TextView) {
							setViewText((TextView) v, text);
						} else {
							throw new IllegalStateException(v.getClass().getName() +
									" should be bound to a Boolean, not a " +
									(data == null ? "<unknown type>" : data.getClass()));
						}
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof Button) {
						// Button 不绑定数据
					} else {
						throw new IllegalStateException(v.getClass().getName() +
								" is not a " +
								" view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}
	
	private void del_pl(List<? extends Map<String, ?>> mData,final Map dataSet,final int position){
		// The position is stored before the thread starts because the handler later removes that
		// index from mData.
		Temp_position = position;
		// Opens a progress dialog, which the handler closes with fun.Cancel once message 1
		// arrives.
		fun.Show(mContext,"删除中...");
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("action", "del");
				map.put("usercode", Get_userinfo.Getusercode(mContext));
				// The server identifies the post by the row's "id", together with the current
				// user's code and the action "del".
				map.put("id", dataSet.get("id")+"");
				result_str = fun.PullParserXmlString(mContext, apiurl.GetuserPosturl, map);
				// The message is sent whatever the result, so the progress dialog is closed even
				// when result_str is null.
				mHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	public void onClick(View v) {
		
	}

}
