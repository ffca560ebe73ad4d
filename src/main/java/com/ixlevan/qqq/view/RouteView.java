/*
 * Draws one straight red line between two points through a translucent offscreen layer each time
 * the view is drawn. It also offers helpers that stroke a path capped by a filled arrowhead and
 * that rotate and rescale a 2-D vector. The constructors store different inputs (endpoint arrays,
 * plan and actual JSON line lists, an image id map, a start position string) along with the size,
 * a paint and a reusable path. onDraw reads the endpoints from the int-array constructor plus
 * width, height, mPaint and mPath. drawArrowLine leaves mPaint in FILL style, so onDraw resets
 * stroke width, style and colour at the start of every pass.
 */
package com.ixlevan.qqq.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.Log;
import android.view.View;

import com.ixlevan.qqq.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RouteView extends View {
	/**
	 * Save flags for the layer opened in onDraw; everything drawn until restoreToCount is
	 * composited back in one step.
	 */
	static final int LAYER_FLAGS = Canvas.MATRIX_SAVE_FLAG
			| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
			| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
			| Canvas.CLIP_TO_LAYER_SAVE_FLAG;
	int width, height;
	Paint mPaint;
	Path mPath;
	Bitmap mBitmap;
	Canvas mCanvas;
	PathEffect effects;
	boolean drawImg = false;
	boolean drawLine = false;
	Map<String, String> imgIds = new HashMap<String, String>();
	int[] fromPoint;
	int[] toPoint;
	LinkedList<JSONObject> planLines, actualLines;
	List<String> lineList = new ArrayList<String>();
	String startFlagPosition;// 视图中的起始位置
	boolean drawStartFlag = false;

	public RouteView(Context context, int width, int height, String startFlagPostion) {
		super(context);
		if (StringUtil.isNotEmpty(startFlagPostion)) {
			drawStartFlag = true;
			startFlagPosition = startFlagPostion;
		}
		this.width = width;
		this.height = height;
		this.mPath = new Path();
		// Dash pattern of 10 px drawn and 3 px skipped, starting at phase 0; only this constructor
		// and the image-map one create it.
		this.effects = new DashPathEffect(new float[] { 10, 3 }, 0);
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mPaint.setAntiAlias(true);
		this.mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		this.mCanvas = new Canvas(mBitmap);
	}

	public RouteView(Context context, int width, int height,
					 LinkedList<JSONObject> planList, LinkedList<JSONObject> actualList) {
		super(context);
		drawLine = true;
		this.width = width;
		this.height = height;
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mPaint.setAntiAlias(true);
		this.mPath = new Path();
		this.planLines = planList;
		this.actualLines = actualList;
		this.mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		this.mCanvas = new Canvas(mBitmap);

	}

	/**
	 * The only constructor that sets fromPoint and toPoint, the two {x, y} arrays that onDraw
	 * joins; each must hold at least two entries.
	 */
	public RouteView(Context context, int width, int height, int[] from, int[] to) {
		super(context);
		drawLine = true;
		this.fromPoint = from;
		this.toPoint = to;
		this.width = width;
		this.height = height;
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mPaint.setAntiAlias(true);
		this.mPath = new Path();
		this.mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		this.mBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		this.mCanvas = new Canvas(mBitmap);

	}

	public RouteView(Context context, int width, int height,
					 LinkedList<JSONObject> planList, LinkedList<JSONObject> actualList, String startPostion) {
		super(context);
		drawLine = true;
		if (StringUtil.isNotEmpty(startPostion)) {
			drawStartFlag = true;
			startFlagPosition = startPostion;
		}
		this.width = width;
		this.height = height;
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mPaint.setAntiAlias(true);
		this.mPath = new Path();
		this.planLines = planList;
		this.actualLines = actualList;
		this.mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		this.mBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		this.mCanvas = new Canvas(mBitmap);

	}

	public RouteView(Context context, int width, int height,
					 Map<String, String> imgs) {
		super(context);
		this.width = width;
		this.height = height;
		this.imgIds = imgs;
		this.drawImg = true;
		this.mPath = new Path();
		this.effects = new DashPathEffect(new float[] { 10, 3 }, 0);
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mPaint.setAntiAlias(true);
		this.mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		this.mCanvas = new Canvas(mBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The layer spans (0,0) to the constructor's width and height and is composited with alpha
		// 136 of 255, so the rgb(255,70,70) line shows at about 53% opacity over what lies
		// beneath.
		int saveCount = canvas.saveLayerAlpha(0, 0, width, height, 136, LAYER_FLAGS);
		try {

			this.mPaint.setStrokeWidth(3);
			this.mPaint.setStyle(Paint.Style.STROKE);
			this.mPaint.setColor(Color.rgb(255, 70, 70));
			Log.e("drawLine", "[" + this.fromPoint[0] + ","
					+ this.fromPoint[1] + "],[" + this.toPoint[0] + ","
					+ this.toPoint[1] + "]");
			// mPath is reused across passes, so it is reset first; otherwise each draw would
			// append another segment to the earlier ones.
			this.mPath.reset();
			this.mPath.moveTo(this.fromPoint[0], this.fromPoint[1]);
			this.mPath.lineTo(this.toPoint[0], this.toPoint[1]);
			canvas.drawPath(this.mPath, this.mPaint);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when drawing throws, keeping the layer save and restore balanced on the
			// framework's canvas.
			canvas.restoreToCount(saveCount);
		}

	}

	/**
	 * Strokes path with the paint's current style, then fills a triangle whose tip is (ex, ey) and
	 * whose base lies H = 25 back along the direction from (sx, sy), L = 10 to each side. Example:
	 * from (0,0) to (100,0), awrad = atan(0.4) and the length is sqrt(725) ≈ 26.93, giving offsets
	 * (25, 10) and (25, -10) and base corners (75, -10) and (75, 10).
	 */
	public void drawArrowLine(Canvas canvas, Path path, int sx, int sy, int ex, int ey) {
		double H = 25;// 箭头高度
		double L = 10;// 箭头宽度

		double awrad = Math.atan(L / H); // 箭头角度

		double arraow_len = Math.sqrt(L * L + H * H); // 箭头的长度
		// The two offsets are the direction vector turned by plus and minus awrad and scaled to
		// arraow_len, so each reaches exactly H along the line and L across it.
		double[] arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arraow_len);
		double[] arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arraow_len);
		double x_3 = ex - arrXY_1[0]; // (x3,y3)是第一端点
		double y_3 = ey - arrXY_1[1];
		double x_4 = ex - arrXY_2[0]; // (x4,y4)是第二端点
		double y_4 = ey - arrXY_2[1];

		// The cast truncates toward zero, so the base corners can be up to one pixel off.
		int x3 = (int) x_3;
		int y3 = (int) y_3;
		int x4 = (int) x_4;
		int y4 = (int) y_4;
		// 画线
		canvas.drawPath(path, this.mPaint);

		this.mPaint.setStyle(Paint.Style.FILL);
		Path triangle = new Path();
		triangle.moveTo(ex, ey);
		triangle.lineTo(x3, y3);
		triangle.lineTo(x4, y4);
		triangle.close();
		canvas.drawPath(triangle, this.mPaint);

	}

	/**
	 * Rotates (px, py) by ang radians with the standard 2-D rotation formula and, when isChLen is
	 * true, scales the result to newLen by dividing by its own length. A zero input vector makes
	 * that length zero, so the components come out NaN.
	 */
	public double[] rotateVec(int px, int py, double ang, boolean isChLen,
			double newLen) {

		double rotated[] = new double[2];
		// 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度
		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		if (isChLen) {
			double d = Math.sqrt(vx * vx + vy * vy);
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			rotated[0] = vx;
			rotated[1] = vy;
		}
		return rotated;
	}
}
