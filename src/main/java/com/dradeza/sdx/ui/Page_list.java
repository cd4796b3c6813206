/*
 * Shows one page in a WebView, loaded from apiurl.pagelisturl with the id and ssid that
 * Title_string reads from the launching intent. The intent field is pre-filled with ssid, id and
 * title and reused to open the comment list (List_pl) or the reply screen (Reply_Post). A reply
 * started with request code 2000 opens the comment list only when it returns RESULT_OK. The
 * progress dialog shown in onCreate and on refresh is cancelled by WebChromeClient1 once progress
 * reaches 80, and page JavaScript calls back through the object registered as "js".
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeza.sdx.R;
import com.dradeza.sdx.config.apiurl;
import com.dradeza.sdx.fun.fun;
import com.dradeza.sdx.obj.Title_string;

public class Page_list extends Activity implements View.OnClickListener {
	WebView webView;
	ImageView btn_back;
	Button topbar_button;
	String url;
	LinearLayout view_reply;
	LinearLayout linearLayout;

	ImageView imgView;

	Title_string title_string;

	/**
	 * Extras persist across launches, so a tab written by one path stays for later ones; after
	 * reply_post sets tab news, tapping view_reply opens List_pl with tab news.
	 */
	Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 使用自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_list);
		// 注意该方法一定要在setContentView之后执行，否则没有效果
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.topbar);
		title_string = new Title_string(getIntent());
		// For example, id 12 and ssid 3 give pagelisturl?id=12&ssid=3; the values are appended
		// without URL encoding.
		url = apiurl.pagelisturl + "?id=" + title_string.getId() + "&ssid="
				+ title_string.getSsid();
		Log.i("TAG", "url:" + url);
		intent.putExtra("ssid", title_string.getSsid());
		intent.putExtra("id", title_string.getId());
		intent.putExtra("title", title_string.getTitle());
		fun.Show(this, "加载中...");
		TextView textView = (TextView) findViewById(R.id.titlebarview);
		textView.setText(title_string.getTitle());

		btn_back = (ImageView) findViewById(R.id.topbar_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		topbar_button = (Button) findViewById(R.id.topbar_button);
		topbar_button.setVisibility(View.VISIBLE);
		topbar_button.setOnClickListener(this);
		topbar_button.setText("刷新");
		webView = (WebView) findViewById(R.id.webViewc);
		webView.setWebChromeClient(new WebChromeClient1());
		webView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with the bundled asset 404.html.
				webView.loadUrl("file:///android_asset/404.html");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http链接交给外部浏览器打开，其余在本页加载
				if (url.indexOf("http://") == 0) {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(it);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// Without network the WebView prefers cached content; otherwise it uses the default cache
		// policy.
		int isCacheModeCode = WebSettings.LOAD_DEFAULT;
		// 判断是否有网
		if (!fun.checkNet(this)) {
			isCacheModeCode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
		}
		webView.getSettings().setCacheMode(isCacheModeCode);

		// Page scripts reach the methods of the returned object as js.<name>, for example
		// js.callphone(number).
		webView.addJavascriptInterface(webViewObject(), "js");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl(url);
		webView.requestFocus();
		view_reply = (LinearLayout) findViewById(R.id.view_reply);
		view_reply.setOnClickListener(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2000:
			// 回调的地方：回复了才打开评论列表
			if (resultCode != RESULT_OK) {
				break;
			}
			intent.putExtra("tab", "page");
			intent.setClass(Page_list.this, List_pl.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		} else if (v == topbar_button) {
			// Hides the page while the dialog is shown, then makes it visible again before
			// reloading the same url.
			webView.setVisibility(View.GONE);
			fun.Show(this, "刷新中..");
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		} else if (v == view_reply) {
			intent.setClass(this, List_pl.class);
			startActivity(intent);
		} else if (v == imgView) {
			intent.setClass(this, Reply_Post.class);
			startActivityForResult(intent, 2000);
		}
	}

	// 加载进度显示
	public class WebChromeClient1 extends WebChromeClient {
		// 重写根据进度监听事件
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 80) {// 进度达到80时移除加载提示框
				fun.Cancel();
			}

			super.onProgressChanged(view, newProgress);
		}
	}

	// 供网页JS调用的对象
	public Object webViewObject() {
		return new Object() {

			public String HtmlcallJava(final String param) {
				Intent i = new Intent();
				i.setClass(Page_list.this, List_user_info.class);
				i.putExtra("usercode", param);
				startActivity(i);
				return param;
			}

			public String listimg(final String param) {
				Intent i = new Intent();
				i.setClass(Page_list.this, List_images.class);
				i.putExtra("url", param);
				startActivity(i);
				return param;
			}

			public String callphone(final String param) {
				Log.i("TAG", "urlurl:" + param);
				// ACTION_DIAL opens the dialer with the number filled in through a tel: URI; it
				// does not place the call.
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",
						param, null));
				startActivity(i);
				return param;
			}

			public String reply_post(final String param) {
				// "0" opens the comment list with tab page; any other value opens the reply screen
				// with tab news under request code 2000, handled in onActivityResult.
				if(param.equals("0")){
					intent.putExtra("tab", "page");
					intent.setClass(Page_list.this, List_pl.class);
					startActivity(intent);
				}else{
					intent.putExtra("tab", "news");
					intent.setClass(Page_list.this, Reply_Post.class);
					startActivityForResult(intent, 2000);
				}
				return param;
			}

		};
	}

}
