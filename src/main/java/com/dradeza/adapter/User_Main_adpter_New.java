/*
 * Backs a fixed ten-cell home menu in which each position pairs a title in titles with a drawable
 * id in images. getView draws the rounded icon and title for a cell and shows a "new" badge on
 * three cells when their slot in refreshICO is non-empty. It also wires a click that calls
 * gotoclasspage. gotoclasspage picks the target screen and extras from the drawable id and clears
 * that cell's badge slot. It then calls notifyDataSetChanged so the grid redraws without the
 * badge. refreshICO is the caller's own array reference, so those clears are visible to the
 * caller.
 */
package com.dradeza.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.obj.AsyncImageLoader;
import com.dradeza.sdx.tools.FormatTools;
import com.dradeza.sdx.ui.GridView_class;
import com.dradeza.sdx.ui.List_Index_Class;

public class User_Main_adpter_New extends BaseAdapter {

	/** 构造器中会传入的 */
	private Context mContext;
	private LayoutInflater mInflater;
	/** 标题集合 */
	private String[] titles = { "校园概况", "东林新闻", "招聘信息", "一键订餐", "校园惠购",
			"失物招领", "二手交易", "休闲娱乐", "出行服务", "生活提示" };

	/**
	 * Shared touch effect: on press it tints the background with a grayscale matrix, and on
	 * release, move or cancel it restores the identity matrix. Returning false leaves the event
	 * unconsumed, so click handling on the same view still runs.
	 */
	public static final View.OnTouchListener TouchLight = new View.OnTouchListener() {
		// Every colour row uses the same weights, so R, G and B all become one luminance value and
		// alpha is kept. For example, pure red (255,0,0) becomes about 78.5 in each channel (0.308
		// × 255).
		public final float[] BT_SELECTED = new float[]{
				0.308f,0.609f,0.082f,0,0,
				0.308f,0.609f,0.082f,0,0,
				0.308f,0.609f,0.082f,0,0,
				0,0,0,1f,0
				};
		// Identity 4x5 colour matrix, which leaves every pixel unchanged and undoes the grayscale
		// tint.
		public final float[] BT_NOT_SELECTED=new float[]{
				1f,0,0,0,0,
				0,1f,0,0,0,
				0,0,1f,0,0,
				0,0,0,1f,0
				};
				public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_DOWN){
								v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
								v.setBackgroundDrawable(v.getBackground());
						}
						else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_MOVE || event.getAction()==MotionEvent.ACTION_CANCEL){
							v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
							v.setBackgroundDrawable(v.getBackground());
						}

			return false;
				}
	};
	
	/** 图片集合文件 */
	public final int[] images = new int[] { R.drawable.home_ico1, R.drawable.home_ico2,
			R.drawable.home_ico3, R.drawable.home_ico4, R.drawable.home_ico5,
			R.drawable.home_ico8, R.drawable.home_ico7, R.drawable.home_ico10,
			R.drawable.home_ico6,R.drawable.home_ico9 };
	/**
	 * Badge flags from the caller, read at index 0 for the news cell, 1 for the jobs cell and 2
	 * for the second-hand cell, so the array needs at least three slots. A slot that is non-null
	 * and non-empty shows the badge, and gotoclasspage sets it to "" once that cell is opened.
	 */
	String[] refreshICO;
	Resources r;

	public User_Main_adpter_New(Context context,String[] refreshICO) {
		mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		r = context.getResources();
		this.refreshICO = refreshICO;
	}

	/**
	 * The cell count comes from titles; images must have the same length and order because both
	 * are indexed by the same position.
	 */
	public int getCount() {
		return titles.length;
	}

	/**
	 * Cells are addressed only by position, so no item object is exposed.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.item_main, parent, false);
		}
		ImageView imageView = ((ImageView) v.findViewById(R.id.item_img));
		
		
		ImageView imViewICO = ((ImageView) v.findViewById(R.id.imageView1));

		// The badge is chosen by drawable id rather than position. home_ico2, home_ico3 and
		// home_ico7 sit at positions 1, 2 and 6. The final else must set GONE because a recycled
		// convertView may still carry VISIBLE from an earlier cell.
		if (images[position] == R.drawable.home_ico2 && refreshICO[0] != null && !refreshICO[0].equals("")) {
			imViewICO.setVisibility(View.VISIBLE);
		}else if (images[position] == R.drawable.home_ico3 && refreshICO[1] != null && !refreshICO[1].equals("")) {
			imViewICO.setVisibility(View.VISIBLE);
		}else if (images[position] == R.drawable.home_ico7 && refreshICO[2] != null && !refreshICO[2].equals("")) {
			imViewICO.setVisibility(View.VISIBLE);
		}else{
			imViewICO.setVisibility(View.GONE);
		}

		LinearLayout item_main_select = (LinearLayout) v.findViewById(R.id.item_main_select);
		// The listener is rebuilt on every bind so that it captures this call's position, even
		// when the view is recycled from another cell.
		item_main_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoclasspage(images[position],position);
			}
		});

		// The icon resource is decoded and rounded again on every getView call; nothing is cached
		// between binds.
		Bitmap roundCornerBitmap = AsyncImageLoader.toRoundCorner(
				BitmapFactory.decodeResource(r, images[position]), 15);
		imageView.setBackgroundDrawable(FormatTools
				.bitmap2Drawable(roundCornerBitmap));
		TextView textView = (TextView) v.findViewById(R.id.item_title);
		textView.setText(titles[position]);
		return v;
	}

	/**
	 * value is compared with entries of images, so the branch depends on the drawable and not on
	 * the index. position only selects the title extra. For example, position 8 gives images[8]
	 * (home_ico6), which opens GridView_class with ssid "5" and the title "出行服务".
	 */
	private void gotoclasspage(int value,int position){
		Intent intent = new Intent();
		intent.putExtra("title", titles[position]);
		// Only this first entry adds an "id" extra alongside ssid and tab.
		if (value == images[0]) {
			intent.setClass(mContext, GridView_class.class);
			intent.putExtra("ssid", "1");
			intent.putExtra("id", "1");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[1]) {
			// The badge slot is cleared before the launch; the notifyDataSetChanged at the end
			// then hides the badge when the grid redraws.
			refreshICO[0] = "";//记录新闻的已读状态
			intent.setClass(mContext, List_Index_Class.class);
			intent.putExtra("ssid", "9");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[2]) {
			refreshICO[1] = "";//记录招聘的已读状态
			intent.setClass(mContext, List_Index_Class.class);// 招聘信息
			intent.putExtra("ssid", "2");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);

		}else if (value == images[3]) {
			intent.setClass(mContext, GridView_class.class);// 一键订餐
			intent.putExtra("ssid", "3");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[4]) {
			intent.setClass(mContext, GridView_class.class);// 校园惠购
			intent.putExtra("ssid", "4");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[8]) {
			intent.setClass(mContext, GridView_class.class);// 出行服务
			intent.putExtra("ssid", "5");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[6]) {
			refreshICO[2] = "";//记录二手的已读状态
			intent.setClass(mContext, List_Index_Class.class);// 二手交易
			intent.putExtra("ssid", "6");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[7]) {
			intent.setClass(mContext, GridView_class.class);// 休闲娱乐
			intent.putExtra("ssid", "10");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[5]) {
			intent.setClass(mContext, List_Index_Class.class);// 失物招领
			intent.putExtra("ssid", "7");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}else if (value == images[9]) {
			intent.setClass(mContext, GridView_class.class);// 生活提示
			intent.putExtra("ssid", "8");
			intent.putExtra("tab", "page");
			mContext.startActivity(intent);
		}
		// This runs whether or not any branch matched, so the grid is redrawn after every click.
		notifyDataSetChanged();
	}
}
