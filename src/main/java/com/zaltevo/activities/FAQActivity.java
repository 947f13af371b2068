/*
 * Lists the FAQ questions and opens the matching answer when one is tapped. Questions and answers
 * come from two parallel string arrays, and a row's answer is found at the same index. The answers
 * array must therefore be at least as long as the questions array.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltevo.R;
import com.zaltevo.adapters.ClassesAdapter;

import java.util.ArrayList;

public class FAQActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	String[] mQuestions, mAnswers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		Resources res = getResources();
		mQuestions = res.getStringArray(R.array.questions);
		mAnswers = res.getStringArray(R.array.answers);
		ArrayList<ContentValues> items = new ArrayList<ContentValues>();
		for (int i = 0; i < mQuestions.length; i++) {
			ContentValues cv = new ContentValues();
			// Each question goes under the className key, so ClassesAdapter can be reused for the
			// list rows.
			cv.put("className", mQuestions[i]);
			items.add(cv);
		}

		ListView lv = (ListView) findViewById(R.id.lv_faq);
		lv.setAdapter(new ClassesAdapter(this, items));
		lv.setOnItemClickListener(this);
		findViewById(R.id.btn_faq_back).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent faq = new Intent(this, FAQDetailsActivity.class);
		// The list position indexes both arrays directly, so row 2 opens answers[2] with
		// questions[2].
		faq.putExtra("faq_answer", mAnswers[position]);
		faq.putExtra("faq_question", mQuestions[position]);
		startActivity(faq);
	}

	/**
	 * The back button is the only view given this listener, so any click closes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

}
