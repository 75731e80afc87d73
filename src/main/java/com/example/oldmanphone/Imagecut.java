/*
 * Lets the user place a fixed-size crop frame over a picture and saves the framed part as a JPEG.
 * onCreate waits 500 ms, loads the file named in the extras at half resolution, stretches the
 * image view to the picture's aspect ratio, and adds a drawView overlay whose frame is sized from
 * the imagewidth and imageheight extras. onTouch moves the frame and otherwise hands the touch to
 * the scroll view, while drawView.onDraw repaints the mask and refreshes the canvaswidth and
 * canvasheight that onTouch clamps against. The OK button maps the frame into bitmap pixels,
 * writes imagecuttmp.jpg in the cache dir and returns result 1.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Imagecut extends Activity implements View.OnTouchListener{
	
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static float density;
	private RelativeLayout cutlayout;
	private ScrollView scrollview;
	private ImageView imageview;
	/**
	 * Touch radius for the corner handles and length of the green corner marks; reset to 20 dp in
	 * pixels once the picture loads.
	 */
	private int ScreenRate=10;
	/**
	 * Thickness in pixels of the edge bars and corner marks, also the margin kept from the right
	 * and bottom canvas edges.
	 */
	private static final int CORNER_WIDTH=8 ;
	private drawView cutview=null;
	private Paint paint;
	private Rect frame;
	int movetype=-1;
	/**
	 * X and Y hold the last point the frame was moved from; movex and movey the current touch
	 * point.
	 */
	float X,Y,movex,movey;
	/**
	 * canvaswidth and canvasheight are written by drawView.onDraw; width and height keep the frame
	 * size captured at touch-down.
	 */
	int canvaswidth,canvasheight,width,height;
	/**
	 * Dead zone in pixels: a move shorter than this on both axes is ignored, and since X and Y
	 * stay put such moves add up until it is exceeded.
	 */
	int  movexy=5;
	private int imagewidth=0,imageheight=0;
	/**
	 * Assigned only here, so any hit on the frame, corners included, moves the whole frame.
	 */
	private boolean moveonly=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagecut);
		ImageButton button=(ImageButton)findViewById(R.id.returnbtn);
        button.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        });
        scrollview=(ScrollView)findViewById(R.id.scrollView1);
        cutlayout=(RelativeLayout)findViewById(R.id.cutlayout);
        cutlayout.setOnTouchListener(this);
        imageview=(ImageView)findViewById(R.id.imageview1);
        Button okbtn=(Button)findViewById(R.id.button1);
        okbtn.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		// Nothing to cut until the picture and its frame are loaded.
        		if (frame == null) return;
        		Bitmap bitmaporg=((BitmapDrawable)imageview.getDrawable()).getBitmap();
        		// Scales view coordinates to bitmap pixels by the ratio of bitmap to view size;
        		// frame.left 180 in a 720-wide view over a 500-wide bitmap gives 125.
        		int scalx=frame.left*bitmaporg.getWidth()/imageview.getWidth();
        		if (scalx<0) scalx=0;
        		int width =frame.right*bitmaporg.getWidth()/imageview.getWidth()-scalx;
        		// Clamps so the crop never runs past the bitmap's right edge, which
        		// Bitmap.createBitmap rejects with an exception.
        		if ((width + scalx) > bitmaporg.getWidth()) width = bitmaporg.getWidth() - scalx;
        		int scaly=frame.top*bitmaporg.getHeight()/imageview.getHeight();
        		if (scaly<0) scaly=0;
        		int height =frame.bottom*bitmaporg.getHeight()/imageview.getHeight()-scaly;
        		if ((height + scaly) > bitmaporg.getHeight()) height = bitmaporg.getHeight() - scaly;
        		Bitmap bitmap = Bitmap.createBitmap(bitmaporg, scalx, scaly, width, height);
        		String filename=StaticValue.getcachedir()+"/imagecuttmp.jpg";
        		File file=new File(filename);
    			if(file.exists()){
    				file.delete();
    			}
				try {
					file.createNewFile();
					BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(file));
					boolean ret;
					try {
						// Quality 100; ret tells whether the JPEG was written, and only then is a
						// result set.
						ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					bitmaporg.recycle();
					bitmap.recycle();
					if (ret){
						Intent intent = new Intent();
						// _selimagebtn (1) is the resultCode the caller sees; if no JPEG was
						// written the activity still finishes but sets no result.
						setResult(_selimagebtn, intent);
					}
					finish();
				} catch (IOException e) {
				}
        		
        	}
        });
	    final Bundle bundle = this.getIntent().getExtras();	    
	    if (bundle != null){
	    	// The delay gives layout time to run, since the code below sizes the view and the
	    	// frame from imageview.getWidth().
	    	Handler handler=new Handler();
	        handler.postDelayed(new Runnable(){
	    		
	        	public void run(){
	        		imagewidth=bundle.getInt("imagewidth");
	    		    imageheight=bundle.getInt("imageheight");
	    		    String file = bundle.getString("file");
	    		    BitmapFactory.Options opts=new BitmapFactory.Options();
		  		    // inSampleSize 2 decodes at half width and height, a quarter of the pixels.
		  		    opts.inSampleSize=2;
		  		    Bitmap bitmap = BitmapFactory.decodeFile(file,opts);
		  		    int width = bitmap.getWidth();
		            int height = bitmap.getHeight();
		            // Keeps the aspect ratio at the view's width: a 500x750 bitmap in a 720-wide
		            // view gets height 1080.
		            int viewheight = imageview.getWidth()*height/width;
		            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageview.getLayoutParams();
					layoutParams.width = imageview.getWidth();
					layoutParams.height = viewheight;
					imageview.setLayoutParams(layoutParams);
		  		    imageview.setImageBitmap(bitmap);
		  		    
		  		  density=getResources().getDisplayMetrics().density;		    	  
					ScreenRate=(int)(20.0f*density);
					paint=new Paint();
					frame=new Rect();
		    	    DisplayMetrics dm = new DisplayMetrics(); 
		            getWindowManager().getDefaultDisplay().getMetrics(dm);
		    	    // Centers a frame of imagewidth by imageheight dp across the screen width, 100
		    	    // px from the top; 200 dp at density 2 on a 720-px screen gives left 160 and
		    	    // right 560.
		    	    frame.left=(dm.widthPixels-(int)(imagewidth*density))/2;
		    	    frame.right=frame.left+(int)(imagewidth*density);
		    	    frame.top=100;
		    	    frame.bottom=frame.top+(int)(imageheight*density);
		    	    cutview=new drawView(Imagecut.this);
		    	    cutview.setMinimumWidth((int)(imagewidth*density));
		    	    cutview.setMinimumHeight((int)(imageheight*density));
		    	    cutview.invalidate();
		    	    cutlayout.addView(cutview);
	        	}
	        },500);
	    }
	}
	
	final int _selimagebtn=1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// movetype: -1 none (scroll), 1 move frame, 2-5 drag top-left/top-right/bottom-left/bottom-right corner
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int movetype1=-1;
		// Until the picture and its frame are loaded there is nothing to drag.
		if (frame == null) return false;
		// Corners are tested before the interior, in the order top-left, top-right, bottom-left,
		// bottom-right, each within ScreenRate pixels on both axes; a touch outside everything
		// leaves movetype -1.
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			movetype1=-1;
			X=event.getX();
			Y=event.getY();			
			if (Math.abs(X-frame.left)<ScreenRate && Math.abs(Y-frame.top)<ScreenRate)
			{
				movetype1=2;
			}
			else if (Math.abs(X-frame.right)<ScreenRate && Math.abs(Y-frame.top)<ScreenRate)
			{
				movetype1=3;
			}else if (Math.abs(X-frame.left)<ScreenRate && Math.abs(Y-frame.bottom)<ScreenRate)
			{
				movetype1=4;
			}
			else if (Math.abs(X-frame.right)<ScreenRate && Math.abs(Y-frame.bottom)<ScreenRate)
			{
				movetype1=5;
			}else if (X>frame.left && X<frame.right && Y>frame.top && Y<frame.bottom)
			{
				movetype1=1;
			}
			else
			{
				movetype=-1;
				break;
			}
			movetype=movetype1;
			// With moveonly set, the corner codes found above are replaced by 1, so a corner hit
			// also drags the whole frame.
			if (moveonly) movetype=1;
			// The frame size is captured at touch-down so a move keeps it fixed while clamping.
			width=frame.right-frame.left;
			height=frame.bottom-frame.top;
			break;
		// ACTION_UP clears the anchor but leaves movetype, which the next ACTION_DOWN resets.
		case MotionEvent.ACTION_UP:
			X=0;
			Y=0;
			break;
		case MotionEvent.ACTION_MOVE:			
			if (movetype!=-1)
			{
				movex=event.getX();
				movey=event.getY();
				if (Math.abs(movey-Y)<movexy && Math.abs(movex-X)<movexy) break;
				switch(movetype)
				{
				case 1:
					// Moves the frame by the finger's travel, pinning it at 0 on top and left and
					// at CORNER_WIDTH short of the canvas edge on bottom and right, with the saved
					// height and width unchanged.
					frame.top=(int)(frame.top+(movey-Y));
	        		if (frame.top<=0) frame.top=0;
	        		frame.bottom=frame.top+height;
	            	if (frame.bottom+CORNER_WIDTH>canvasheight) 
	            	{
	            		frame.bottom=canvasheight-CORNER_WIDTH;
	            		frame.top=frame.bottom-height;
	            	}
	            	frame.left=(int)(frame.left+(movex-X));
	        		if (frame.left<=0) frame.left=0;
	        		frame.right=frame.left+width;
	            	if (frame.right+CORNER_WIDTH>canvaswidth) 
	            	{
	            		frame.right=canvaswidth-CORNER_WIDTH;
	            		frame.left=frame.right-width;
	            	}
					break;
				case 2:
				    // Each edge moves only if it stays inside the canvas and leaves the frame at
				    // least 3 x ScreenRate wide or tall; otherwise that axis stays as it is.
				    if (frame.left+movex-X > 0
				    		&&frame.left+movex-X<frame.right-ScreenRate*3) {
				        frame.left+=(movex-X);
				    }
				    if (frame.top+movey-Y > 0
				    		&&frame.top+movey-Y<frame.bottom-ScreenRate*3) frame.top+=(movey-Y);
					break;
				case 3:
					if (frame.right+movex-X  < canvaswidth - CORNER_WIDTH
							&&frame.right+movex-X>frame.left+ScreenRate*3) {
						frame.right += (movex-X);
					}
					if (frame.top+movey-Y > 0
							&&frame.top+movey-Y<frame.bottom-ScreenRate*3) frame.top+=(movey-Y);
					break;
				case 4:
					if (frame.left+movex-X > 0
							&&frame.left+movex-X<frame.right-ScreenRate*3) {
						frame.left+=(movex-X);
					}
					if (frame.bottom+movey-Y  < canvasheight - CORNER_WIDTH
							&&frame.bottom+movey-Y>frame.top+ScreenRate*3) {
						frame.bottom += (movey-Y);
					}
					break;
				case 5:
					if (frame.right+movex-X  < canvaswidth - CORNER_WIDTH
					&&frame.right+movex-X>frame.left+ScreenRate*3){
						frame.right+=(movex-X);
					}
					if (frame.bottom+movey-Y  < canvasheight - CORNER_WIDTH
							&&frame.bottom+movey-Y>frame.top+ScreenRate*3){
						frame.bottom+=(movey-Y);
					}
					break;
				}
				// The anchor advances only after a move passes the dead zone, so the next step is
				// measured from here.
				X=movex;
				Y=movey;
				cutview.invalidate();
			};
		      
			break;
		}
		// Touches that hit no part of the frame go to the scroll view so the picture can still
		// scroll; returning true keeps the gesture coming here.
		if (movetype==-1)
		{
			scrollview.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageview.setImageBitmap(null);
	    cutlayout.removeAllViews();
	    System.gc();
	}

	/**
	 * Overlay drawn over the image; it reads frame, paint and ScreenRate from the enclosing
	 * activity, so it is only created after they are set.
	 */
	public class drawView extends View {
		public drawView(Context context) {
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			// Canvas bounds are the smaller of the image view and canvas sizes; onTouch clamps
			// against these values, which stay 0 until the first draw.
			canvaswidth=imageview.getWidth();
			canvasheight=imageview.getHeight();
			if (canvaswidth>canvas.getWidth()) canvaswidth=canvas.getWidth();
			if (canvasheight>canvas.getHeight()) canvasheight=canvas.getHeight();
			paint.setColor(getResources().getColor(R.color.black_overlay));
			paint.setStrokeWidth(0);
			paint.setStyle(Style.FILL);
			// Four rects dim everything outside the frame: the band above, the strips left and
			// right, and the band below.
			canvas.drawRect(0, 0, canvaswidth,frame.top, paint);			
			canvas.drawRect(0, frame.top, frame.left, frame.bottom+1, paint);			
			canvas.drawRect(frame.right+1, frame.top, canvaswidth, frame.bottom+1, paint);			
			canvas.drawRect(0, frame.bottom+1, canvaswidth, canvasheight, paint);
			// Dim bars along the frame's top and left edges, CORNER_WIDTH thick.
			canvas.drawRect(frame.left,frame.top,frame.right,frame.top+CORNER_WIDTH, paint);
			canvas.drawRect(frame.left,frame.top,frame.left+CORNER_WIDTH,frame.bottom, paint);
			// Green L-shaped marks ScreenRate long at each corner; the right and bottom ones sit
			// just outside the frame edge.
			paint.setColor(Color.GREEN);
			canvas.drawRect(frame.left,frame.top,frame.left+ScreenRate,frame.top+CORNER_WIDTH, paint);			            
            canvas.drawRect(frame.left,frame.top,frame.left+CORNER_WIDTH,frame.top+ScreenRate, paint);            
            canvas.drawRect(frame.right-ScreenRate, frame.top, frame.right,frame.top+CORNER_WIDTH, paint);         
            canvas.drawRect(frame.right,frame.top,frame.right+CORNER_WIDTH,frame.top+ScreenRate, paint);            
            canvas.drawRect(frame.left,frame.bottom,frame.left+ScreenRate,frame.bottom+CORNER_WIDTH, paint);          
            canvas.drawRect(frame.left,frame.bottom-ScreenRate,frame.left+CORNER_WIDTH,frame.bottom, paint);            
            canvas.drawRect(frame.right-ScreenRate,frame.bottom,frame.right+CORNER_WIDTH,frame.bottom+CORNER_WIDTH, paint);            
            canvas.drawRect(frame.right,frame.bottom-ScreenRate,frame.right+CORNER_WIDTH,frame.bottom+CORNER_WIDTH, paint);
		}
	}

}
