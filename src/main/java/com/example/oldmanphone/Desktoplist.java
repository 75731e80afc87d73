/*
 * Shows one page of the home-screen tile grid. The page's slice of the programlist table is read
 * using the offset and count passed in the arguments, and the grid adapter draws it. The list gets
 * built-in tiles with bundled icons, an optional "add program" tile on the last page, and null
 * padding cells. A tap is dispatched by packageName: built-in names open screens of this app, and
 * any other name launches that installed app. Page 0 also shows a clock and date panel, which a
 * Handler redraws every 8 seconds while the page is resumed. The SMS tile's badge is refreshed
 * through a callback registered with SmsReceiver.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class Desktoplist extends Fragment {
	private GridView gridview;
	private gridadapter adaptergrid;
	private String windowstype;
	/**
	 * offset, nums, rows, cols and pagecount come from the fragment arguments. colorindex is
	 * scratch space used by getView.
	 */
	private int colorindex = 0, offset, nums ,rows,cols,pagecount;
	private TextView weektext,digitalClock,datetext1;
	private static String[] weeklist;
	/**
	 * These are static, so every page instance shares them. A value of -1 means "not drawn yet"
	 * and forces the next refresh to rewrite the text.
	 */
	private static int intday = -1,currminute = -1;
	/**
	 * Request codes for startActivityForResult. Only _smsformback is checked in onActivityResult.
	 */
	private final int _smsformback = 1 ;
	private final int _magnifying = 200;
	
    /**
     * Backs the adapter one entry per cell. Null entries are empty padding cells.
     */
    private ArrayList<AppInfo> programlist = new ArrayList<AppInfo>();
    
    private int PageIndex = 0;
    private RelativeLayout timelayout = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.activity_desktoplist,
				container, false);
		
		gridview= (GridView) contentView.findViewById(R.id.gridView1);
		gridview.setSelector((new ColorDrawable(android.graphics.Color.TRANSPARENT)));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Padding cells do nothing when tapped.
				if (programlist.get(position)==null) return;
				if (programlist.get(position).packageName.equals("sanyanggjbtn"))
				{
					Intent itNews = new Intent("news");
					itNews.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(itNews);
				}
				else if (programlist.get(position).packageName.equals("editdesktopbtn"))
				{
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					it.setClass(Desktoplist.this.getActivity(), ProgramList.class);
					// The result goes to the activity held in globalClass.myactivity under
					// globalClass._editdesktop, not to this fragment's onActivityResult.
					globalClass.myactivity.startActivityForResult(it,globalClass._editdesktop);
				}
				else if (programlist.get(position).packageName.equals("sms"))
				{
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					it.setClass(Desktoplist.this.getActivity(), Sms.class);
					Desktoplist.this.startActivityForResult(it,_smsformback);
					// The unread count is cleared before the redraw, so the SMS badge is hidden as
					// the screen opens.
					StaticValue.setsmsnums(0);
					adaptergrid.notifyDataSetChanged();
				}
				else if (programlist.get(position).packageName.equals("mylocation"))
				{
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					it.setClass(Desktoplist.this.getActivity(), myLocation.class);
					startActivity(it);
				}
				else if (programlist.get(position).packageName.equals("soscall"))
				{
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					it.setClass(Desktoplist.this.getActivity(), Sos.class);
					startActivity(it);
				}

				else if (programlist.get(position).packageName.equals("Magnifying"))
				{
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					it.setClass(Desktoplist.this.getActivity(), Magnifying.class);
					startActivityForResult(it,_magnifying);
				}
				else if (programlist.get(position).packageName.equals("jisuan"))
				{
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					it.setClass(Desktoplist.this.getActivity(), JisuanmainActivity.class);
					startActivity(it);
				}
				else
				{
					// Launch an installed app; a missing launch intent falls through to the error dialog
					try
			        {
			    	Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        PackageManager pm = getActivity().getPackageManager();   
			        // getLaunchIntentForPackage may return null. The call on it then throws, and
			        // the catch sends control to the failure dialog below.
			        intent =  pm.getLaunchIntentForPackage(programlist.get(position).packageName);
					if (intent.resolveActivity(pm) != null)
			        {   
		        		startActivity(intent); 
		        		return;
			        }
			        }
			        catch (Exception e)
			        {
			        	e.printStackTrace();
			        }
					// Reached when the app could not be started. The package name is passed to the
					// dialog.
					globalClass.Messagebox(getActivity(),getString(R.string.MessageTitle),
							getString(R.string.runappfail),getString(R.string.button_yes),
							getString(R.string.button_no),0,programlist.get(position).packageName,0);
			        
				}
			}
 		});
		adaptergrid = new gridadapter();
		gridview.setAdapter(adaptergrid);
		
		// getArguments() must be non-null and hold these keys. A missing int key reads as 0.
		PageIndex = this.getArguments().getInt("pageindex");
		offset = this.getArguments().getInt("offset");
		nums = this.getArguments().getInt("nums");
		rows = this.getArguments().getInt("rows");
		cols = this.getArguments().getInt("cols");
		pagecount = this.getArguments().getInt("pagecount");
		// cols is also used for padding and tile colors, and rows is used for tile height.
		gridview.setNumColumns(cols);
		
		timelayout = (RelativeLayout) contentView.findViewById(R.id.timelayout);
		// Only the first page shows the clock panel.
		timelayout.setVisibility(PageIndex==0 ? View.VISIBLE : View.GONE);
		timelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// The weekday text already shown is handed to the Huangli screen.
				it.putExtra("week", weektext.getText());
				it.setClass(Desktoplist.this.getActivity(), Huangli.class);
				startActivity(it);
			}
		});
		
	    // Resetting the shared day makes the first refresh on this page redraw the date and lunar
	    // text.
	    intday = -1;
		if (PageIndex==0)
		{
			// Sunday comes first because Calendar.DAY_OF_WEEK runs from SUNDAY=1, and
			// refershtimedisplay subtracts 1 to index this array.
			weeklist = new String[]{getString(R.string.week7),getString(R.string.week1),
					getString(R.string.week2),getString(R.string.week3),
					getString(R.string.week4),getString(R.string.week5),
					getString(R.string.week6)};
			digitalClock = (TextView) contentView.findViewById(R.id.digitalClock1);
			datetext1 = (TextView) contentView.findViewById(R.id.datetext1);
			weektext = (TextView) contentView.findViewById(R.id.weektext);
		}
	    
	    
		// This must run after the arguments are read and the adapter is set, because the query
		// uses offset and nums and the padding uses cols and pagecount.
		getapplink(PageIndex);
		
		windowstype = setup.getsetupinfo(setup.windowstype);
		// An unset window type counts as "0". Any other value switches to colored tiles on a black
		// grid with a separator line.
		if (windowstype.equals("")) windowstype = "0";
		if (!windowstype.equals("0"))
		{
			timelayout.setBackgroundResource(R.color.help_view);
			gridview.setBackgroundResource(R.color.black);
			TextView lineview = (TextView) contentView.findViewById(R.id.line);
			lineview.setVisibility(View.VISIBLE);
		}

		return contentView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (PageIndex==0)
		{
			// Only page 0 ever posts the clock runnable, so only page 0 removes it.
			mHandler.removeCallbacks(refershtimedisplay);
		}
		// The SMS callback is the one that the page holding the sms tile registered.
		for (AppInfo app : programlist)
			if (app != null && "sms".equals(app.packageName)) SmsReceiver.cancelnewsmsback();
		// Clearing the list and notifying leaves the adapter with zero items once the page is
		// gone.
		programlist.clear();
		adaptergrid.notifyDataSetChanged();
		System.gc();
	}
	
    private void getapplink(int currpage) {
        programlist.clear();
        
        AppInfo        tmpInfo;
        
        tmpInfo = new AppInfo();
        DB database = new DB();
        // Fixed entries appear only when checked. Rows are ordered by canhide ascending, then sort
        // descending. For example, offset=12 with nums=12 skips 12 rows and returns up to the next
        // 12.
        String sql = "select * from programlist where fixed!='1' or (fixed='1' and checked='1') order by canhide,sort desc limit " + offset + "," + nums;
        
		Cursor result = database.db_select(
				"create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",sql);				
		while(!result.isAfterLast()){
			tmpInfo = new AppInfo();
			tmpInfo.packageName = result.getString(result.getColumnIndex("packageName"));
			// An empty or null appName leaves both fields null. getView then loads the label and
			// icon from PackageManager.
			tmpInfo.appName = null;
			tmpInfo.appIcon = null;
			if (result.getString(result.getColumnIndex("appName"))!=null)
			{
				if (!result.getString(result.getColumnIndex("appName")).equals(""))
				{
					tmpInfo.appName = result.getString(result.getColumnIndex("appName"));
					// Built-in entries use bundled drawables
					if (tmpInfo.packageName.equals("sms")) 
					{ 
						// appIcon holds a drawable resource id as text, which getView parses back
						// with Integer.valueOf.
						tmpInfo.appIcon = String.valueOf(R.drawable.sms);
						// The SMS callback is registered only by the page that loads the sms tile.
						smsinterface();
					}
					else
					if (tmpInfo.packageName.equals("soscall")) 
					{ 
						tmpInfo.appIcon = String.valueOf(R.drawable.sos);
					}
					else
					if (tmpInfo.packageName.equals("mylocation")) 
					{ 
						tmpInfo.appIcon = String.valueOf(R.drawable.location);
					}
					else
					if (tmpInfo.packageName.equals("sanyanggjbtn")) 
					{ 
						tmpInfo.appIcon = String.valueOf(R.drawable.favicon);
					}
					else
					if (tmpInfo.packageName.equals("Magnifying"))
					{
						tmpInfo.appIcon = String.valueOf(R.drawable.magnifying);
					}
					else
					if (tmpInfo.packageName.equals("jisuan"))
					{
						tmpInfo.appIcon = String.valueOf(R.drawable.jisuan);
					}
					else
						tmpInfo.appIcon = result.getString(result.getColumnIndex("appIconfile"));
				}
			}
			
			programlist.add(tmpInfo);
			// A null sort is written back as 0. The list built in this pass is unchanged by that
			// write.
			if (result.getString(result.getColumnIndex("sort"))==null)
			{
				sql = "update programlist set sort=0 where packageName=?";
				String[] object={tmpInfo.packageName};
				database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",sql,object);
			}
			result.moveToNext();
		}
		result.close();
		
		// The last page gets an "add program" button unless disabled in setup
		if (setup.getsetupinfo(7).equals("1"))
		{}
		else {
			// pagecount-1 is the last page index. With pagecount=3, only page 2 gets the add tile.
			if (currpage==pagecount-1)
			{
				tmpInfo = new AppInfo();
				tmpInfo.appName = getString(R.string.desktopselectprogram);
				tmpInfo.packageName = "editdesktopbtn";
				tmpInfo.appIcon = String.valueOf(R.drawable.add);
				programlist.add(tmpInfo);
			}
		}
		// Pad with empty cells so the page is filled
		for (int i=programlist.size();i<(currpage==0 ? (cols*2) : (cols*3));i++)
		{
			// With cols=4, page 0 is padded up to 8 cells and later pages up to 12. A page that
			// already has that many cells gets no padding.
			programlist.add(null);
		}
		adaptergrid.notifyDataSetChanged();
		database.close();
    }
    
	/**
	 * Draws each cell from programlist. Tile height is derived from the grid's current height.
	 */
	private class gridadapter extends BaseAdapter{
		private LayoutInflater mInflater;
		PackageManager packageManager = getActivity().getPackageManager();   
		ApplicationInfo application;
		public int getCount() {
			return programlist.size();
		}
		public gridadapter() {
			mInflater = (LayoutInflater) Desktoplist.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the AppInfo. Callers use programlist directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder;
            if (convertView == null) {
                holder = new ViewHolder1();
                convertView = mInflater.inflate(R.layout.activity_programitem_grid,null);
                holder.mainlayout = (RelativeLayout) convertView.findViewById(R.id.mainlayout);
                holder.photo = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.name = (TextView) convertView.findViewById(R.id.textView1);
                holder.counttext = (TextView) convertView.findViewById(R.id.counttext);
                // Color and font size are applied only when a new cell view is inflated, so a
                // recycled view keeps the settings from the position it was built for.
                if(!windowstype.equals("0"))
                {
                	// Tile background color depends on the cell position
                	if (cols==3)
                    {
	                	// With cols=3, positions 0,1,2,3 get colors 0,1,0,1.
	                	colorindex = position%(cols-1);
	                	holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-4));
                    }
                	else
                    {
	                	// Positions 0 to 7 get colors 0,1,2,0,0,1,2,0, so each run of four repeats
	                	// the pattern.
	                	colorindex = (position%4)%3;
	                	holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(0));
                    }
                	holder.mainlayout.setBackgroundResource(StaticValue.getwindowscolor(colorindex));
                 }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder1) convertView.getTag();
            }
            
    		ViewGroup.LayoutParams layoutParams = holder.mainlayout.getLayoutParams();
    		// The height is split evenly across rows. For example, an 800px grid with rows=4 and
    		// 10px spacing gives 190px. Below Jelly Bean a fixed 2px is subtracted instead.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    			layoutParams.height = gridview.getHeight()/rows - gridview.getHorizontalSpacing();
    		else
    			layoutParams.height = gridview.getHeight()/rows - 2;
    		
            // A padding cell is blanked, since a recycled view may still show an earlier icon and
            // label.
            if (programlist.get(position)==null)
            {
        		holder.photo.setImageDrawable(null);
        		holder.name.setText("");
        		return convertView;
            }
            // No stored icon means the tile is an installed app. If the package is gone, a "not
            // exists" icon and label are shown.
            if (programlist.get(position).appIcon==null)
            {
	            try
	            {
	            	application = packageManager.getPackageInfo(programlist.get(position).packageName, 0).applicationInfo;
					holder.name.setText(application.loadLabel(packageManager).toString());
					holder.photo.setImageDrawable(application.loadIcon(packageManager));
	            } catch (PackageManager.NameNotFoundException e) {
	        		holder.photo.setImageResource(R.drawable.noexists);       
	        		holder.name.setText(getString(R.string.appnoexists));        		
				}
            }
            else
            {
        		holder.photo.setImageResource(Integer.valueOf(programlist.get(position).appIcon));       
        		holder.name.setText(programlist.get(position).appName);
            }
            

            // Unread counter badge
        		if (programlist.get(position).packageName.equals("message"))
	        	{
					// The "message" tile has no click branch here, but its badge follows
					// StaticValue.getinfonums().
					holder.counttext.setVisibility(StaticValue.getinfonums()>0 ? View.VISIBLE : View.GONE);
	        	}
        		else
				if (programlist.get(position).packageName.equals("sms"))
	        	{
					holder.counttext.setVisibility(StaticValue.getsmsnums()>0 ? View.VISIBLE : View.GONE);
	        	}
				else
				{
					holder.counttext.setVisibility(View.GONE);
				}
 				return convertView;
		}
	}
	public static class ViewHolder1 {
	    public RelativeLayout mainlayout;
	    public ImageView photo;
	    public TextView name;
	    public TextView counttext;
	}
	
    /**
     * Runs on the thread that creates the fragment, so the posted runnable can touch the clock
     * views.
     */
    private  final Handler mHandler = new Handler();
    private final Runnable refershtimedisplay = new Runnable() {
    	public void run() {
    		refershtimedisplay();
    	}
    };
    /**
     * Redraws only when the minute has changed, then always posts itself again. Any exception is
     * swallowed so the loop keeps running.
     */
    private void refershtimedisplay()
    {
    	try 
    	{
	    	{
	    		if (currminute!=Calendar.getInstance().get(Calendar.MINUTE))
	    		{
	    			currminute=Calendar.getInstance().get(Calendar.MINUTE);
	    	    	// For example, 9:05 becomes "09:05".
	    	    	digitalClock.setText(new StringBuilder().append(String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
	                        .append(":").append(String.format("%02d",currminute)));
	    	    	
	    			// Date and lunar text only change once a day
	    			if (intday!=Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
	    			{
	    				intday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	    				Lunar lunar = new Lunar(Calendar.getInstance());
	    				weektext.setText(weeklist[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1]);
	    				// Calendar.MONTH is zero-based, so January (0) is shown as 1.
	    				datetext1.setText(new StringBuilder().append(Calendar.getInstance().get(Calendar.MONTH) + 1)
		        				.append(getString(R.string.month))
		                        .append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
		                        .append(getString(R.string.day)).append("  ")
		        				.append(lunar.toString()));
	    			}
	    		}
	    	}
    	}
    	catch (Exception e)
    	{}
    	
    	// An 8-second poll means a minute change shows up at most about 8 seconds late.
    	mHandler.postDelayed(refershtimedisplay,8000);
    }
    
	/**
	 * appIcon is either null (look up the installed app) or a resource id as text.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String appIcon;
	}

    @Override
	public void onPause() {
		super.onPause();
		if (PageIndex==0)
		{
	    	mHandler.removeCallbacks(refershtimedisplay);
	    	// Resetting the minute makes the refresh in onResume redraw the clock at once.
	    	currminute = -1;
		}
	}
	@Override
	public void onResume(){
		if (PageIndex==0)
    	{
	    	// Starts the 8-second loop again. It was removed in onPause.
	    	refershtimedisplay();
	    	// Redraws so the SMS badge appears if messages arrived while the page was paused.
	    	if (StaticValue.getsmsnums()>0)
	    		adaptergrid.notifyDataSetChanged();
    	}
		super.onResume();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Coming back from the SMS screen registers the new-SMS callback again.
		if (requestCode==_smsformback)
			smsinterface();
	}
	/**
	 * The callback is cancelled in onDestroy of the page that holds the sms tile.
	 */
	private void smsinterface()
	{
		// Refresh the grid when a new SMS arrives
		SmsReceiver.newsmsback(new SmsReceiver.SmsInterface() {
			@Override
			public void receiversmsback() {
				adaptergrid.notifyDataSetChanged();
			}
		});
	}
}
