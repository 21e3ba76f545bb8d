/*
 * Animates the last three temperature deltas as wave lines across the view, with the newest in
 * white and older ones in darker greys. addDeltaValue keeps a fixed window of three values, capped
 * at 10. A self-reposting Runnable invalidates the view every 150 ms, and each onDraw draws every
 * delta scaled by a fresh random factor, so the waves flicker.
 */
package ca.raltenix.worksheets.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import ca.raltenix.worksheets.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TemperatureDeltaDrawingView extends BaseTemperatureDeltaDrawingView {
	
	private static final String LOG = "TemperatureDeltaDrawingView";
	
	private static final int MAX_READINGS = 3;

	private Paint currentPaint;
	
	private Paint oldPaint;
	
	private Paint middlePaint;
	
	/**
	 * Order matches deltas: index 0 is the oldest delta and gets the darkest grey, index 2 is the
	 * newest and gets white.
	 */
	private List<Paint> paints = new ArrayList<Paint>(MAX_READINGS);
	
	private Path path;
	
	private List<Double> deltas;
	
	private Random randomizer = new Random();
	
	private static final float MAX_DELTA = 10f;
	
	private static final float MAX_SEGMENTS = 20f;
	

	public TemperatureDeltaDrawingView(Context context) {
		super(context);
		init();
	}
	
	public TemperatureDeltaDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TemperatureDeltaDrawingView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		int white = getResources().getColor(R.color.white);
		currentPaint = new Paint();
		currentPaint.setStyle(Paint.Style.STROKE);
		currentPaint.setColor(white);
		
		middlePaint = new Paint();
		middlePaint.setStyle(Paint.Style.STROKE);
		middlePaint.setColor(Color.rgb(64, 64, 64));
		
		oldPaint = new Paint();
		oldPaint.setStyle(Paint.Style.STROKE);
		oldPaint.setColor(Color.rgb(32, 32, 32));
		
		path = new Path();
		
		deltas = new ArrayList<Double>(MAX_READINGS);
		
		paints.add(oldPaint);
		paints.add(middlePaint);
		paints.add(currentPaint);
		
		//populate it with zeroes by default
		for (int i = 0; i < MAX_READINGS; i++) {
			deltas.add(0D);
		}
		
		// Starts the redraw loop, which reposts itself every 150 ms.
		this.post(new DrawMe());
	}
	
	@Override
	public synchronized void addDeltaValue(Double delta) {
		if (delta == null) {
			delta = 0D;
		} else if (delta > MAX_DELTA) {
			delta = (double) MAX_DELTA;
		}
		deltas.add(delta);
		if (deltas.size() > MAX_READINGS) {
			deltas.remove(0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// nextInt(10) gives 0 to 9, so the factor runs from 0.96 to 1.05. That can push a delta up
		// to 5% past the cap, which drawDelta clamps again.
		float random = ((105 - randomizer.nextInt(10)) / 100f);
		for (int i = 0; i < deltas.size(); i++) {
			drawDelta(deltas.get(i).floatValue() * random, 
					path, paints.get(i), canvas);
		}
	}
	
	private final class DrawMe implements Runnable {

		@Override
		public void run() {
			invalidate();
			TemperatureDeltaDrawingView.this.postDelayed(this, 150);
		}
		
	}
	
	/**
	 * Draws ten pairs of quadratic curves starting at the left edge on the vertical middle; each
	 * curve spans one twentieth of the width, so together they cover the full width. Control
	 * points sit delta/10 of half the height from the midline, and each curve peaks halfway to its
	 * control point: with height 200 and delta 5, the controls are at y 50 and 150 and the peaks
	 * at 75 and 125.
	 */
	private void drawDelta(float delta, Path path, Paint paint, Canvas canvas) {
		if (delta > MAX_DELTA) delta = MAX_DELTA; //cap at 10degs delta no matter
		path.reset();
		float x = 0;
		
		float zeroY = canvas.getHeight() / 2f;
		float segment = (canvas.getWidth() / MAX_SEGMENTS);
		float control1x = x + segment / 2f;
		float control1y = zeroY + (zeroY * (delta / MAX_DELTA));
		float control2y = zeroY + (-zeroY * (delta / MAX_DELTA));
		float control2x = x + segment;
		
		path.moveTo(0f, zeroY);
		for (int i = 0; i < MAX_DELTA; i++) {
			// The first half-wave bends toward control2y, which is upward for a positive delta;
			// the second bends toward control1y, so each loop pass draws one full period.
			path.quadTo(control1x, control2y, control2x, zeroY);
			x = control2x;
			control1x = x + segment / 2f;
			control2x = x + segment;
			path.quadTo(control1x, control1y, control2x, zeroY);
			x = control2x; 
			control1x = x + segment / 2f; 
			control2x = x + segment;
		}
		canvas.drawPath(path, paint);
	}

}
