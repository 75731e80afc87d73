/*
 * Shows a swipeable full-screen gallery of image files whose paths arrive as one
 * carriage-return-separated "imageslist" extra, and lets the user pinch-zoom, pan and delete the
 * current file. onCreate builds one ImageView and one Matrix per path, and the pager adapter loads
 * each file only when its page is first instantiated, then fits it to the screen width. Every
 * touch on the pager goes through onTouch, which pans the current image, decides whether the pager
 * may also get the event for paging, and feeds the scale detector, whose callbacks rescale the
 * same per-index matrix. Each view's tag_second holds its index into mScaleMatrix, which is how
 * getMatrixRectF and checkBorderAndCenterWhenScale find the matrix for a view.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Bitimageform extends Activity implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, ViewPager.OnPageChangeListener {
	String CachePath;
	//存放查看的图片列表
	private ArrayList<String> arraylist = new ArrayList<String>();

	/**
	 * Set from viewPager.getCurrentItem() inside the adapter's isViewFromObject; onTouch, onScale,
	 * onScaleEnd and the delete button all act on this index.
	 */
	private int imageindex = 0;  //当前图片索引位置
	/**
	 * -1 means no page has been seen yet; otherwise it is the page whose zoom gets reset when the
	 * user moves to another page.
	 */
	private int oldimageindex = -1;  //旧图片的索引位置
	TextView Title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bitimageform);
		Title=(TextView) findViewById(R.id.navigationTitle);
		ImageButton returnbtn = (ImageButton)findViewById(R.id.returnbtn);  //返回按钮事件
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitimageform.this.finish();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			//将 图片列表转成数组变量
			String[] listtmp= bundle.getString("imageslist").split("\r");
			for (int i=0; i<listtmp.length; i++)
			{
				if (!listtmp[i].equals("")) arraylist.add(listtmp[i]);
			}
			Title.setText("1/" + arraylist.size());
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// These static fields hold the screen size in pixels and serve as the view size for
			// fitting, clamping and centring.
			imagewidth=dm.widthPixels;
			imageheight=dm.heightPixels;
			mScaleMatrix=new Matrix[arraylist.size()];
			mImageViews = new ImageView[arraylist.size()]; 
			for (int i = 0; i < mImageViews.length; i++) {
				ImageView imageView = new ImageView(this); 
				// The placeholder gives getMatrixRectF a real size before the file is loaded;
				// tag_first 0 marks "file not loaded yet" and tag_second is the index used to find
				// this view's matrix.
				imageView.setImageResource(R.drawable.none);
				mImageViews[i] = imageView; 
				mImageViews[i].setBackgroundResource(R.color.black);
				mImageViews[i].setTag(R.id.tag_first, 0); 
				mImageViews[i].setTag(R.id.tag_second, i); 
				mImageViews[i].setScaleType(ImageView.ScaleType.MATRIX);
				mScaleMatrix[i]=new Matrix();
				RectF rect=getMatrixRectF(mImageViews[i]);
				// Scale so the placeholder spans the screen width, e.g. a 100 px wide placeholder
				// on a 1080 px screen gives 10.8.
				float initscale = imagewidth/ rect.width();
				mScaleMatrix[i].setScale(initscale, initscale);
				checkBorderAndCenterWhenScale(i,imagewidth, imageheight);
				mImageViews[i].setImageMatrix(mScaleMatrix[i]);
			}
			ImageButton delbtn = (ImageButton)findViewById(R.id.delbtn);  //删除按钮事件
			delbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Deletes the file behind the page currently shown and closes the screen
					// rather than updating the list.
					String filename=arraylist.get(imageindex);
					if (filename != null && filename.length() > 0) {
						//如果文件存在，删除掉
						File file = new File(filename);
						if (file.exists())
						{
							file.delete();
						}
					}
					//关闭当前画面
					finish();
				}
			});
		}
		mScaleGestureDetector = new ScaleGestureDetector(this, this);
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnTouchListener(this);
		viewPager.addOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
	}
	//载入图片
	private void loadimages(String imagefilename,ImageView imagesview) {
		imagesview.setImageDrawable(Drawable.createFromPath(imagefilename));
		// Marking the view loaded stops instantiateItem from reloading it and lets onScale act on
		// it.
		imagesview.setTag(R.id.tag_first, 1); 
		widthofscreen(imagesview);
	}
	//图片缩放到屏幕宽度
	private void widthofscreen(ImageView imageview) {
		int index;
		index=Integer.valueOf(imageview.getTag(R.id.tag_second).toString());
		RectF rect=getMatrixRectF(imageview);
		// postScale multiplies onto the current matrix, so the factor is screen width over the
		// current mapped width: an image mapped to 540 px on a 1080 px screen gets 2.0 and ends up
		// exactly 1080 px wide.
		float initscale = imagewidth/ rect.width();
		mScaleMatrix[index].postScale(initscale, initscale);
		checkBorderAndCenterWhenScale(index, imagewidth, imageheight);
		imageview.setImageMatrix(mScaleMatrix[index]);
	}

	private ViewPager viewPager;
	private ImageView[] mImageViews; 
	/**
	 * ViewPage 适配器
	 * 
	 */
	public class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return  arraylist.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This check runs whenever the pager compares views, so it doubles as a page-change
			// hook: it records the current page, updates the "n/total" title and, once the page
			// differs from the last one, refits the previous page to screen width if its
			// rounded-up width no longer matches.
			imageindex =viewPager.getCurrentItem();
			Title.setText(String.valueOf(imageindex + 1) + "/" + arraylist.size());
			if (oldimageindex !=-1 && oldimageindex != imageindex) {
				RectF rect=getMatrixRectF(mImageViews[oldimageindex]);
				if (Math.ceil(rect.width()) != Math.ceil(imagewidth)) {
					widthofscreen(mImageViews[oldimageindex]);
				}
			}
			oldimageindex=imageindex;
			return view == object;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position]);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			// Each file is loaded once; destroyItem only detaches the view, so returning to a page
			// reuses the loaded drawable and its current matrix.
			if (mImageViews[position].getTag(R.id.tag_first).equals(0)) {
				loadimages(arraylist.get(position), mImageViews[position]);
			}
			((ViewPager) container).addView(mImageViews[position]);
			return mImageViews[position];
		}
	}

	private ScaleGestureDetector mScaleGestureDetector = null;
	private Matrix[] mScaleMatrix; 

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Panning is allowed only while the pager rests exactly on a page, with no partial scroll
		// offset.
		isCanDrag=(positionOffsetPixels==0?true:false);
	}
	@Override
	public void onPageSelected(int arg0) {
	}

	private static float imagewidth=0,imageheight=0;
	float mLastX;
	float mLastY;
	//是否进行拖动
	boolean isCanDrag;
	int lastPointerCount;  //多个缩放
	boolean isCanpage;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The average of all pointers is used as a single touch point; when the pointer count
		// changes the last point is reset below, so adding or lifting a finger is not taken as a
		// drag jump.
		float x = 0, y = 0;
		final int pointerCount = event.getPointerCount(); 

		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;

		/**
		 * pointerCount valids are changed,we recompute mlastx,mlasty
		 */
		if (pointerCount != lastPointerCount) { 
			mLastX = x;
			mLastY = y;
		}
		lastPointerCount = pointerCount;
		isCanpage=true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - mLastX;
			float dy = y - mLastY;
			mLastX = x;
			mLastY = y;
			int index = imageindex;
			if (mImageViews[index].getDrawable() != null){
				RectF rectF=getMatrixRectF(mImageViews[index]);
				//true:可以划屏
				isCanpage=(rectF.width() <= imagewidth);
				//比宽度小或高度小则不允许移动
				dx = rectF.width() <= imagewidth ? 0 : dx;
				// Movement is locked on any axis where the image already fits the screen.
				dy = rectF.height() <= imageheight ? 0 : dy;
				//move
				if( !(dx==0&&dy==0) && isCanDrag){
					mScaleMatrix[index].postTranslate(dx, dy);
					checkBorderAndCenterWhenScale( index, imagewidth, imageheight); 
					mImageViews[index].setImageMatrix(mScaleMatrix[index]);
				}
				// rectF is the position before this move; at the left edge dragging right, or the
				// right edge dragging left, events also go to the pager so the user can swipe to
				// the next image.
				if (rectF.left == 0&&rectF.left ==0&& dx > 0 )
					isCanpage=true;
				if (rectF.right == imagewidth && dx < 0 )
					isCanpage=true;
				if (!isCanDrag) isCanpage=true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting the count makes the next touch reseed mLastX and mLastY instead of jumping
			// from the old point.
			lastPointerCount = 0;
			break;
		}
		if(isCanpage){
			// The pager only sees the event when paging is allowed, so panning a zoomed image does
			// not also swipe pages.
			viewPager.onTouchEvent(event);
		}

		mScaleGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		int index = imageindex;
		if(!mImageViews[index].getTag(R.id.tag_first).equals(0)){
			RectF rect = getMatrixRectF(mImageViews[index]);
			// Current zoom is mapped width over screen width; the step is clamped so the result
			// stays in SCALE_MIN..SCALE_MAX, e.g. at 3.5 with factor 1.25 the product 4.375
			// exceeds 4, so the step becomes 4/3.5 ≈ 1.143.
			float currentscale = rect.width() / imagewidth;
			float scale = detector.getScaleFactor();
			if ((currentscale * scale) > SCALE_MAX)
				scale = SCALE_MAX / currentscale;
			else if ((currentscale*scale)<SCALE_MIN) 
				scale =SCALE_MIN /currentscale; 
			// Zoom pivots on the screen centre, not on the gesture's focus point.
			mScaleMatrix[index].postScale(scale, scale, imagewidth / 2, imageheight / 2); 
			checkBorderAndCenterWhenScale( index, imagewidth, imageheight);
			mImageViews[index].setImageMatrix(mScaleMatrix[index]);
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		int index = imageindex;
		RectF rect=getMatrixRectF(mImageViews[index]);
		// An image left narrower than the screen after a pinch snaps back to screen width.
		if (Math.ceil(rect.width()) < Math.ceil(imagewidth))
		{
			widthofscreen(mImageViews[index]);
		}
	}

	public static final float SCALE_MAX = 4.0f;  
	public static final float SCALE_MIN = 0.6f; 

	/**
	 * 在用scale时，检测大小。位置
	 */
	private void checkBorderAndCenterWhenScale(int index,float viewwidth,float viewheight) {
		RectF rect = getMatrixRectF(mImageViews[index]);
		float deltaX = 0;
		float deltaY = 0;
		//如果宽度>屏幕
		if (rect.width() >= viewwidth) {
			if (rect.left >0) //左边有空白
				deltaX =- rect.left;
			if (rect.right < viewwidth) //右边有空白
				deltaX =viewwidth - rect.right;
		}
		//高度
		if (rect.height() >= viewheight) {
			if (rect.top > 0)
				deltaY =- rect.top;
			if (rect.bottom < viewheight)
				deltaY = viewheight - rect.bottom;
		}
		//居中
		if(rect.width()<viewwidth) {
			// Centring example: screen 1080, image 800 wide at left 100, right 900 gives 540 - 900
			// + 400 = 40, moving it to 140..940 with equal margins.
			deltaX = viewwidth*0.5f-rect.right+0.5f*rect.width();
		}
		if(rect.height()<viewheight) {
			deltaY = viewheight*0.5f-rect.bottom+0.5f*rect.height();
		}
		mScaleMatrix[index].postTranslate(deltaX, deltaY);
	}

	/**
	 * 获得图片放大缩小以后的尺寸
	 */
	private RectF getMatrixRectF(ImageView imageview){
		// Maps the drawable's intrinsic bounds through this view's matrix; with no drawable the
		// result is an empty rectangle at the origin.
		int index =Integer.valueOf(imageview.getTag(R.id.tag_second).toString());
		Matrix matrix=mScaleMatrix[index];
		RectF rect=new RectF();
		Drawable d=imageview.getDrawable();
		if(null!=d){
			rect.set(0, 0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
			matrix.mapRect(rect);
		}
		return rect;
	}
}
