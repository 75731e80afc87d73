/*
 * Records a short microphone clip to a fixed temp file in the sound folder and plays sound files
 * back, all through static state that every caller shares. startRecorder prepares one
 * MediaRecorder and starts a 300 ms loop in updateMicStatus. That loop samples loudness, tracks
 * the peak in maxdb and resizes a caller's TextView as a level bar. stopRecorder ends the recorder
 * and hands back that peak. A single MediaPlayer field serves both startPlay for recorded files
 * and Playsound for chained raw clips, so starting either one releases whatever the other was
 * playing.
 */
package com.example.oldmanphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RecordManager {

	/**
	 * Passed to setMaxDuration, so the recorder itself ends a clip after 10,000 ms.
	 */
	public static  final int MAX_LENGTH = 10000;		// Maximum maxlength in milliseconds (10 sec)
	private static MediaRecorder myAudioRecorder=null;
	private static MediaPlayer mPlayer = null;
	public static long StartTime = 0;
	public static long playstarttime = 0;
	public static boolean Recording = false;
	public static boolean playing = false;
    /**
     * Filled by updateMicStatus: volume is the amplitude divided by BASE, db is its scaled log,
     * and maxdb is the highest db since the last startRecorder.
     */
    public static int  db,volume, maxdb;
    private static final float screendensity=1;
    
    /**
     * BASE divides the raw amplitude before the log. SPACE is the sampling period in ms and also
     * sets startPlay's rewind of 2*SPACE = 600 ms.
     */
    private static int BASE = 600;
    private static int SPACE = 300;// 更新频率
    private final static Handler mHandler = new Handler();
    
    /**
     * Guards startRecorder against re-entry, and lets stopRecorder act while a start is in
     * progress.
     */
    public static boolean isbusy = false;
    public boolean downloadautoplay = false;
    
    @SuppressLint("InlinedApi")
	public static void startRecorder( TextView volumeshow )
    {
        try
        {
        	// A second call made while one is running returns at once.
        	if(isbusy) {
    			return ;
    		}
    		else {
    			isbusy = true;
    		}
        	
        	if (Recording) return;
  
   	 		// Reset for each session so that maxdb and playstarttime describe only this clip.
   	 		maxdb = 0;
   	 		volume= 0;
   	 		playstarttime = 0;
        	String outputFile = StaticValue.getsounddir()+"/soundtmp.amr";
        	
        	// Every session writes to the same soundtmp.amr path, so any clip from an earlier
        	// session is removed first.
        	File file = new File(outputFile);
        	if(file.exists())
        	{
        		file.delete();
        	}
        	
        	myAudioRecorder = new MediaRecorder();
        	myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        	
        	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 )
        	{
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        	}
        	else
        	{
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
        	myAudioRecorder.setMaxDuration(MAX_LENGTH);
        	myAudioRecorder.setOutputFile(outputFile);
        	// On a recorder error the recorder is stopped if possible and then released. Recording
        	// drops to false, which also ends the updateMicStatus loop at its next tick.
        	myAudioRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					try {
						myAudioRecorder.stop();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					myAudioRecorder.release();
		    		myAudioRecorder = null;
					Recording = false;
				}
			});
        	
        	// prepare must come after all setters and before start. If either call throws,
        	// Recording stays false and the recorder is released below.
        	myAudioRecorder.prepare();
        	myAudioRecorder.start();
        	Recording = true; // Set Recording to true
        	StartTime = System.currentTimeMillis();
        	
        	// The view is stored before the first sample so updateMicStatus has a target; the loop
        	// reschedules itself while Recording is true.
        	volumetext = volumeshow;
        	updateMicStatus();
        }
        catch (IllegalStateException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e )
        {
        	e.printStackTrace();
        }
        catch (Exception e )
        {
        	e.printStackTrace();
        }
        // A recorder that failed to prepare or start is let go here; stopRecorder skips it.
        if (!Recording && myAudioRecorder != null) {
        	myAudioRecorder.release();
        	myAudioRecorder = null;
        }
        isbusy = false;
    }

    /**
     * Returns the session's peak db, or 0 when nothing was busy or recording. stop throws a
     * RuntimeException when no valid audio was captured, but the recorder is released in the
     * finally block either way. Both flags are then cleared so a new recording can start.
     */
    public static int stopRecorder()
    {
    	int maxdb = 0;
    	if(!isbusy && !Recording)
		{
			isbusy = false;
			Recording = false;
			
		}
    	else
    	{
    		if (myAudioRecorder != null )
			{
    			try
    			{
    				myAudioRecorder.stop();
    			}
    			catch( IllegalStateException e )
    			{
    				e.printStackTrace();  
    			}
    			catch( RuntimeException e )
    			{
    				e.printStackTrace();
    			}
    			finally
    			{
    				myAudioRecorder.release();
    				myAudioRecorder = null;
    			}
			}
			Recording = false;
			isbusy = false;
			// Copies the static peak into the shadowing local so that it is returned.
			maxdb = RecordManager.maxdb;
    	}
		return	maxdb;
    }

	/**
	 * Plays a file from the sound folder, starting 2*SPACE ms before the given offset; returns
	 * false when the file is missing or cannot be prepared. Example: offset 1000 seeks to 400, and
	 * offset 500 clamps to 0.
	 */
	public  static boolean startPlay(String filename, int playstarttime)
	{
    	boolean issuccess = false;
		String playfilename =StaticValue.getsounddir()+"/"+filename;
		File file = new File(playfilename);
    	if(file.exists() ){
    		// Any earlier player, including one started by Playsound, is stopped and released
    		// first.
    		if (mPlayer != null) {
      			try {
    				if (mPlayer.isPlaying()) mPlayer.stop(); 
    			} catch (IllegalStateException e) {
    			}
      	 		mPlayer.release();
				mPlayer = null;
			}

    		mPlayer = new MediaPlayer();
    		// Playback begins only when the seek finishes, so playing turns true asynchronously,
    		// after this method has returned.
    		mPlayer.setOnSeekCompleteListener (new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					try {
						mp.start();
						playing = true;
					} catch (IllegalStateException e) {
					}
				}}) ;
			
    		// When playback ends on its own, the player releases itself and clears the shared
    		// field.
    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {

					mPlayer.release(); 
					mPlayer=null;
					playing = false;
				}});
    		
			try {
				FileInputStream fis = new FileInputStream(file);
				try {
					// The stream is closed once prepare has read the descriptor, whether or not
					// prepare succeeded.
					mPlayer.setDataSource(fis.getFD());
					mPlayer.prepare();
				} finally {
					fis.close();
				}
				playstarttime -= SPACE * 2;
		  		if( playstarttime < 0 ) playstarttime = 0;
				mPlayer.seekTo( playstarttime );
				issuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}catch (IllegalStateException e) {
			}
			
		  	if( !issuccess )
		  	{
		  		mPlayer.release();
		  		mPlayer = null;
		  		
		  	}
    	}
    	return issuccess;
	}
	
	/**
	 * With no player, this only clears playing. Otherwise it stops the player if it is playing and
	 * releases it; in both cases it then clears the field and the flag.
	 */
	public static void stopPlay() {

		if(mPlayer==null)
		{
			playing = false;
			return;
		}

		try 
		{ 
			if (mPlayer.isPlaying()) 
			{
				mPlayer.stop();
			}
			mPlayer.release(); 
		} 
		catch (IllegalStateException e) 
		{
        }
		mPlayer = null;
		playing = false;
	}

	private static TextView volumetext;
	
    private static Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateMicStatus();
        }
    };
    
    /**
     * Samples the peak amplitude, converts it to a level and sets the bar height to 2*db pixels.
     * Example: amplitude 6000 gives volume 10, db 20, height 40. Amplitude 1200 gives volume 2,
     * then db 6 after truncation, height 12. Any amplitude up to 1199 gives volume 0 or 1, so db
     * stays 0.
     */
    private static void updateMicStatus() {
    	
	     if( myAudioRecorder!=null
	    		&& volumetext != null
	    		 && Recording )
	     {
	    	 
	    	 try
	    	 {
	    		 volume = myAudioRecorder.getMaxAmplitude()/BASE;
	    	 }
	    	 catch( IllegalStateException e )
	    	 {
	    		 return;
	    	 }
	    	 
	    	 db = 0 ;
	    	 if( volume > 1 )
	    	 {
	    		 // playstarttime records the wall-clock ms of the first sample above the threshold
	    		 // and keeps it for the rest of the session.
	    		 if( playstarttime == 0 )
	    		 {
	    			playstarttime = System.currentTimeMillis();
	    		 }
	    	     db =  (int)(20* Math.log10(volume));
	    	 }
	    	 
	    	 if( db > maxdb )
	    	 {
	    		 maxdb = db; 
	    	 }
	    	 
	    	 int height = (int)(db*screendensity) * 2;
		     RelativeLayout.LayoutParams volumeparams = (RelativeLayout.LayoutParams)volumetext.getLayoutParams();
		     volumeparams.height =  height; 
		     volumetext.setLayoutParams(volumeparams);
		     
	         // Reschedules itself only while the guard above holds, so stopping or an error ends
	         // the loop.
	         mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
	     }
    }
    
    static int playindex = 0;
    /** Runs the pauses between the clips of one Playsound sequence; a new sequence drops the old one's. */
    private final static Handler mPlaysoundHandler = new Handler();
    /**
     * Plays the soundid clips in order, starting at index, with a 400 ms wait between clips.
     * Pending posts are cancelled first, so a new call drops the rest of any earlier sequence.
     */
    public static void  Playsound(final Context activity, final int[] soundid, int index)
    {
    	mPlaysoundHandler.removeCallbacksAndMessages(null);
    	playindex = index;
    	if (mPlayer != null) 
		{	
			try 
			{
				if (mPlayer.isPlaying()) 
					mPlayer.stop();
			} 
			catch (IllegalStateException e) 
			{
			}
			
			mPlayer.release();
			mPlayer = null;
		}
		
		mPlayer = MediaPlayer.create(activity, soundid[playindex]);
		
		mPlayer.setLooping(false);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer m) 
			{
				// playindex is static, so the chain continues from the shared counter; it stops
				// after the last clip.
				playindex++;
				if( playindex < soundid.length )
				{

					mPlaysoundHandler.postDelayed(new Runnable() {
						   @Override
						   public void run() {
							   Playsound( activity, soundid, playindex);
							  }
							 }, 400);
				}
			}
		});
		try 
		{
			mPlayer.start();
		} 
		catch (IllegalStateException e1) 
		{
			e1.printStackTrace();
		}
    }
    
    /**
     * Each character must be a decimal digit, or Integer.valueOf throws NumberFormatException.
     * Example: "120" plays sound1, then sound2, then sound0. An empty string plays nothing.
     */
    public static void playnumber( Context activity, String number )
    {
    	int[] soundindex = new int[number.length()];
    	
    	for( int i= 0; i< number.length(); i++ )
    	{
    		soundindex[i]= getsoundid(Integer.valueOf(number.substring(i, i+1)));
    	}
    	// Play all digits one after another
    	if( soundindex.length > 0 )
    	{
    		Playsound(activity, soundindex, 0);
    	}
    }
    
    /**
     * Maps 0 to 10 to their raw clips; any other value falls back to sound1.
     */
    public static int getsoundid( int index )
    {
    	 int soundid = R.raw.sound1;
    	 switch(index)
    	 {
			case 0:
			  soundid = R.raw.sound0;
			  break;
		    case 1: 
			  soundid = R.raw.sound1;
	                 break;
		    case 2:
			  soundid = R.raw.sound2;
	                 break;
		    case 3:
			  soundid = R.raw.sound3;	                 
	                 break;
		    case 4:
			  soundid = R.raw.sound4;
	                 break;
		    case 5:
			  soundid = R.raw.sound5;	                 
	                 break;
		    case 6:
			  soundid = R.raw.sound6;
	                 break;
		    case 7:
			  soundid = R.raw.sound7;
	                 break;
		    case 8:
			  soundid = R.raw.sound8; 	                 
	                 break;
		    case 9:
		    	soundid = R.raw.sound9;	                 
	                      break;
		    case 10:
		    	soundid = R.raw.sound10; 	                 
	                        break;	                 
			}
    	 
    	 return soundid;
    }
}
