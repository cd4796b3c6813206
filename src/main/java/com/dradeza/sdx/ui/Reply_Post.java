/*
 * Lets the user write and submit a post, with an optional photo, in a form shaped by
 * title_string.getUtype(): sendnews, jianba, black_board, or any other value (a reply). The submit
 * button runs CheckInfo, which copies the fields into Tpltxt, Tpltitle and Tpltel. It then either
 * submits at once or first hands the bitmap to fun.saveFile on a worker thread. mHandler turns
 * messages into main-thread steps: 0 and 1 start SubmitReplytxt, whose worker stores the server
 * reply in resultstr and sends 2, which parses the reply and shows the outcome.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Get_userinfo;
import com.dradeza.sdx.obj.Result_str;
import com.dradeza.sdx.obj.Title_string;
import com.dradeza.sdx.tools.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

// 回帖或新帖
public class Reply_Post extends Activity implements View.OnClickListener {
	ImageView imageView, imageCamera;
	EditText pltxt, pltitle, pltel;
	View view_pltel;
	LinearLayout LinearLayout_title,linearLayout1;
	Button button;
	Title_string title_string;
	String fromtxt, usercode,temptitle,filename,strFilePath;
	/**
	 * Tpltitle starts empty, so types without a title field still send an empty pltitle; Tpltxt
	 * and Tpltel are always filled by CheckInfo before any submit.
	 */
	String ServiceSaveFilename = "",Tpltel,Tpltxt,Tpltitle = "";// 保存至服务器的文件名
	private Bitmap bps = null;// 手机本地存储的图像
	Result_str resultstr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.reply_post);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.topbar);
		usercode = Get_userinfo.Getusercode(Reply_Post.this);
		title_string = new Title_string(getIntent());
		fromtxt = getIntent().getStringExtra("fromtxt");// 回复框发表的引用内容
		pltxt = (EditText) findViewById(R.id.pltxt);
		pltitle = (EditText) findViewById(R.id.pltitle);
		pltel = (EditText) findViewById(R.id.pltel);
		imageCamera = (ImageView) findViewById(R.id.imageCamera);
		imageCamera.setOnClickListener(this);
		view_pltel = findViewById(R.id.view_pltel);
		LinearLayout_title = (LinearLayout) findViewById(R.id.LinearLayout_title);
		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		// Each branch checks getUtype for null first; a null or unknown type falls through to the
		// reply title. Only sendnews and jianba make the title row visible, matching CheckInfo,
		// which requires a title only for those two.
		if ((title_string.getUtype()!=null)&&(title_string.getUtype().equals("sendnews"))) {
			temptitle="发布";//适用于发布信息
			LinearLayout_title.setVisibility(View.VISIBLE);
		}else if((title_string.getUtype()!=null)&&(title_string.getUtype().equals("jianba"))) {//建吧
			LinearLayout_title.setVisibility(View.VISIBLE);

			pltitle.setHint(R.string.jianba_title_hint);
			// The content box is hidden but pre-filled, so CheckInfo's 1–2000 length rule still
			// passes; e.g. usercode abc gives abc申请帖吧!! (9 chars), and even an empty usercode
			// gives 6.
			pltxt.setText(usercode+"申请帖吧!!");
			pltxt.setVisibility(View.GONE);
			linearLayout1.setVisibility(View.GONE);
			view_pltel.setVisibility(View.GONE);
			pltel.setVisibility(View.GONE);
			temptitle="建吧";
		} else if((title_string.getUtype()!=null)&&(title_string.getUtype().equals("black_board"))) {
			temptitle="写小黑板";
		}else{
			temptitle="回复";
		}
		TextView textView = (TextView) findViewById(R.id.titlebarview);
		textView.setText(temptitle);

		imageView = (ImageView) findViewById(R.id.topbar_back);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(this);

		button = (Button) findViewById(R.id.topbar_button);
		button.setVisibility(View.VISIBLE);
		button.setText("提交");
		button.setOnClickListener(this);

	}

	/**
	 * onStart also runs on return from the camera or album picker, so the name is regenerated then
	 * too; a submit uses whichever name was set last.
	 */
	protected void onStart() {
		super.onStart();
		// 每次进入页面生成新的上传文件名
		ServiceSaveFilename = "img_" + System.currentTimeMillis() + ".png";
	}

	@Override
	public void onClick(View v) {
		if (v == imageView) {
			finish();
		}else if (v == imageCamera) {
			String[] menus = { "相册上传", "拍照上传" };
			new AlertDialog.Builder(this).setItems(menus, listener_dialog)
					.show();
		} else if (v == button) {
			// CheckInfo must run first because it fills Tpltxt, Tpltel and Tpltitle, which the
			// submit thread reads.
			if (CheckInfo()) {
				fun.Show(this, "正在提交...");
				// Without a photo, message 0 submits with an empty img. With one, the bitmap is
				// saved under ServiceSaveFilename off the main thread and mHandler is passed
				// along; the handler's case 1 submits with that name.
				if (bps==null) {
					mHandler.sendEmptyMessage(0);
				}else {//有上传照片
					new Thread() {
						public void run() {
							fun.saveFile(bps,ServiceSaveFilename, mHandler);
						}
					}.start();
				}

			}
		}
	}

//相册选图片或启动拍照返回后的图片处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        FileUtils fileUtils=new FileUtils();
		// The request codes must match the ones the picker was started with. A cancelled camera
		// shot keeps the earlier bitmap because RESULT_OK is required, while the album branch only
		// requires data to be non-null.
		if (requestCode == 567010 && resultCode == RESULT_OK) {// 拍照，取消时保留原来的图片
			bps=fileUtils.getimage(fun.filename, 800);
			imageCamera.setImageBitmap(bps);  // 将图片显示到ImageView中

		} else if (requestCode == 567011) {// 相册
			if (data!=null) {
				bps=fileUtils.getimage(fun.ActivityResultImagesPath(this, data), 800);
				if (bps != null) {
					imageCamera.setImageBitmap(bps);  // 将图片显示到ImageView中
				}
			}
		}
	}

	DialogInterface.OnClickListener listener_dialog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the menu index, following the order of menus in onClick: 0 for album, 1 for
			// camera.
			fun.setPhotoSource(Reply_Post.this, which);
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 and 1 start the submit thread; 2 arrives from that thread once resultstr is
			// filled, so dialogs are built on the main thread.
			switch (msg.what) {
			case 0:
				SubmitReplytxt();
				break;
			case 1:
				SubmitReplytxt(ServiceSaveFilename);
				break;
			case 2:
				String[] resultMsg =fun.checkdomxml(Reply_Post.this,resultstr,false);
				showMsg(resultMsg[0],resultMsg[1]);
				break;
		}
	}
};
	private void showMsg(String resultcode,final String msg) {
		fun.Cancel();
		// Success shows a dialog whose OK button sets RESULT_OK and finishes, so the caller can
		// react. Any other code shows msg and leaves the form filled for another try.
		if (resultcode.equals("1")) {
			Dialog dialoginfo = new AlertDialog.Builder(Reply_Post.this)
					.setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(msg + "").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									setResult(RESULT_OK);
									finish();
								}
							}).create();// 创建对话框
			dialoginfo.show();
		} else {
			fun.showMsg(Reply_Post.this,msg,false);
		}
	}
	/**    提交回复内容
	 */
	private void SubmitReplytxt() {
		SubmitReplytxt("");
	}

	/**
	 * FilenameStr is empty for a text-only submit. Every request uses action addpl, and the text
	 * fields are URL-encoded as UTF-8 before going into the map.
	 */
	private void SubmitReplytxt(final String FilenameStr) {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("action", "addpl");
					params.put("id", title_string.getId()+"");
					// ssid prefers getId and falls back to getSsid only when id is null.
					if (title_string.getId()!=null) {
						params.put("ssid", title_string.getId()+"");
					}else {
						params.put("ssid", title_string.getSsid()+"");
					}
					// A quote is sent only when fromtxt is non-empty, together with the quoted
					// author's usercode and id taken from getLouzhustr.
					if (fromtxt!=null&&!fromtxt.equals("")) {
						params.put("fromtxt", URLEncoder.encode(fromtxt, "utf-8"));
						params.put("reusercode",title_string.getLouzhustr().getString("usercode"));
						params.put("reid",title_string.getLouzhustr().getString("id"));
					}
					params.put("tab", title_string.getTab());
					params.put("utype", title_string.getUtype());
					params.put("img",FilenameStr);
					// The usercode is read again here instead of reusing the field set in
					// onCreate, so a login made through CheckInfo's redirect is picked up.
					params.put("usercode", URLEncoder.encode(Get_userinfo.Getusercode(Reply_Post.this), "utf-8"));
					params.put("pltxt", URLEncoder.encode(Tpltxt, "utf-8"));
					params.put("pltitle", URLEncoder.encode(Tpltitle, "utf-8"));
					params.put("pltel", URLEncoder.encode(Tpltel, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// This network call blocks only the worker thread. resultstr is written before
				// message 2 is sent, so the handler sees the new value.
				resultstr = fun.PullParserXmlString(Reply_Post.this,apiurl.ReplySubmiturl, params);
				mHandler.sendEmptyMessage(2);// 返回主线程更新数据
			}
		}.start();
	}
	//判断输入内容
	private boolean CheckInfo() {
		Tpltxt =pltxt.getText().toString();
		Tpltel= pltel.getText().toString();

		// The title limit applies only to sendnews and jianba; e.g. an empty title (length 0) or
		// one of 51 chars fails, moves focus to the field and returns false.
		if (title_string.getUtype()!=null&&
				((title_string.getUtype().equals("sendnews"))
				||title_string.getUtype().equals("jianba"))) {//发布
			Tpltitle= pltitle.getText().toString();
			if (Tpltitle.length() < 1 || Tpltitle.length() > 50) {
				pltitle.setFocusableInTouchMode(true);
				pltitle.requestFocus();
				fun.showMsg(Reply_Post.this, "标题长度应该在1-50之间！",false);
				return false;
			}
		}
		if (Tpltxt.length() < 1 || Tpltxt.length() > 2000) {
			pltxt.setFocusableInTouchMode(true);
			pltxt.requestFocus();
			fun.showMsg(Reply_Post.this, "内容长度应该在1-2000之间！",false);
			return false;
		}
		// Login is checked last, after the text is valid. With no usercode, User_Login opens with
		// gotoclass close, so a successful login finishes it and returns here, where the user
		// presses submit again.
		if (Get_userinfo.Getusercode(Reply_Post.this).equals("")) {
			Map<String, String> paramemap = new HashMap<String, String>();
			paramemap.put("gotoclass", "close");
			fun.gotoIntent(Reply_Post.this, User_Login.class, paramemap);
			return false;
		}
		return true;
	}
}
