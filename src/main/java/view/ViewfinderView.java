package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraManager;

import com.example.oldmanphone.R;

/**
 * 取景框：在相机取景区域之外画半透明遮罩
 */
public final class ViewfinderView extends View {
	/** 取景框形状：1 全屏，2 方形，3 圆形 */
	public static int screentype = 1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.black_overlay));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect(screentype == 1);
		// 相机未打开时不画
		if (frame == null) {
			return;
		}
		// 整个画面减去取景区域（奇偶填充留出中间的洞）
		path.reset();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (screentype == 3) {
			path.addCircle(frame.exactCenterX(), frame.exactCenterY(), frame.width() / 2f, Path.Direction.CW);
		} else {
			path.addRect(new RectF(frame), Path.Direction.CW);
		}
		canvas.drawPath(path, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
