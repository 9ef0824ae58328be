/*
 * Draws a horizontal slide control: an animated background cycling through four images, a framed
 * track, and a knob that starts centred and follows the finger. A self-rescheduling Runnable
 * advances the frame index and requests redraws until the view is detached. Dragging the knob past
 * the left edge reports OnSelected with false, and past the right limit reports true; after either
 * report, dragging stops until the next press. While a drag is active, icons are drawn at both
 * ends and switch to selected images as the knob nears them.
 */
package com.sellano.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellano.R;

public class SlipAnswerButton extends View  {

	private int mWidth = 0;
	private int mHeight = 0;

// 通话背景
	private Bitmap mBackground;
	/**
	 * Background frame, kept in 0 to 3; written by mTimer and read by onDraw.
	 */
	private int mBackgroundImageIndex=0;
	
// 接听按钮相关定义
	private int mCallBtnLeft, mCallBtnRight;
	private float mPressedX=0;		//手指按下的X坐标
	private float mShowLeft=0;		//当前应该显示的X坐标
	private boolean mCanSlip = false;		//是否能拖动
	private Paint mPaint;
	private Bitmap mBmpCallBtn,mBmpCallEnd,mBmpCallAnswer;		//滑动按钮、挂机、接听
	
	private Bitmap mBmpBackground;
	private NinePatch mBgNinepatch;
	
	/**
	 * 可拉动画布的响应事件定义
	 * 
	 */
	public interface OnSelectedListener {
		/**
		 * answer is true when the knob reached the right end and false for the left end.
		 */
		public void OnSelected(View view, boolean answer);
	}

	/**
	 * 通话动画 
	 */
	private Runnable mTimer = new Runnable() {
		@Override
		public void run() {
			// Wraps 3 back to 0, then reposts itself, so it runs until removed in
			// onDetachedFromWindow.
			mBackgroundImageIndex = (++mBackgroundImageIndex) % 4;
			postInvalidate();
			postDelayed(this, 500);
		}
	};
	
	private OnSelectedListener mListener;


	public SlipAnswerButton(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlipAnswerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipAnswerButton(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without removal the Runnable would keep posting itself for a view that is no longer
		// shown.
		removeCallbacks(mTimer);
		super.onDetachedFromWindow();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true); // 使绘制的文字锯齿尽量更平滑
		mPaint.setColor(Color.WHITE); // 颜色
		mPaint.setTextAlign(Align.CENTER); //文字的位置
		mPaint.setTypeface(Typeface.DEFAULT); //字体格式

		// 滑动按钮/挂机/接听图片
		mBmpCallBtn = BitmapFactory.decodeResource(getResources(), R.drawable.calling_nor); 
		mBmpCallEnd = BitmapFactory.decodeResource(getResources(), R.drawable.calling_end_nor); 
		mBmpCallAnswer = BitmapFactory.decodeResource(getResources(), R.drawable.calling_answer_nor); 

		mBmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.btn_frame_bg); 
		mBgNinepatch = new NinePatch(mBmpBackground, mBmpBackground.getNinePatchChunk(), null);

		// The first frame change comes after one second, then every 500 ms.
		postDelayed(mTimer, 1000);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight= h;
		if (mBmpCallBtn!=null){
			// Centres the knob: width 480 and a 100 px knob give left 190 and right 290; these
			// bounds decide where a press can start a drag and where the knob returns.
			mCallBtnLeft = mWidth / 2 - mBmpCallBtn.getWidth() / 2;
			mCallBtnRight = mCallBtnLeft + mBmpCallBtn.getWidth();
			mShowLeft = mCallBtnLeft;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制背景
		RectF rect1 = new RectF();
		// Integer quarters of the height: for height 100 the animation fills rows 25 to 75, and
		// the frame drawn next spans 20 to 85.
		rect1.set(0, mHeight/4,mWidth,mHeight/4 * 3);
		// The frame image is decoded from resources on every draw.
		switch (mBackgroundImageIndex) {
			case 0:	
				mBackground  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jog_dial_1); 
				break;
			case 1:	
				mBackground  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jog_dial_2); 
				break;
			case 2:	
				mBackground  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jog_dial_3); 
				break;
			case 3:	
				mBackground  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jog_dial_4); 
				break;
		 }
		 canvas.drawBitmap(mBackground, null, rect1, mPaint);  
		
		 //绘制框
		 rect1.set(0, (float) (mHeight * 0.2),mWidth, (float) (mHeight*0.85));
		 mBgNinepatch.draw(canvas, rect1);	
			
		 // End icons appear only while a drag is active.
		 if (mCanSlip){
			 //绘制 挂机
			 if (mShowLeft <= mBmpCallEnd.getWidth()){
				 //选中状态
				 Bitmap tmp = BitmapFactory.decodeResource(getResources(),R.drawable.calling_end_sel);
				 // Selected when the knob's left edge is within the left icon's width, e.g. at or
				 // below 80 for an 80 px icon.
				 canvas.drawBitmap(tmp, 0, 0, mPaint);
			 }else{
				 canvas.drawBitmap(mBmpCallEnd, 0, 0, mPaint);
			 }
			 
			 //绘制 接听
			 if (mShowLeft + mBmpCallBtn.getWidth()>= (mWidth - mBmpCallAnswer.getWidth())){
				 //选中状态
				 Bitmap tmp = BitmapFactory.decodeResource(getResources(),R.drawable.calling_answer_sel);
				 // Selected once the knob's right edge reaches the right icon's left edge, mWidth
				 // minus that icon's width.
				 canvas.drawBitmap(tmp, mWidth - mBmpCallAnswer.getWidth(), 0, mPaint);
			 	}else{
					 canvas.drawBitmap(mBmpCallAnswer, mWidth - mBmpCallAnswer.getWidth(), 0, mPaint);
				 }
		 }
		 	 
		 // 滑动按钮
		if (mBmpCallBtn != null)
			canvas.drawBitmap(mBmpCallBtn, mShowLeft, 0, mPaint);

		 super.onDraw(canvas);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		float mMovedValue=0;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press strictly inside the knob's centred span starts a drag; the knob
				// then switches to its pressed image.
				if ((event.getX()>mCallBtnLeft) && (event.getX()<mCallBtnRight)){
					mPressedX=event.getX();
					mCanSlip=true;
					mBmpCallBtn = BitmapFactory.decodeResource(getResources(),R.drawable.calling_sel);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (mCanSlip){
					// The knob moves by the finger's offset from the press: with mCallBtnLeft 190,
					// moving 200 px left gives -10, clamped to 0 and reported false; on width 480
					// the right limit is 380, so moving 191 px right reports true.
					mMovedValue = mPressedX-event.getX();
					mShowLeft = mCallBtnLeft - mMovedValue;
					if (mShowLeft<0){
						mShowLeft=0;
						if (mListener!=null){
							mListener.OnSelected(this, false);
						}
						// Clearing mCanSlip makes each report fire once per press; later moves are
						// ignored until the next ACTION_DOWN.
						mCanSlip=false;
					}else if (mShowLeft>(mWidth-mBmpCallBtn.getWidth())) {
							mShowLeft = mWidth-mBmpCallBtn.getWidth();
							if (mListener!=null){
								mListener.OnSelected(this,true);
							}
							mCanSlip=false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Any release restores the normal knob image and the centred position, whether or
				// not an end was reached.
				mBmpCallBtn = BitmapFactory.decodeResource(getResources(),R.drawable.calling_nor);
				mShowLeft= mCallBtnLeft;
				mPressedX=0;
				mCanSlip=false;
				break;
		}

		invalidate();
		// Consumes every event, so the view keeps getting the gesture after ACTION_DOWN even when
		// the press missed the knob.
		return true;
	}

	public void setOnSelectedListener(OnSelectedListener listener){
		mListener=listener;
	}
	
}
