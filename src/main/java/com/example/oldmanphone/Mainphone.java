/*
 * Hosts three tab fragments (PhoneNumber, Contact and Callrecord) in one content container, and
 * shows exactly one of them by hiding the rest inside a single transaction. onCreate runs global
 * init when DB.path is null, builds the tab bar and hides tabs switched off by setup entries 20
 * and 21. It then reuses any fragments the manager restored and picks the first tab from setup
 * entry 3. Every selection except index 3 writes that entry back, so the app reopens on the last
 * tab. currentframe remembers the shown tab so activity results can be routed to it.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Mainphone extends FragmentActivity {
	 // 三个Fragment对象
    private   PhoneNumber phoneNumberframe;
	private   Contact contactframe;
	private   Callrecord callrecordframe;

	// 用于对Fragment进行管理
	private FragmentManager fragmentManager;
	
	private View contactsLayout;

	private View phonenumberLayout;

	private View callrecordlayout;
	
	private TextView phonenumbertext;
	
	private TextView contactstext;
	
	private TextView callrecordtext;
	
	/**
	 * -1 means no tab chosen yet; onActivityResult matches no branch and forwards nothing while it
	 * holds.
	 */
	private int currentframe=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mainphone);
		if(DB.path==null)
		    globalClass.systeminit(this);
		initViews();
		fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager has put the old tabs back; they are reused.
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment instanceof PhoneNumber) phoneNumberframe = (PhoneNumber) fragment;
			else if (fragment instanceof Contact) contactframe = (Contact) fragment;
			else if (fragment instanceof Callrecord) callrecordframe = (Callrecord) fragment;
		}
		StaticValue.setuweijiephone(0);
		int tabid=0;
		int tid=0;
		// Entry 3 holds the index saved by setTabSelection. An empty value keeps the default tab
		// 0.
		String mytabid=setup.getsetupinfo(3);
		if(mytabid.length()>0)
		  tabid=Integer.valueOf(mytabid);
		// A saved tab that is now hidden falls back to contacts, which initViews never hides: a
		// saved 0 with the phone tab gone becomes 1, and a saved 2 with call records gone becomes
		// 1.
		if((tabid==0&&phonenumberLayout.getVisibility()==View.GONE))
			tabid=1;
		else if(tabid==2&&callrecordlayout.getVisibility()==View.GONE)
			tabid=1;
		Bundle extras = getIntent().getExtras();
		// Opening from a notification forces the call-record tab even if it is hidden, and passes
		// tid 1 as that fragment's tabindex.
		if(extras!=null&&"1".equals(extras.getString("notification")))
		{
		  tabid=2;
		  tid=1;
		}
		setTabSelection(tabid,tid);
	}
    
	private void initViews() {
		contactsLayout = findViewById(R.id.contacts_layout);
		phonenumberLayout = findViewById(R.id.message_layout);
		callrecordlayout=findViewById(R.id.news_layout);
		// An entry equal to "0" hides its tab. When both optional tabs are hidden the whole menu
		// bar goes, leaving contacts as the only content.
		if(setup.getsetupinfo(20).equals("0"))
			 phonenumberLayout.setVisibility(View.GONE);
		if(setup.getsetupinfo(21).equals("0"))
			callrecordlayout.setVisibility(View.GONE);
        if(phonenumberLayout.getVisibility()==View.GONE&&callrecordlayout.getVisibility()==View.GONE){
        	LinearLayout menulayout=(LinearLayout)findViewById(R.id.menulayout);
        	menulayout.setVisibility(View.GONE);
        }
		phonenumbertext=(TextView)findViewById(R.id.message_text);
		contactstext=(TextView)findViewById(R.id.contacts_text);
		callrecordtext=(TextView)findViewById(R.id.news_text);
		phonenumberLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelection(0,0);
			}
		});
		contactsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelection(1,0);
			}
		});
		callrecordlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelection(2,0);
			}
		});
	}

	/**
	 * Resets all label colours, queues a hide of every existing fragment, then adds the chosen
	 * fragment (created on first use) or shows it. Index 3 is not saved and has no case, so it
	 * leaves every tab hidden.
	 */
	private void setTabSelection(int index,int tabindex) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		currentframe=index;
		//保存最后一次点击的菜单。方便下次打开直接显示。
		if(index!=3)
			setup.savesetupinfo(String.valueOf(index),3);
		switch (index) {
		case 0:
			phonenumbertext.setTextColor(Color.parseColor("#FFBF55"));
			if (phoneNumberframe == null) {
				phoneNumberframe = new PhoneNumber();
				transaction.add(R.id.content, phoneNumberframe);
			} else {
				transaction.show(phoneNumberframe);
			}
			break;
		case 1:
			contactstext.setTextColor(Color.parseColor("#FFBF55"));
			if (contactframe == null) {
				contactframe = new Contact();
				transaction.add(R.id.content, contactframe);
			} else {
				transaction.show(contactframe);
			}
			break;
		case 2:
			callrecordtext.setTextColor(Color.parseColor("#FFBF55"));
			if (callrecordframe == null) {
				callrecordframe = new Callrecord();
				// tabindex reaches Callrecord only when it is first created; showing an existing
				// instance ignores the argument.
				callrecordframe.tabindex=tabindex;
				transaction.add(R.id.content, callrecordframe);
			} else {
				transaction.show(callrecordframe);
			}
			break;
		}
		transaction.commit();
	}

	private void clearSelection() {
		phonenumbertext.setTextColor(Color.parseColor("#F1F1F1"));
		contactstext.setTextColor(Color.parseColor("#F1F1F1"));
		callrecordtext.setTextColor(Color.parseColor("#F1F1F1"));
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){  
        // Results arrive at the activity and are passed only to the tab that was last selected.
        if(currentframe==0)
        	phoneNumberframe.onActivityResult(requestCode, resultCode, data);
        else if(currentframe==1)
        	contactframe.onActivityResult(requestCode, resultCode, data);
        else if(currentframe==2)
        	callrecordframe.onActivityResult(requestCode, resultCode, data);
	}
	

	private void hideFragments(FragmentTransaction transaction) {
		if (phoneNumberframe != null) {
			transaction.hide(phoneNumberframe);
		}
		if (contactframe != null) {
			transaction.hide(contactframe);
		}
		if (callrecordframe != null) {
			transaction.hide(callrecordframe);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the system-busy flag is set, back does nothing. It is still consumed by
			// returning true, so the default back handling never runs.
			if(!StaticValue.getsystembusy())
			{
			 finish();
			 overridePendingTransition(R.anim.out, R.anim.out_from_left);
			}
			return  true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the fragment references so this instance no longer holds the tabs after
		// destruction.
		phoneNumberframe=null;
		contactframe=null;
		callrecordframe=null;
		System.gc();
	}

	
}
