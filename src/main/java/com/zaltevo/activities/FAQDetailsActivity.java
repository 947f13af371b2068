/*
 * Shows one FAQ entry, which FAQActivity passes in as the faq_question and faq_answer extras. Both
 * strings are rendered as HTML, and LinkMovementMethod makes any links in them tappable.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zaltevo.R;

public class FAQDetailsActivity extends Activity implements View.OnClickListener {

	String mAnswer, mQuestion;
	TextView mTvAnswer, mTvQuestion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_details);
		findViewById(R.id.btn_faq_details_back).setOnClickListener(this);
		mAnswer = getIntent().getStringExtra("faq_answer");
		mQuestion = getIntent().getStringExtra("faq_question");
		mTvAnswer = (TextView) findViewById(R.id.tv_faq_answer);
		mTvQuestion = (TextView) findViewById(R.id.tv_faq_question);

		mTvAnswer.setText(Html.fromHtml(mAnswer));
		mTvQuestion.setText(Html.fromHtml(mQuestion));
		mTvAnswer.setMovementMethod(LinkMovementMethod.getInstance());
		mTvQuestion.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Only the back button is registered with this listener, so any click finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

}
