/*
 * Asks the update server for the latest app version and reports the outcome to a registered
 * listener. The result is -1 for no network, a failed request or bad data; 1 with the version
 * string when the server's version is newer; and 2 otherwise. For a newer version, the download
 * path and notes are stored in StaticValue. Four further fields are saved to setup only when their
 * MD5 check matches. setback must be called first, or scanappversion does nothing.
 */
package com.example.oldmanphone;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scanversion {

    private MyInterface myInterface=null;
    private httpjson jsontask=null;
    
    public void setback(MyInterface Interface)
	{
		myInterface = Interface;
	}
    
    public void scanappversion( Activity context )
    {	
    	if(myInterface==null) 
    		return;
    	
    	if( globalClass.Scannetword(context)<0 )
    	{
    		myInterface.scanversionback( -1, null);
    		return;
    	}
    	
    	Map<String,String> params = new LinkedHashMap<String, String>();
    	params.put( "0-action" , "scanversion");
    	params.put( "0-DeviceSystem" , "android");
		params.put( "0-Tag" , "OldManphone");
    	
    	String action = "updateprogram.php";
    	jsontask = new httpjson(context.getString(R.string.app_url));
		jsontask.setTaskHandler(new httpjson.HttpTaskHandler()
			{
				
				@Override
				public void taskSuccessful(ArrayList<String[]> jsondata,
										   String othervalue) {
					// The do/while(true) acts as a breakable block: every break falls through to
					// the -1 callback, while success returns.
					do
					{
						try
						{
							if(  jsondata.size() <1 || !jsondata.get(0)[0].equals("Y"))
							{
								break;
							}
							
							String newversion = jsondata.get(0)[1];
							// Versions are compared as floats, so "1.10" reads as 1.1 and ranks
							// below "1.9".
							if(  Float.valueOf(newversion) > Float.valueOf(StaticValue.getversion()) )
							{
								StaticValue.setnewversion( newversion );
								
								StaticValue.setupdatefilepath( jsondata.get(0)[2] ); //下载文件路径
								StaticValue.setupdatetxt( jsondata.get(0)[3] );      //更新文件内容
								myInterface.scanversionback(1, newversion ) ;
							}
							else
							{
								myInterface.scanversionback( 2, null);
							}

							// Fields 4 to 6, wrapped in fixed prefix and suffix text, are hashed,
							// and the hash must equal field 7. Only then are fields 4, 5, 6 and 8
							// saved to setup slots 27 to 30. An exception here, after the 1 or 2
							// callback, still reaches the -1 callback below.
							String key = globalClass.stringtoMD5( "SALT_PREFIX_PLACEHOLDER"+jsondata.get(0)[4]+jsondata.get(0)[5]+jsondata.get(0)[6]+"SALT_SUFFIX_PLACEHOLDER");
							if( key.equals( jsondata.get(0)[7] ) )
							{
								setup.savesetupinfo( jsondata.get(0)[4], 27);
								setup.savesetupinfo( jsondata.get(0)[5], 28);
								setup.savesetupinfo( jsondata.get(0)[6], 29);
								setup.savesetupinfo( jsondata.get(0)[8], 30);
							}
							return;		
						}
						catch (Exception e)
						{
						}
						break;
					}while(true);
					
					myInterface.scanversionback(-1, null);
				}
				
				@Override
				public void taskFailed(String othervalue) {

					myInterface.scanversionback( -1, null);
				}
			}
			);
			
		
			jsontask.setparam(params);
			jsontask.execute(action);
	}

	/**
	 * Cancels the last request started, if any; errors from cancel are ignored.
	 */
	public void cancelscan()
	{
		try
		{
			if(jsontask != null)
			{
				jsontask.cancel(true);
			}
		}
		catch(Exception e)
		{}
	}

    public interface MyInterface {
        public void scanversionback( int result, String version );
    }
}
