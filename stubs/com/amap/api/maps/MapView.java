// Stand-in for the AMap map SDK's MapView: no map tiles are drawn. It shows a plain placeholder
// (a pale field, darker in satellite mode), each added circle as a ring and each marker as a dot
// at the view's centre, and keeps what the app adds to its AMap.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;

public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public AMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == AMap.MAP_TYPE_SATELLITE ? Color.rgb(70, 100, 70) : Color.rgb(235, 230, 215));
        float x = getWidth() / 2f, y = getHeight() / 2f;
        for (Circle circle : map.circles) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(x, y, Math.min(x, y) / 2, paint);
        }
        for (Marker marker : map.markers) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, 12, paint);
        }
    }
}
