package view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

//skeleton: filled by the magnifier issue
public final class ViewfinderView extends View {
	public static int screentype = 1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
