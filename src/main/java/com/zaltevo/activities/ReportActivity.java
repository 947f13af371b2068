/*
 * Displays the saved report.html for the homework id in the intent in a WebView, loaded directly
 * from the current user's folder; the back button just finishes.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import com.zaltevo.App;
import com.zaltevo.R;

public class ReportActivity extends Activity implements OnClickListener {
	
	WebView wv;
	App mApp;
	String mHworkId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_report);
		
				mApp = (App)getApplication();
		mHworkId = getIntent().getStringExtra("homeworkId");
		wv = (WebView)findViewById(R.id.wv_report);
		// Loads the file without an existence check; ReadMessageActivity opens this screen only
		// after finding or writing that file.
		wv.loadUrl("file://" + mApp.getCurrentUser().getUserPath() + "/" + mHworkId + "/report.html");
		
		findViewById(R.id.btn_report_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		this.finish();
	}
}
