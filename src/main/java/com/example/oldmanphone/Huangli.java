/*
 * Shows the almanac for one day: onCreate fills the header from the device clock, records today as
 * systemdate and currdate, then calls getdateinfo for today. getdateinfo first tries the copy
 * cached through setup, and otherwise posts the date to date.php through httpjson and fills the
 * same text views from the reply, caching it only when the reply is for today. A date picked in
 * Seldate comes back through onActivityResult, which stores it in currdate and runs getdateinfo
 * again. The reply rows and the cached string share one index layout, so both paths fill each view
 * from the same position.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Huangli extends Activity {
	
	private TextView  yearmonthtext,daytext,weektext,yinlitext,yitext,jitext,congshatext,baijitext,jieqitext;
	
	private ArrayList<String []> arraylist=new ArrayList<String[]>();
	private ProgressBar	progressbar;
    /**
     * Static, so both dates outlive this activity and are shared by every instance; currdate is
     * the starting date handed to Seldate.
     */
    private static String systemdate="",currdate="";
	private static httpjson	jsontask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huangli);
        ImageButton button=(ImageButton)findViewById(R.id.returnbtn);
        button.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        });
        ImageButton seldatebtn=(ImageButton)findViewById(R.id.seldatebtn);
        seldatebtn.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		intent.setClass(Huangli.this,Seldate.class);
        		intent.putExtra("date",currdate);
        		// The answer from Seldate is matched in onActivityResult by resultCode, not by
        		// this request code.
        		startActivityForResult(intent,sel_date);
        	}
        });
        
	    progressbar=(ProgressBar)findViewById(R.id.progressBar1);
	    progressbar.setVisibility(View.INVISIBLE);
	    yearmonthtext=(TextView)findViewById(R.id.navigationTitle);
	    daytext=(TextView)findViewById(R.id.datetext);
	    weektext=(TextView)findViewById(R.id.weektext);
	    yinlitext=(TextView)findViewById(R.id.yinlitext);
	    yitext=(TextView)findViewById(R.id.yitext);
	    jitext=(TextView)findViewById(R.id.jitext);
	    congshatext=(TextView)findViewById(R.id.congshatext);
	    baijitext=(TextView)findViewById(R.id.baijitext);
	    jieqitext=(TextView)findViewById(R.id.jieqitext);
	    jieqitext.setText("");
	    // The detail lines share one size from StaticValue.getfontsize(-4); the title and day
	    // number keep their layout sizes.
	    int fontsize = StaticValue.getfontsize(-4);
        yinlitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        yitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        jitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        congshatext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        baijitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        weektext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        // Calendar months start at 0, hence the +1; getdateinfo overwrites this header with the
        // almanac's own year and month once data arrives.
        yearmonthtext.setText(Calendar.getInstance().get(Calendar.YEAR)+getString(R.string.year)
        		+(Calendar.getInstance().get(Calendar.MONTH)+1)+getString(R.string.month));
	    daytext.setText(new StringBuilder().append(Calendar.getInstance().get(Calendar.DATE)).toString());
	    // The week text from the launching intent is only a placeholder until the cache or the
	    // reply supplies row 11.
	    Bundle bundle = this.getIntent().getExtras();
	    if (bundle != null){
	    	weektext.setText(bundle.getString("week"));
	    }
	    arraylist.clear();
        SimpleDateFormat    formatter    = new SimpleDateFormat    ("yyyy-MM-dd"); 
        Date    curDate    =    new    Date(System.currentTimeMillis());//获取当前时间        
        // yyyy-MM-dd is the form that the cached date and the reply check in taskSuccessful are
        // compared against.
        systemdate    =    formatter.format(curDate);   
        currdate=systemdate;
        getdateinfo(systemdate);
	}
	
	private void getdateinfo(String cudate){
		// today's almanac is cached: date in setup slot 10, "\r"-joined fields in slot 11
		String datevalue;
        datevalue = setup.getsetupinfo(setup.huanglidate);
		// The cache is used only when its stored date equals the requested one and its value is
		// non-empty; any other date goes to the server.
		if (datevalue.equals(cudate))
		{
			String value = setup.getsetupinfo(setup.huanglivalue);
			if (!value.isEmpty())
			{
		        // Fields come back in the order they were saved, so str[i] is the reply's row i;
		        // index 12 is optional and jieqitext keeps its previous text when it is absent.
		        String[] str=value.split("\r");
		        yearmonthtext.setText(str[8]+getString(R.string.year)+str[9]+getString(R.string.month));
		 	    daytext.setText(str[10]);
		 	    weektext.setText(str[11]);
		 	    yinlitext.setText(str[0]);
		 	    yitext.setText(getString(R.string.yi)+str[5]);
		 	    jitext.setText(getString(R.string.ji)+str[7]);
		 	    congshatext.setText(getString(R.string.congsha)+str[2]);
		 	    baijitext.setText(getString(R.string.baiji)+str[3]);
		 	    if (str.length>12) jieqitext.setText(str[12]);
		 	    return ;
			}
		}
	    
		// A negative result from Scannetword is treated as no connection, so no request is made
		// and the progress bar stays hidden.
		if(globalClass.Scannetword(Huangli.this)<0){
    	  globalClass.Messagebox(globalClass.myactivity, 
    	      getString(R.string.connectionErr),
    	      getString(R.string.openhuanglifail),"","",1,"",0);
        }else{
        	progressbar.setVisibility(View.VISIBLE);
  
			Map<String, String> pairs = new LinkedHashMap<String, String>();
			// A null date is sent as an empty string.
			pairs.put("0-cudate", cudate==null?"":cudate);		

			String action = "date.php";
			jsontask=new httpjson(getString(R.string.app_url));
			jsontask.setTaskHandler(new httpjson.HttpTaskHandler() {
				@Override
				public void taskSuccessful(ArrayList<String[]> jsondata,String othervalue) {
					// An empty reply counts as failure; a non-empty one is read by fixed index up
					// to row 12, taking only the first column of each row.
					if (jsondata.size()>0)
					{
						yearmonthtext.setText(jsondata.get(8)[0]+getString(R.string.year)+jsondata.get(9)[0]+getString(R.string.month));
			 	        daytext.setText(jsondata.get(10)[0]);
			 	        weektext.setText(jsondata.get(11)[0]);
			 	        yinlitext.setText(jsondata.get(0)[0]);
			 	        yitext.setText(getString(R.string.yi)+jsondata.get(5)[0]);
			 			jitext.setText(getString(R.string.ji)+jsondata.get(7)[0]);
			 			congshatext.setText(getString(R.string.congsha)+jsondata.get(2)[0]);
			 		    baijitext.setText(getString(R.string.baiji)+jsondata.get(3)[0]);			 		    
			 		    jieqitext.setText(jsondata.get(12)[0]);
			 		    
						// Rebuilds year-month-day from rows 8 to 10, padding a one-digit day with
						// a zero (day "5" becomes "05"); the month is used exactly as sent.
						String str=jsondata.get(8)[0]+"-"+jsondata.get(9)[0]+"-"+(jsondata.get(10)[0].length()==1?"0":"")+jsondata.get(10)[0];
					    // Only today's reply is cached, so browsing other dates never replaces the
					    // stored entry.
					    if (str.equals(systemdate))
					    { 
					    	str="";
					        for(int i=0;i<jsondata.size();i++){
				        		// Joins the first column of every row with \r, the separator the
				        		// cache reader splits on.
				        		if (!str.equals("")) str += "\r";
				                str += jsondata.get(i)[0];
					        }				    	
				    	
						    // The date and the value are saved together, and the cache reader
						    // needs both to match before it trusts the value.
						    setup.savesetupinfo(systemdate, setup.huanglidate);
						    setup.savesetupinfo(str, setup.huanglivalue);
				    	}
					}
					else globalClass.Messagebox(globalClass.myactivity, 
				    	      getString(R.string.MessageTitle),
				    	      getString(R.string.openhuanglifail),"","",1,"",0);
					// The progress bar is hidden on both the data and the empty-reply branch.
					progressbar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void taskFailed( String othervalue) {
					progressbar.setVisibility(View.INVISIBLE);
					globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle),
					        getString(R.string.openhuanglifail), "","",1, "",0);
					
				}
			});
			jsontask.setparam(pairs);
			jsontask.execute(new String[] {action});
        }   
		
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        arraylist.clear();
    }
	
	/**
	 * Used as the request code for Seldate and, in onActivityResult, as the resultCode that
	 * carries a chosen date.
	 */
	final int sel_date=1;	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null)	return;
		// Switches on resultCode, so the date is taken whenever the returning screen answers with
		// 1 and supplies extras.
		switch(resultCode){
			case sel_date:
				Bundle extras = data.getExtras();
				if (extras != null){			
					currdate=extras.getString("datestring");
					getdateinfo(currdate);
				}
				break;
		}
	}

}
