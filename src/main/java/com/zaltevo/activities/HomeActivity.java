/*
 * Start screen shown before login, leading to login, registration, a demo login, the FAQ and a
 * video. Login, join and demo finish this activity after starting the next one, so pressing back
 * from those screens does not return here. Help and video leave it on the stack.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zaltevo.R;

public class HomeActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_join).setOnClickListener(this);
		findViewById(R.id.btn_demo).setOnClickListener(this);
		findViewById(R.id.ib_help).setOnClickListener(this);
		findViewById(R.id.ib_show).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_login:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;

		case R.id.btn_join:
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
			break;

		case R.id.btn_demo:
			Intent intent = new Intent(this, LoginActivity.class);
			// The demo button reuses LoginActivity and passes a fixed userId extra.
			intent.putExtra("userId", "1000000000000000000000000000000000000000");
			startActivity(intent);
			finish();
			break;

		case R.id.ib_help:
			startActivity(new Intent(this, FAQActivity.class));
			break;

		case R.id.ib_show:
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("vnd.youtube://" + "1riH3iVBSL0")));
			} catch (ActivityNotFoundException e) {
				// no app on the phone opens the video link: the tap does nothing
			}
			break;

		default:
			break;
		}
	}
}
