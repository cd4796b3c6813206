/*
 * Shows the "phoneNumber" string from the launching Intent in one text view.
 */
package com.dradeza.sdx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dradeza.sdx.R;

public class Ad extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad);
		Intent intent=this.getIntent();
		String phoneNumber=intent.getStringExtra("phoneNumber");
		TextView aTextView=(TextView)findViewById(R.id.textView2);
		// If the extra is absent, getStringExtra gives null, and TextView treats a null text as
		// empty.
		aTextView.setText(phoneNumber);	
	}

	}
