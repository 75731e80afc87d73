/*
 * Screen for creating a new phone contact, or editing one phone entry of an existing contact,
 * through the Android contacts provider. When the launching intent carries a contact id and a
 * phone row id, onCreate loads the name, number, photo and group checkbox, and stores the raw
 * contact id and row id as tags on the save button. savebook reads those tags to choose between
 * updating existing data rows and inserting a new raw contact, then writes the photo and
 * membership in the group titled by the attention string. The back key and the return button go
 * through scansave, which compares the fields with the loaded values and shows a save prompt;
 * onActivityResult handles the answer. On Android M and later, WRITE_CONTACTS is requested before
 * saving, and a granted result runs savebook again.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BookAdd extends Activity implements OnClickListener{
	private TextView nametext;
	private TextView teltext;	
	private ImageView photo;
	/**
	 * Photo id of the loaded contact; "0" means no stored photo. savebook uses it to choose
	 * between updating the photo row and inserting one.
	 */
	private static String photoid="0";
	/**
	 * Name and cleaned number as loaded. scansave compares the fields against them to detect
	 * edits, and savebook writes name or number rows only when they differ.
	 */
	private static String oldname="";
	private static String oldphoneNumber="";
	private static String newphoneNumber="";
	private Button delphotobtn;
	 private CheckBox checkbox;
	 /**
	  * Request code for the photo picker; a result arriving in the default branch of
	  * onActivityResult with result code 1 carries the cropped image.
	  */
	 final int _selimagebtn=1;
	 /**
	  * Request code for the WRITE_CONTACTS request made from savebook.
	  */
	 final int RESULT_write=30;
	 /**
	  * Passed to Messagebox as its last argument when permission is permanently denied; that code
	  * reaching onActivityResult opens the app settings page.
	  */
	 final int RESULT_write_openprogram=31;
	 /**
	  * Request code for the settings page; its result is ignored.
	  */
	 final int RESULT_CONTACTS_closeprogram=32;
	 
	 private Button savebtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		setContentView(R.layout.activity_book_add);
		
		// The static fields keep their values across launches of this activity, so they are reset
		// before a possible edit load refills them.
		photoid="0";
		oldname="";
		oldphoneNumber="";
		nametext=(TextView)findViewById(R.id.name);
		teltext=(TextView)findViewById(R.id.phonenumber);
		
		photo=(ImageView)findViewById(R.id.photo);
		// Photo tag 0 means unchanged; 1 means a photo was picked or removed. scansave reports
		// this as an edit, and savebook writes a photo only when the tag is 1.
		photo.setTag(0);
		photo.setOnClickListener(this);
		
		checkbox=(CheckBox)findViewById(R.id.checkBox1);	
		// The checkbox tag holds the initial checked state as 0 or 1, so scansave can tell whether
		// the group choice changed.
		checkbox.setTag(0);		
		
		Button setphotobtn=(Button)findViewById(R.id.setphotobtn);
		setphotobtn.setOnClickListener(this);
		delphotobtn=(Button)findViewById(R.id.delphotobtn);
		// Hidden until a photo is actually shown, either loaded from the contact or picked.
		delphotobtn.setVisibility(View.GONE);
		delphotobtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				photo.setImageBitmap(null);
				// Marks the photo as changed so scansave sees the removal as an unsaved edit.
				photo.setTag(1);
				v.setVisibility(View.GONE);
			}
		});
		savebtn=(Button)findViewById(R.id.editbtn);
		
		 ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
         returnbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes only when scansave finds nothing changed; otherwise its prompt is shown
				// and the answer arrives in onActivityResult.
				if(scansave()){
					finish();
				}
			}
		});
		Intent tmpintent=this.getIntent();
		Bundle bundle= tmpintent.getExtras();
		if(bundle!=null){
			String contactid=bundle.getString("contactid");
			String _id=bundle.getString("_id");
			// Edit mode needs a contactid extra. _id is the id of the phone data row, so a contact
			// with several numbers is edited one number at a time.
			if(contactid!=null){
				TextView txtv=(TextView)findViewById(R.id.navigationTitle);
				txtv.setText(R.string.editbtn);
				
				 // Contact URI, used further down to open the contact's photo stream.
				 Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactid));
				 String[] projection = {ContactsContract.CommonDataKinds.Phone.PHOTO_ID,ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						 ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};
				 // The selection matches both the contact id and the phone row id, so at most the
				 // one chosen number row comes back.
				 Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, 
						 ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactid+" and "+ContactsContract.CommonDataKinds.Phone._ID+" = "+_id, null,null);
				 if(cursor != null) {
					 String RAW_CONTACT_ID=null;
					 if (cursor.moveToFirst()) {
							oldname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							photoid = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
							RAW_CONTACT_ID=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));	
							// The number is normalised by clearphoneNumberformat. The teltext tag
							// keeps this loaded form so savebook can later find the old number in
							// the app's own tables.
							oldphoneNumber=globalClass.clearphoneNumberformat(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));	
							newphoneNumber=oldphoneNumber;
							if(!TextUtils.isEmpty(oldphoneNumber)){
								teltext.setText(newphoneNumber);
								teltext.setTag(oldphoneNumber);
							}
						
							nametext.setText(oldname);
							if (photoid != null && photoid!="0") {
								 	InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
								 	Bitmap bmp=  BitmapFactory.decodeStream(input);
								 	if(bmp!=null){
								 		photo.setImageBitmap(bmp); 
								 		delphotobtn.setVisibility(View.VISIBLE);
								 	}
							 }
							// These tags exist only in edit mode; savebook takes its edit path
							// only when tag_first is set.
							savebtn.setTag(R.id.tag_first, RAW_CONTACT_ID);
							savebtn.setTag(R.id.tag_second,_id);
					 }
					 cursor.close();
					 
					 // The group is found by its title, taken from the attentiontext string. The
					 // box is checked only if this raw contact has a membership row pointing at
					 // that group id.
					 String  groupstr=ContactsContract.Groups.TITLE+"=?";
					 String[] groupstrarray={getString(R.string.attentiontext)};
					 Cursor groupCursor =getContentResolver().query(ContactsContract.Groups.CONTENT_URI, 
								 new String[]{ContactsContract.Groups._ID}, groupstr, groupstrarray, null);
					 if(groupCursor!=null){
						if(groupCursor.moveToFirst()){
							 Long groupidnum=groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
							 String   where = ContactsContract.Data.RAW_CONTACT_ID+"='" + RAW_CONTACT_ID+"' AND "
								       + ContactsContract.Data.MIMETYPE + "='" +ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE +"' "
								       + "AND "+ContactsContract.CommonDataKinds.GroupMembership.DATA1+" ="+groupidnum;
									   
							  Cursor grouptel=getContentResolver().query(ContactsContract.Data.CONTENT_URI,  
									  new String[]{ContactsContract.Data.DATA1}, where, null, null);
							  if(grouptel!=null){
								 if(grouptel.moveToFirst()){
									 checkbox.setChecked(true);
									 checkbox.setTag(1);
								 }
								 grouptel.close();
							  }
						}		
						groupCursor.close();
					 }
				 }
				 
				 
			}
			
			// A tel extra prefills the number in either mode. Because it is applied after the edit
			// load, it replaces a number loaded above.
			String tel=bundle.getString("tel");
			if(tel!=null){
				teltext.setText(tel);
			}
		}
		
		savebtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				savebook();
			}
		});
		
	}
	/**
	 * Returns true, with no prompt, only when name and number equal the loaded values, the photo
	 * tag is not 1 and the checkbox matches its initial tag. For a new contact with blank fields
	 * and nothing picked, all four hold and the screen closes. Otherwise it shows a yes/no-save
	 * dialog and returns false.
	 */
	private boolean scansave(){
		String nametxt=nametext.getText().toString().trim();
		String teltxt=teltext.getText().toString().trim();
		String oldcheckboxstr=checkbox.getTag().toString();
		String checkboxstr;
		if(checkbox.isChecked()){
			checkboxstr="1";
		}else{
			checkboxstr="0";
		}
		if(nametxt.equals(oldname)&&teltxt.equals(oldphoneNumber)&&!photo.getTag().toString().equals("1")&&checkboxstr.equals(oldcheckboxstr)){
			return true;
		}
		else{
			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.savechange), 
					getString(R.string.button_yes), getString(R.string.button_nosave), 0,"",0);
			return false;
		}
	}
	/**
	 * Returns true only after a successful save, which also finishes the activity. Every failure
	 * or validation path leaves the screen open.
	 */
	private boolean savebook(){
		  // With permission missing, a request is started and the method returns false;
		  // onRequestPermissionsResult calls savebook again once the permission is granted.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			  boolean hasPermission=checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CONTACTS},false, RESULT_write);
			  if(!hasPermission){
				  return false;
			  }
		  }
		String nametxt=nametext.getText().toString().trim();
		String teltxt=teltext.getText().toString().trim();
		// The name is checked before the number, so an empty name is reported first even when both
		// are blank.
		if(!nametxt.equals("")){
			if(!teltxt.equals("")){
				boolean saveok=true;
				String RAW_CONTACT_ID=null;
				String _id=null;
				if(savebtn.getTag(R.id.tag_first)!=null){
					RAW_CONTACT_ID=savebtn.getTag(R.id.tag_first).toString();
					_id=savebtn.getTag(R.id.tag_second).toString();
				}
				String[] projectionnumber = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
				// One REPLACE(data1,' ','')=? clause is built for each format variant of the typed
				// number, joined by or. With two variants the selection is "mimetype=? and (
				// REPLACE(data1,' ','') =? or  REPLACE(data1,' ','') =?) ". The arguments fill the
				// placeholders in the same order.
				String[] phoneNumberarray=globalClass.phoneNumberformat(teltxt);
				String phonenumberstr="";
				for (int i=0;i< phoneNumberarray.length;i++) {
					if(!phonenumberstr.isEmpty()){phonenumberstr+=" or ";}
					phonenumberstr +=" REPLACE(data1,' ','') =?";
				}
				phonenumberstr=ContactsContract.Data.MIMETYPE+"=? and (" + phonenumberstr+") ";
				// Only a new contact is checked for a duplicate number; the edit path skips the
				// check.
				if(RAW_CONTACT_ID==null){ //新建联系人
					//检查是否已经存在的电话 
					String[] selectionkeywordtel = new String[phoneNumberarray.length+1];
					selectionkeywordtel[0]=ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
					for (int i=0;i<phoneNumberarray.length;i++) {
						selectionkeywordtel[i+1]=phoneNumberarray[i];
					}
					Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projectionnumber,
							phonenumberstr , selectionkeywordtel, null);
					if (phoneCursor != null) {
						if (phoneCursor.getCount() > 0) {
							phoneCursor.close();
							teltext.requestFocus(); 
							globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.phoneisexists),"","",1,"",0);
							return false;
						}
						phoneCursor.close();
					}
				} 
				//导入联系人  
		        ContentValues values = new ContentValues();
		        // Disabled so repeated taps cannot start a second write; it is re-enabled only on
		        // the failure path.
		        savebtn.setEnabled(false);
		        if(RAW_CONTACT_ID!=null){//编辑
		        	// The number row is rewritten only if the text changed. The update is limited
		        	// to this raw contact, the phone mimetype and the loaded row id, and zero
		        	// updated rows counts as a failed save.
		        	if(!teltxt.equals(oldphoneNumber)){
		        		values.clear();
						values = new ContentValues();
						values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, teltxt);
						values.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						
						String where=ContactsContract.Data.RAW_CONTACT_ID+"=? AND "
				                   + ContactsContract.Data.MIMETYPE + "=? and _id=?";
						
						String[] params = new String[]{RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,_id };
						int cc=getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, params);
						if(cc==0){
							saveok=false;
						}
		        	}
					if(saveok){
						// A changed name is written as the given name, with the family name
						// blanked, on the raw contact's structured-name row.
						if(!nametxt.equals(oldname)){
							 values.clear();
							   values = new ContentValues();
						        values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
						        //内容类型
						        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
							  values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nametxt);//联系人名字
							  String where=ContactsContract.Data.RAW_CONTACT_ID+"=? AND "
						                   + ContactsContract.Data.MIMETYPE + "=?";
							  String[] params = new String[]{RAW_CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
							  int cc=getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, params); 
							  if(cc==0){
								  saveok=false;
							  }
						}
					}
					// The new number is copied into the app's locationmenber and sos tables
					// wherever a row holds any format variant of the old number, taken from the
					// teltext tag. With old variants a and b, the arguments are [new, a, b],
					// matching "phoneNumber=?" followed by two or clauses.
					if(saveok){
						//更新地理位置 、sos
						String sqlstrlocation="update locationmenber set phoneNumber=?  where ";
						String[] oldnumberarray=globalClass.phoneNumberformat(teltext.getTag().toString());
						String searchtmp="";
						for (int i=0;i< oldnumberarray.length;i++) {
							if(!searchtmp.isEmpty()){
								searchtmp+=" or ";
							}
							searchtmp +=" REPLACE(phoneNumber,' ','') =?";
						}
						sqlstrlocation+=searchtmp;
						// 新号码作为第一个参数，其后为旧号码的各种格式
						String[] sqlargs=new String[oldnumberarray.length+1];
						sqlargs[0]=teltxt;
						for (int i=0;i< oldnumberarray.length;i++) {
							sqlargs[i+1]=oldnumberarray[i];
						}
		        		 DB database=new DB();
		        		 // The table is created if absent, so the update has a table to run
		        		 // against on a fresh database.
		        		 database.db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
		        				 sqlstrlocation, sqlargs);
		        		// The sos update reuses the same where clauses and the same argument
		        		// array.
		        		String sqlsos="update sos set phoneNumber=? where"+searchtmp;
		        		database.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)", sqlsos, sqlargs);
		        		database.close();
					}
				}else{
					values.clear();
				     values = new ContentValues();
					      // A new contact starts as an empty RawContacts row; the returned URI
					      // gives the id that the name row and the mobile phone row are linked to.
					      // Any exception, for example from parsing a null URI, marks the save as
					      // failed.
					      Uri rawContactUri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
					      try{
					    	  		RAW_CONTACT_ID = String.valueOf(ContentUris.parseId(rawContactUri));
							        values.put(ContactsContract.Data.RAW_CONTACT_ID,RAW_CONTACT_ID);
							        values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
							        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
							        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nametxt);//联系人名字
							        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values); 
							        values.clear();
							        values = new ContentValues();
							        values.put(ContactsContract.Data.RAW_CONTACT_ID, RAW_CONTACT_ID);
							        values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);//内容类型
							        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, teltxt);
							        values.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
							        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
					      }catch (Exception e) {
					    	  e.printStackTrace();
					    	  saveok=false;
						}
				}
				
				
				
				//保存头像
				if (photo.getTag().toString().equals("1")&&saveok ) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Bitmap bs =null;
					BitmapDrawable bd=(BitmapDrawable) photo.getDrawable();
					bs=bd.getBitmap();
					if(bs!=null){
						bs.compress(CompressFormat.JPEG, 100, baos);
					}
					
					values.clear();
					values = new ContentValues();
					values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);//内容类型
					values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());//头像
					
					// A contact that already had a photo gets its photo row updated in place.
					// Otherwise a new photo row is inserted for the raw contact id, which on the
					// new-contact path is the one just created.
					if (photoid != null &&!photoid.equals("0")) {
						// 拼装条件语句
						   String where=ContactsContract.Data.RAW_CONTACT_ID+"=? AND "
						                   + ContactsContract.Data.MIMETYPE + "=?";
						   // 拼装条件
						   String[] params = new String[]{RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
						   int cc=getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, params); 
						   if(cc==0){
							   saveok=false;
						   }
					} else {//新建联系人图片 
						try{
					        values.put(ContactsContract.Data.RAW_CONTACT_ID, RAW_CONTACT_ID);
					        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
						}catch (Exception e) {
							e.printStackTrace();
							saveok=false;
						}
				     }
				}
				// The group is looked up by title and created if missing. groupidnum stays -1 if
				// no group can be found or created, and the membership step is then skipped.
				if(saveok){
					long groupidnum=-1;
					String  groupstr=ContactsContract.Groups.TITLE+"=?";
					String[] groupstrarray={getString(R.string.attentiontext)};
					Cursor groupCursor =getContentResolver().query(ContactsContract.Groups.CONTENT_URI, 
								 new String[]{ContactsContract.Groups._ID}, groupstr, groupstrarray, null);
					if(groupCursor!=null){
						if(groupCursor.moveToFirst()){
							groupidnum=groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
							groupCursor.close();
						}else{
							groupCursor.close();
								//Create new group
						        values.clear();
						        values = new ContentValues();
						        values.put(ContactsContract.Groups.TITLE, getString(R.string.attentiontext));
						        Uri newGroup =  getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
						        if(newGroup!=null){
						        	groupidnum= ContentUris.parseId(newGroup);
						        }
						}
					}
					if(groupidnum!=-1){
						// When checked, a membership row is inserted only if none exists yet, so
						// saving twice does not add a duplicate.
						if (checkbox.isChecked()) {//组添加
							  String   where = ContactsContract.Data.RAW_CONTACT_ID+"='" + RAW_CONTACT_ID+"' AND "
								       + ContactsContract.Data.MIMETYPE + "='" +ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE +"' "
								       + "AND "+ContactsContract.CommonDataKinds.GroupMembership.DATA1+" ="+groupidnum;
						       
								Cursor grouptel=getContentResolver().query(ContactsContract.Data.CONTENT_URI,  
										  new String[]{ContactsContract.Data.DATA1}, where, null, null);
							  if(grouptel!=null){
								  if(grouptel.getCount()==0){	
										  //不存在分组
												values.clear();
										        values = new ContentValues();
										        values.put(ContactsContract.Data.RAW_CONTACT_ID, RAW_CONTACT_ID);
										        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupidnum);
										        values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
										        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);	        
								  }
								grouptel.close();
							 }
						} else {//组删除
							   // When unchecked, any membership row linking this raw contact to
							   // the group is deleted; if none exists, nothing is deleted.
							   getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
							    ContactsContract.Data.RAW_CONTACT_ID + "=? and "+ ContactsContract.Data.DATA1+"=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[]{""
							    + RAW_CONTACT_ID, "" + groupidnum, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
						}
					}
				}
				
				if(saveok){
					Intent intent =new Intent();
					// Result code 1 tells the caller that a contact was saved.
					this.setResult(1, intent); 
					finish();
					return true;
				}else{
					// This failure dialog is shown on globalClass.myactivity rather than on this
					// screen.
					globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle), getString(R.string.save_contacts_no),"","",1,"",0);
					savebtn.setEnabled(true);
					return false;
				}
			}else{
				teltext.requestFocus();
				globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.cannotnull)+getString(R.string.tel),"","",1,"",0);
				return false;
			}
		}else{
			nametext.requestFocus();
			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.cannotnull)+getString(R.string.name),"","",1,"",0);
			return false;
		}
		
	}
	/**
	 * Shared click handler for both the photo image and the set-photo button; both open Selphoto
	 * for a result.
	 */
	@Override
	public void onClick(View v) {
		Intent bintent=new Intent();
		bintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		bintent.setClass(this, Selphoto.class);
		startActivityForResult(bintent, _selimagebtn);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes go first. The settings page result is ignored, the save prompt answer is
		// handled under okbtn_result, and everything else is routed by its result code.
		switch (requestCode) {
		case RESULT_CONTACTS_closeprogram:
			break;
		case globalClass.okbtn_result:
			// The yes answer runs savebook; the no-save answer closes without saving.
			if(resultCode==globalClass.okbtn_result){
				savebook();
			}else if(resultCode==globalClass.cancelbtn_result){
				finish();
			}
			break;
		default:
			switch (resultCode) {
			// Result code 1 means a picked image was cropped into imagecuttmp.jpg in the cache
			// directory. It is shown and flagged as changed so savebook will store it.
			case 1:
				String strpath=StaticValue.getcachedir();
				String newpath=strpath+"/"+"imagecuttmp.jpg";
				Drawable d=Drawable.createFromPath(newpath);
    	    	photo.setImageDrawable(d);
    	    	photo.setTag(1);
				delphotobtn.setVisibility(View.VISIBLE);
				break;
			// This is the result code given to the permission dialog; it opens this app's details
			// page so the user can grant the contacts permission by hand.
			case RESULT_write_openprogram:
	        	 Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	             Uri uri = Uri.parse("package:" + getPackageName());
	             intent.setData(uri);
	             startActivityForResult(intent,RESULT_CONTACTS_closeprogram);
	        	 break;
			default:
				break;
			}
			break;
		}
	}
	  @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back is consumed while there are unsaved edits, so the save prompt stays up; otherwise
		  // default back handling runs.
		  if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			  boolean checksave=scansave();
			  if(!checksave){
				  return true;
			  }else{
				  return super.onKeyDown(keyCode, event);
			  }
		  }
		  return super.onKeyDown(keyCode, event);		  
	  }
	  //权限
	  private boolean hasAllPermissionsGranted(int[] grantResults) {  
		    for (int grantResult : grantResults) {  
		        if (grantResult == PackageManager.PERMISSION_DENIED) {  
		            return false;  
		        }  
		    }
		    return grantResults.length > 0;   
		}  
	  /**
	   * Returns true only if a rationale would be shown for every permission. A single permission
	   * with no rationale makes it false, which onRequestPermissionsResult treats as a permanent
	   * denial.
	   */
	  private boolean hasAllPermissionsRationale(String[] permissions) {
		    for ( String permission : permissions) {
		        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {//没有勾上不再提示
		            return false;
		        }
		    }
		    return true;
		}
	/**
	 * Collects the permissions not yet granted. With justcheck true it only reports; otherwise it
	 * requests the missing ones under requestcode. It returns true only when none is missing, so
	 * it returns false while a request is still pending.
	 */
	private boolean checkAndRequestPermission(String[] permissionname,boolean justcheck,int requestcode ) { 
		    boolean hasallpermissions=false;
			List<String> lackedPermission = new ArrayList<String>();  
		    for(String permStr:permissionname){
		    	 if (!(checkSelfPermission(permStr) == PackageManager.PERMISSION_GRANTED)) {  
				        lackedPermission.add(permStr);  
				     }  
		    }   	     
		    // 权限都已经有了则返回true，否则申请权限  
		    if (lackedPermission.size() == 0) {  
		    	hasallpermissions=true;  
		    }else if(!justcheck){
		        // 请求权限方法  
	            String[] requestPermissions = new String[lackedPermission.size()];//将List转为数组  
		        lackedPermission.toArray(requestPermissions);  
	            requestPermissions(requestPermissions,requestcode);  
		    }
		     
		    return hasallpermissions;
		} 
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For the write request, a full grant runs savebook again. A permanent denial shows a
		// dialog offering the settings page, and a denial that can still be asked again does
		// nothing.
		switch (requestCode) {
		case RESULT_write:{
			
		    if (hasAllPermissionsGranted(grantResults)){  
		    	 savebook();
		    }else if(!hasAllPermissionsRationale(permissions)){
		    	  //用户点选不再提醒
		    	globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.save_contacts_no),
		    			getString(R.string.setpermission),"取消",1,"",RESULT_write_openprogram);
		    }		      
		    break;
		}
		default:
			break;
		}
	}
}
