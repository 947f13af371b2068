/*
 * Builds a searchable list that merges the user's server contacts, shared contacts, groups and
 * shared groups with e-mail addresses read from the phone's address book, and lets the user pick
 * recipients or invite people by e-mail. onCreate either reuses the list cached in App.sContacts
 * or starts ReadContacts, which fetches and merges in the background and then calls
 * workWithContacts to sort and bind the list. Typing in the search box rebuilds the shown rows
 * through populateBySearch. A tap opens a group screen, opens the invitation overlay, or toggles
 * the row in the static sSelected list, which the send button hands to the caller or to the
 * compose screen. Static fields shared with the inner tasks hold the selection, the current
 * overlay and the popoutVisible flag, which keeps at most one overlay active.
 */
package com.zaltevo.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zaltevo.App;
import com.zaltevo.R;
import com.zaltevo.adapters.ContactsAdapter;
import com.zaltevo.utils.Functions;
import com.zaltevo.utils.WriteDebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity implements
		OnItemClickListener, OnClickListener {
	/**
	 * True when the intent carries the boolean extra "type"; the selection is then returned to the
	 * caller through setResult instead of opening the compose screen, and an earlier selection is
	 * kept.
	 */
	private boolean					mCompose	= false;
	public static Activity			sActivity;
	/**
	 * Static, so it outlives one activity instance; onCreate clears it only outside compose mode.
	 * It holds the same ContentValues objects shown in the list, and contains/indexOf on it rely
	 * on ContentValues comparing by content.
	 */
	public static ArrayList<ContentValues> sSelected = new ArrayList<ContentValues>();
	private ArrayList<ContentValues> 	mContacts;
	private ContactsAdapter 		mAdapter;
	private EditText				mEtSearch;
	private App						mApp;
	public static View				sDialog;
	/**
	 * True while an overlay built by inviteContact or SendInvitation is showing; while it is set,
	 * inviteContact does nothing and taps on contact rows do not change the selection.
	 */
	public static boolean			popoutVisible	= false;
	/**
	 * Set once an invitation result has been shown; when true, ReadContacts neither adds nor hides
	 * its loading overlay, so the reload after an invitation runs behind the result dialog.
	 */
	public static boolean			refreshList 	= false;
	/**
	 * The rows currently bound to the adapter, either all contacts or the search matches;
	 * onItemClick positions index into this list, not into mContacts.
	 */
	private ArrayList<ContentValues> mShownContacts;
	public static Button 			sBtnSend;
	public static ListView 			sListView;
	public static LinearLayout 		sLlMain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though the search field could
		// take focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_contacts);
		mApp=(App)this.getApplication();
		sActivity=this;
		mCompose=this.getIntent().getBooleanExtra("type",false);
		
		
		sBtnSend = (Button) this.findViewById(R.id.btn_contacts_send);
		
		// Outside compose mode any earlier selection is discarded and the send button hidden; in
		// compose mode the selection from a previous visit is kept and the button stays visible
		// only if it holds at least one row.
		if(!mCompose) {
			sSelected=new ArrayList<ContentValues>();
			findViewById(R.id.btn_contacts_send).setVisibility(View.GONE);
		} else {
			if(sSelected.size()==0)
				findViewById(R.id.btn_contacts_send).setVisibility(View.GONE);
		}

		if(sSelected.size()==0) {
			findViewById(R.id.btn_contacts_send).setClickable(false);
		} else {
			findViewById(R.id.btn_contacts_send).setClickable(true);
		}
		
		mEtSearch=(EditText) findViewById(R.id.et_search_contacts);
		sListView=(ListView) findViewById(R.id.lv_contacts);
		sLlMain=(LinearLayout)findViewById(R.id.ll_contacts_main);
		
		findViewById(R.id.btn_contacts_back).setOnClickListener(this);
		findViewById(R.id.btn_contacts_send).setOnClickListener(this);
		findViewById(R.id.btn_invite_contact).setOnClickListener(this);
		
		// App.sContacts acts as a process-wide cache, so once it is filled later openings skip
		// both the network call and the address-book scan. With no connection the dialog's button
		// closes the activity.
		if(App.sContacts!=null) {
			workWithContacts();
		} else {
			if(Functions.isConnected())
				new ReadContacts().execute("");
			else Functions.noConnectionDialog(this, new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			}, sLlMain);
		}
		
	}
	
	/**
	 * onPreExecute shows a loading overlay on the UI thread, doInBackground fetches and merges
	 * into this task's own lists and then publishes them to App, and onPostExecute binds the list.
	 * The IOException result is always null.
	 */
	private class ReadContacts extends AsyncTask<String, Void, IOException> {
		/**
		 * Both strings are read from the outer activity's resources when the task object is
		 * created, on the thread that creates it.
		 */
		private String 	popupTitle = getString(R.string.app_name);
		private String 	popupText = getString(R.string.contacts_popup_text);
		ArrayList<ContentValues> contacts=new ArrayList<ContentValues>();
		ArrayList<ContentValues> shared_contacts=new ArrayList<ContentValues>();
		ArrayList<ArrayList<ContentValues>> groups = new ArrayList<ArrayList<ContentValues>>();
		ArrayList<ArrayList<ContentValues>> shared_groups = new ArrayList<ArrayList<ContentValues>>();
		ArrayList<ContentValues> groups_details=new ArrayList<ContentValues>();
		ArrayList<ContentValues> shared_groups_details=new ArrayList<ContentValues>();
		/**
		 * The loading overlay; it is created only when refreshList is false, and onPostExecute
		 * hides it under the same test, so the two checks must stay in step.
		 */
		View view;
		ArrayList<ContentValues> sim_contacts;
		
		@Override
		protected IOException doInBackground(String... params) {
			createContactsList();
			return null;
		}
		
		@Override
		protected void onPostExecute(IOException result) {
			if(!refreshList)
				this.view.setVisibility(View.GONE);
			// A null cache here means the server read failed on a first load, because
			// createContactsList returns before assigning App.sContacts; the dialog then gets no
			// click handler.
			if(App.sContacts!=null)
				workWithContacts();
			else Functions.noConnectionDialog(ContactsActivity.this, null, sLlMain);
		}
		
		@Override
		protected void onPreExecute() {
			if(!refreshList) {
				this.view=Functions.create_blue_dialog(ContactsActivity.this);
				TextView tv_title=(TextView) this.view.findViewById(R.id.tv_dialog_title);
				TextView tv_text=(TextView) this.view.findViewById(R.id.tv_dialog_text);
				tv_title.setText(popupTitle);
				tv_text.setText(popupText);
				this.view.findViewById(R.id.ll_dialog_bt_et).setVisibility(View.GONE);
				this.view.findViewById(R.id.ll_dialog_bt_bt).setVisibility(View.GONE);
				this.view.findViewById(R.id.ll_dialog_bt).setVisibility(View.GONE);
				
				sLlMain.addView(this.view);
			}	
		}
		
		private void createContactsList() {
			if(!getContactsFromServer())
				return; // the lists held so far are kept
			// App.sContacts is rebuilt with server and shared contacts before the address-book
			// rows are filtered, because checkUnicate compares against App.sContacts and must see
			// only server rows. Group detail rows are appended last so groups also appear as list
			// rows. sGroupsContacts and sGroupsDetails are filled in the same order, own groups
			// then shared, so members list i belongs to details row i; onItemClick depends on that
			// pairing.
			this.sim_contacts=getContacts(ContactsActivity.this);
			App.sContacts=new ArrayList<ContentValues>();
			App.sContacts.addAll(contacts);
			App.sContacts.addAll(shared_contacts);
			// After a removal the index steps back so the row that slid into slot i is tested too;
			// removing at i=2 moves the old row 3 to slot 2, which would be skipped without the
			// decrement.
			for(int i=0; i<sim_contacts.size(); i++) {
				if(!checkUnicate(sim_contacts.get(i))) {
					sim_contacts.remove(i);
					i--;
				}
			}
			App.sContacts.addAll(sim_contacts);
			App.sContacts.addAll(groups_details);
			App.sContacts.addAll(shared_groups_details);
			App.sGroupsContacts=new ArrayList<ArrayList<ContentValues>>();
			App.sGroupsDetails = new ArrayList<ContentValues>();
			App.sGroupsContacts.addAll(groups);
			App.sGroupsContacts.addAll(shared_groups);
			App.sGroupsDetails.addAll(groups_details);
			App.sGroupsDetails.addAll(shared_groups_details);
			
		}
		
		// true when no server contact already uses the local contact's e-mail
		private boolean checkUnicate(ContentValues cv) {
			// At this point every entry is a server contact and carries contact_mail_address; the
			// match is exact and case-sensitive, so "A@x" and "a@x" count as different addresses.
			for(int i=0; i<App.sContacts.size(); i++) {
				if(App.sContacts.get(i).getAsString("contact_mail_address").equals(cv.getAsString("tag_email"))) return false;
			}
			return true;
		}
		
		/**
		 * Sends one GET and parses the four arrays into this task's lists. A missing key or a
		 * network failure ends in a catch block and returns false, so rows parsed before the
		 * failure stay in the task's lists but are never published.
		 */
		private boolean getContactsFromServer() {
			try {
				String account_UID = mApp.getCurrentUser().getId();
				String sha1Password = mApp.getCurrentUser().getSha1Password();

				// The credentials travel as query parameters; the log line swaps the exact
				// password substring for asterisks before writing the URL.
				String url = "https://messaging.example/gateway20/alldata.php?op=getcontactslist&pver=2.2&pname=android";
				url += "&password=" + sha1Password;
				url += "&account_UID=" + account_UID;
				WriteDebug.log("Login URL: " + url.replace("&password=" + sha1Password, "&password=***"));

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse.getEntity());
				WriteDebug.log("Login response: " + jsonResp);
				JSONObject jsonObject = new JSONObject(jsonResp);	
				
				JSONArray contactsJArray = jsonObject.getJSONArray("contacts");
				
				// Each entry keeps its server fields under contact_ keys, and its screen name is
				// copied into tag_name because sorting and searching use tag_name only.
				for (int i = 0; i < contactsJArray.length(); i++) {
					ContentValues cv=new ContentValues();
					JSONObject json = contactsJArray.getJSONObject(i);
					cv.put("contact_UID", json.getString("contact_UID"));
					cv.put("contact_screen_name",json.getString("screen_name"));
					cv.put("contact_confirmed", json.getString("confirmed"));
					cv.put("contact_is_self", json.getString("is_self"));
					cv.put("contact_mail_address", json.getString("mail_address"));
					cv.put("tag_name", json.getString("screen_name"));
					contacts.add(cv);
				}
				
				// Shared contacts are parsed the same way as own contacts, with the same keys,
				// into their own list.
				JSONArray shared_contactsJArray = jsonObject.getJSONArray("shared_contacts");
				
				for (int i = 0; i < shared_contactsJArray.length(); i++) {
					ContentValues cv=new ContentValues();
					JSONObject json = shared_contactsJArray.getJSONObject(i);
					cv.put("contact_UID", json.getString("contact_UID"));
					cv.put("contact_screen_name",json.getString("screen_name"));
					cv.put("contact_confirmed", json.getString("confirmed"));
					cv.put("contact_mail_address", json.getString("mail_address"));
					cv.put("contact_is_self", json.getString("is_self"));
					cv.put("tag_name", json.getString("screen_name"));
					shared_contacts.add(cv);
				} 
				
				JSONArray groupsJArray = jsonObject.getJSONArray("groups");
				
				// For each group a details row (type "group", tag_name set to the group name) goes
				// into groups_details, and its members into groups at the same index. Member rows
				// carry no mail address or is_self.
				for (int i = 0; i < groupsJArray.length(); i++) {
					ContentValues group_details=new ContentValues();
					group_details.put("group_name", groupsJArray.getJSONObject(i).getString("group_name"));
					group_details.put("group_uid", groupsJArray.getJSONObject(i).getString("group_UID"));
					group_details.put("tag_name", groupsJArray.getJSONObject(i).getString("group_name"));
					group_details.put("type", "group");
					groups_details.add(group_details);
					JSONArray jArray= groupsJArray.getJSONObject(i).getJSONArray("group_contacts");
					ArrayList<ContentValues> arrayList=new ArrayList<ContentValues>();
					for(int j=0; j<jArray.length(); j++) {
						ContentValues cv=new ContentValues();
						JSONObject json = jArray.getJSONObject(j);
						cv.put("contact_UID", json.getString("contact_UID"));
						cv.put("contact_screen_name",json.getString("screen_name"));
						cv.put("contact_confirmed", json.getString("confirmed"));
						cv.put("tag_name", json.getString("screen_name"));
						arrayList.add(cv);
					}
					groups.add(arrayList);
				}
				
				JSONArray shared_groupsJArray = jsonObject.getJSONArray("shared_groups");
				
				// Same pairing as own groups, with type "shared_group", so
				// shared_groups_details[i] describes shared_groups[i].
				for (int i = 0; i < shared_groupsJArray.length(); i++) {
					ContentValues group_details=new ContentValues();
					group_details.put("group_name", shared_groupsJArray.getJSONObject(i).getString("group_name"));
					group_details.put("group_uid", shared_groupsJArray.getJSONObject(i).getString("group_UID"));
					group_details.put("tag_name", shared_groupsJArray.getJSONObject(i).getString("group_name"));
					group_details.put("type", "shared_group");
					shared_groups_details.add(group_details);
					JSONArray jArray= shared_groupsJArray.getJSONObject(i).getJSONArray("group_contacts");
					ArrayList<ContentValues> arrayList=new ArrayList<ContentValues>();
					for(int j=0; j<jArray.length(); j++) {
						ContentValues cv=new ContentValues();
						JSONObject json = jArray.getJSONObject(j);
						cv.put("contact_UID", json.getString("contact_UID"));
						cv.put("contact_screen_name",json.getString("screen_name"));
						cv.put("contact_confirmed", json.getString("confirmed"));
						cv.put("tag_name", json.getString("screen_name"));
						arrayList.add(cv);
					}
					this.shared_groups.add(arrayList);
				}
				return true;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Queries every address-book contact, then queries that contact's e-mail rows. Each
		 * address that has a display name and contains "@" becomes a local_contact row with
		 * tag_name and tag_email, so a person with two addresses gives two rows. A row equal in
		 * content to one already collected is skipped.
		 */
		public ArrayList<ContentValues> getContacts(Context ctx) { 
			ArrayList<ContentValues> _contacts=new ArrayList<ContentValues>();
		    ContentResolver cr = ctx.getContentResolver(); 
		    Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null); 
		    if (cur.getCount() > 0) { 
		        while (cur.moveToNext()) { 
		            String id = cur.getString(cur.getColumnIndex(Contacts._ID)); 
		            Cursor cur1 = cr.query( 
		                 Email.CONTENT_URI,  
		                    null, 
		                    CommonDataKinds.Email.CONTACT_ID + " = ?",  
		                    new String[]{id}, null); 
		            while (cur1.moveToNext()) { 
		                //to get the contact names 
		                String name=cur1.getString(cur1.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME)); 
		                String email=cur1.getString(cur1.getColumnIndex(CommonDataKinds.Email.DATA)); 
		                 
		                if(email!=null && name!=null)
		                	if(!email.equals("") && email.contains("@")) {
		                		ContentValues cv=new ContentValues();
		                		cv.put("tag_name", name);
		                		cv.put("tag_email", email);
		                		cv.put("type", "local_contact");
		                		if(!_contacts.contains(cv)){
		                			_contacts.add(cv);
		                		}
		                	}
		            } 
		            // The e-mail cursor is closed per contact, since a new one is opened on every
		            // pass of the outer loop.
		            cur1.close(); 
		        } 
		    } 
		    cur.close();
		    return _contacts; 
		} 
	}

	/**
	 * mContacts is the cached list itself, so the sort reorders App.sContacts in place; "anna"
	 * sorts before "Bob" because case is ignored. Reordering does not break group lookup, which
	 * uses indexOf on sGroupsDetails rather than a position. Every row's selected flag is reset to
	 * false before binding.
	 */
	private void workWithContacts() {
		mContacts = App.sContacts;
		Collections.sort(mContacts, new Comparator<ContentValues>() {
		    public int compare(ContentValues v1, ContentValues v2) {
		        return v1.getAsString("tag_name").compareToIgnoreCase(v2.getAsString("tag_name"));
		    }
		});
		mShownContacts=new ArrayList<ContentValues>();
		for(int i=0; i<mContacts.size(); i++) {
			ContentValues cv=mContacts.get(i);
			cv.put("contact_selected", false);
			mShownContacts.add(cv);
		}
		mAdapter = new ContactsAdapter(this, mShownContacts);			
		sListView.setAdapter(mAdapter);
		sListView.setOnItemClickListener(ContactsActivity.this);
		searchEngine();
	}
	
	/**
	 * Each keystroke triggers a full rebuild of the shown rows through populateBySearch.
	 */
	private void searchEngine() {
		mEtSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				populateBySearch();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Case-insensitive substring match on tag_name, so "an" matches both "Anna" and "Jan" and
	 * empty text matches every row. Each match gets its contact_selected flag refreshed from
	 * sSelected before a new adapter is bound.
	 */
	private void populateBySearch() {
		String text=mEtSearch.getText().toString();
		mShownContacts=new ArrayList<ContentValues>();
		for(int i=0; i<mContacts.size(); i++) {
			String name=mContacts.get(i).getAsString("tag_name").toLowerCase();
			if(name.contains(text.toLowerCase()))
				mShownContacts.add(isSelected(mContacts.get(i)));
		}
		mAdapter=new ContactsAdapter(ContactsActivity.this, mShownContacts);
		sListView.setAdapter(mAdapter);
	}
	
	/**
	 * Request code 100 is the group screen started from onItemClick; on success the full sorted
	 * cache is rebound and mShownContacts becomes the same list object as mContacts, without
	 * reapplying the search text.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) {
	        if (requestCode == 100) {
	        	mContacts = App.sContacts;
				Collections.sort(mContacts, new Comparator<ContentValues>() {
				    public int compare(ContentValues v1, ContentValues v2) {
				        return v1.getAsString("tag_name").compareToIgnoreCase(v2.getAsString("tag_name"));
				    }
				});
				mShownContacts=mContacts;			
				mAdapter = new ContactsAdapter(this, mShownContacts);			
				sListView.setAdapter(mAdapter);
				sListView.setOnItemClickListener(ContactsActivity.this);
	        	
	        }
	    }
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                         long id) {
		// Only group detail rows carry group_name, so a non-null value selects the group branch.
		String groupname=mShownContacts.get(position).getAsString("group_name");
		if(groupname!=null) {
			Intent group = new Intent(ContactsActivity.this, ContactsGroupsActivity.class);
			// The row object is the one stored in sGroupsDetails, so indexOf finds its position,
			// and the same position in sGroupsContacts gives its members.
			group.putExtra("contacts", App.sGroupsContacts.get(App.sGroupsDetails.indexOf(mShownContacts.get(position))));
			group.putExtra("group_name", groupname);
			group.putExtra("group_uid", mShownContacts.get(position).getAsString("group_uid"));
			 startActivityForResult(group, 100);
		} else {
			String type=mShownContacts.get(position).getAsString("type");
			String confirmed = mShownContacts.get(position).getAsString("contact_confirmed");
			String email;
			// && binds tighter than ||, so the test reads as (local contact) or (server contact
			// confirmed "NO"). Server rows carry contact_confirmed, so they use
			// contact_mail_address, while local rows fall back to tag_email.
			if(type!=null && type.equals("local_contact") || (confirmed!=null && confirmed.equals("NO"))) {
				if(confirmed!=null) email = mShownContacts.get(position).getAsString("contact_mail_address");
				else email = mShownContacts.get(position).getAsString("tag_email");
				inviteContact(ContactsActivity.this, email);
				populateBySearch();
				
			    
			} else {
				if (!popoutVisible) {
					
					LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_row_contact);
					
					if (sSelected.contains(mShownContacts.get(position))) {
						// Deselecting restores the striped background, gray on even positions and
						// white on odd; selecting uses the highlight drawable.
						if (position%2 == 0) {
							ll.setBackgroundColor(getResources().getColor(
									R.color.contact_gray));
						} else {
							ll.setBackgroundColor(getResources().getColor(
									R.color.white));
						}
						sSelected.remove(sSelected.indexOf(mShownContacts.get(position)));
					} else {
						ll.setBackgroundResource(R.drawable.contact_selected);
						sSelected.add(mShownContacts.get(position));
					}
				}	
			}
		}
		// Send button visibility follows the selection size after every tap, including group and
		// invite taps.
		if(sSelected.size()>0) findViewById(R.id.btn_contacts_send).setVisibility(View.VISIBLE);
		else findViewById(R.id.btn_contacts_send).setVisibility(View.GONE);
	}
	
	/**
	 * Writes the flag onto the passed object itself rather than a copy, so the same row in
	 * mContacts and sSelected changes too.
	 */
	private ContentValues isSelected(ContentValues cv) {
		ContentValues _cv=cv;
		if(this.sSelected.contains(cv)) {
			_cv.put("contact_selected", true);
		} else {
			_cv.put("contact_selected", false);
		}
		return _cv;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_contacts_back:
			finish();
			break; 
		case R.id.btn_invite_contact:
			if(Functions.isConnected())
				inviteContact(ContactsActivity.this,"");
			else Functions.noConnectionDialog(this, new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			}, sLlMain);
			break;
		case R.id.btn_contacts_send:
			// arraySelected is the same list as sSelected, so sorting here also reorders the
			// shared selection.
			final ArrayList<ContentValues> arraySelected = sSelected;
			Collections.sort(arraySelected, new Comparator<ContentValues>() {
			    public int compare(ContentValues v1, ContentValues v2) {
			    	return v1.getAsString("tag_name").compareToIgnoreCase(v2.getAsString("tag_name"));
			    }
			});
			// In compose mode the selection goes back to the caller under both "result" and
			// "contact_selected"; otherwise the compose screen is started and gets the extra only
			// when something is selected.
			if (mCompose) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", arraySelected);
				returnIntent.putExtra("contact_selected", arraySelected);
				setResult(RESULT_OK, returnIntent);					
				finish();
			} else {
				Intent send = new Intent(this,
						ComposeMessageActivity.class);
				if (arraySelected.size() > 0) {
					send.putExtra("contact_selected", arraySelected);
				}
				startActivity(send);
				finish();
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Does nothing while another overlay is up. Any previous overlay is detached first, then a
	 * two-button dialog is built with the e-mail field prefilled; Ok sends the typed address with
	 * resend "NO". Cancel only hides the overlay and clears the flag; the next dialog's removeView
	 * detaches it.
	 */
	public void inviteContact(Context context, String email) {
		if (!popoutVisible) {
			sLlMain.removeView(sDialog);
			sDialog = Functions.create_blue_dialog(context);
			sDialog.findViewById(R.id.btn_dialog_one_1)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.tv_dialog_text)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.pb_dialog)
					.setVisibility(View.GONE);

			Button b1 = (Button) sDialog
					.findViewById(R.id.btn_dialog_two_1);
			Button b2 = (Button) sDialog
					.findViewById(R.id.btn_dialog_two_2);
			b1.setText("Ok");
			b2.setText("Cancel");

			TextView tvLabel = (TextView) sDialog
					.findViewById(R.id.tv_dialog_title);
			tvLabel.setText(context.getResources().getString(
					R.string.invite_contact));
			
			final EditText et=((EditText) sDialog
					.findViewById(R.id.et_dialog_email));
			et.setText(email, TextView.BufferType.EDITABLE);

			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					sDialog.setVisibility(View.GONE);
					popoutVisible = false;
				}
			});
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String email = et.getText().toString();
					new SendInvitation().execute(email, "NO");
				}
			});
			sLlMain.addView(sDialog);
			popoutVisible = true;
		}
	}
	
	/**
	 * Takes the address as params[0] and the resend flag "YES" or "NO" as params[1]. onPreExecute
	 * swaps the overlay for a progress message, doInBackground calls the server, and onPostExecute
	 * picks the follow-up dialog.
	 */
	public class SendInvitation extends AsyncTask<String, Void, IOException> {
		String resultMsg = getString(R.string.err_server_default); // kept when no answer is read
		String resultResult="";
		String email;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			sLlMain.removeView(sDialog);
			sDialog = Functions.create_blue_dialog(ContactsActivity.this);
			sDialog.findViewById(R.id.btn_dialog_two_1)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.btn_dialog_two_2)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.tv_dialog_title)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.btn_dialog_one_1).setVisibility(
					View.GONE);
			sDialog.findViewById(R.id.et_dialog_email).setVisibility(
					View.GONE);
			TextView tvLabel = (TextView) sDialog
					.findViewById(R.id.tv_dialog_text);
			tvLabel.setText(getResources().getString(
					R.string.send_invitation));
			sLlMain.addView(sDialog);
			popoutVisible = true;
		}

		@Override
		protected IOException doInBackground(String... params) {
			try {
				String account_UID = mApp.getCurrentUser().getId();
				String sha1Password = mApp.getCurrentUser().getSha1Password();
				email = params[0];
				String resend = params[1];

				String url = "https://messaging.example/gateway20/messaging.php?op=invite&pver=2.2&pname=android";
				url += "&password=" + sha1Password;
				url += "&account_UID=" + account_UID;
				// Only the e-mail is URL-encoded; the other parameters are appended as they are.
				url += "&mail_address=" + URLEncoder.encode(email, "UTF-8");
				url += "&invite_resend=" + resend;
				WriteDebug.log("Contacts URL: " + url.replace("&password=" + sha1Password, "&password=***"));

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				String jsonResp = EntityUtils.toString(httpResponse
						.getEntity());

				WriteDebug.log("Contacts response: " + jsonResp);

				JSONObject jsonObject = new JSONObject(jsonResp);

				// result is read first, so if it is missing the message is never read and
				// resultMsg keeps its default.
				String result = jsonObject.getString("result");
				resultMsg = jsonObject.getString("message");
				resultResult=result;

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(IOException result) {
			super.onPostExecute(result);
			// Branches on the exact server message text; any other text, including the default
			// error, goes to the plain result dialog.
			if (resultMsg.equals("User has been already invited")) {
				reinviteMessageDialog();
			} else {
				normalMessageDialog();
				// Setting refreshList before the reload keeps ReadContacts from adding a loading
				// overlay. Clearing the search box fires the text watcher, which rebuilds the
				// shown rows.
				refreshList=true;
				if(resultResult.equals("YES")) {
					new ReadContacts().execute("");
					mEtSearch.setText("", BufferType.EDITABLE);
				}
				
			}
		}

		/**
		 * Offers to resend: Resend starts a new SendInvitation for the stored address with resend
		 * "YES", whose onPreExecute replaces this overlay; Cancel hides it and clears
		 * popoutVisible.
		 */
		private void reinviteMessageDialog() {
			sLlMain.removeView(sDialog);
			sDialog = Functions.create_blue_dialog(ContactsActivity.this);
			sDialog.findViewById(R.id.btn_dialog_one_1)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.tv_dialog_title)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.pb_dialog)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.et_dialog_email)
					.setVisibility(View.GONE);

			Button b1 = (Button) sDialog
					.findViewById(R.id.btn_dialog_two_1);
			b1.setText("Resend");
			Button b2 = (Button) sDialog
					.findViewById(R.id.btn_dialog_two_2);
			b2.setText("Cancel");
			TextView tvLabel = (TextView) sDialog
					.findViewById(R.id.tv_dialog_text);
			tvLabel.setText("Invite contact to join\n\nThe maill address you have\n"
					+ "entered has been already\ninvited to join KO-SU."
					+ "\n\nDo you want to send the invitation again?");
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new SendInvitation().execute(email, "YES");
				}
			});
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ContactsActivity.sDialog.setVisibility(View.GONE);
					ContactsActivity.popoutVisible = false;
				}
			});
			sLlMain.addView(sDialog);
			popoutVisible = true;
		}

		/**
		 * Shows the server message, or the default error when none was read, with a single Ok
		 * button that hides the overlay and clears popoutVisible.
		 */
		private void normalMessageDialog() {
			sLlMain.removeView(sDialog);
			sDialog = Functions.create_blue_dialog(ContactsActivity.this);
			sDialog.findViewById(R.id.btn_dialog_two_1)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.btn_dialog_two_2)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.tv_dialog_title)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.pb_dialog)
					.setVisibility(View.GONE);
			sDialog.findViewById(R.id.et_dialog_email)
					.setVisibility(View.GONE);
			Button b1 = (Button) sDialog
					.findViewById(R.id.btn_dialog_one_1);
			b1.setText("Ok");
			TextView tvLabel = (TextView) sDialog
					.findViewById(R.id.tv_dialog_text);
			tvLabel.setText(resultMsg);
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ContactsActivity.sDialog.setVisibility(View.GONE);
					ContactsActivity.popoutVisible = false;
				}
			});
			sLlMain.addView(sDialog);
			popoutVisible = true;
		}

	}
}
