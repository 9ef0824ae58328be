/*
 * Two-position switch drawn entirely in onDraw: a nine-patch background, two fixed labels in the
 * left and right quarters, a nine-patch slider covering one half, and an optional centred image.
 * mChoosed holds the position, false for left and true for right; onTouchEvent changes it, and
 * onDraw derives the slider rectangle from it and from the live finger offset. Images come only
 * through the setters, and without a button image the view ignores touches. A release after a real
 * drag may flip the state and notify OnChangedListener; a release without a drag goes to the click
 * listener.
 */
package com.sellano.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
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

/**
 * 左右两档的滑动开关,左边开启,右边显号
 * 
 */
public class SlipButton extends View {
	private boolean mChoosed = false;       //记录当前按钮是否打开,true为打开,false为关闭
	private int mWidth = 0;					//控件宽度
	private int mHeight = 0;				//控件高度
	/**
	 * Half the width; decides which side a press lands on and, as a two-thirds fraction, how far a
	 * drag must go.
	 */
	private int mCenterX = 0;       				//中心X坐标

	private float mNowX;        			//当前手指X坐标
	private float mPressedX = 0.f;			//手指按下时的X坐标

	private boolean mSliping = false;		//是否正在划动
	private boolean mCanSlip = false;		//是区域块能划动
	private boolean mPressed = false;       //是否按钮按下
	
	private Bitmap mBtnimg = null;			//按钮图片
	private Bitmap mSlipimg = null;			//正在划动的图片
	private Bitmap mBgNormal = null;		//背景图片,未按下时
	private Bitmap mBgPressed = null;		//背景图片,按下时
	
	private Paint mPaint;

	private OnChangedListener mChgLsn;
	private OnClickListener mClickListener;

	/**
	 * Gap between the slider and the centre line; recomputed as 10% of the width in onSizeChanged,
	 * e.g. 30 for width 300.
	 */
	private int mSlipMargin = 3;	
	/**绘制背景的Patch**/
	private NinePatch mBgNinepatch;
	
	/**绘制滑动区域的Patch**/
	private NinePatch mSlipNinepatch;
	
	/**
	 * 可拉动画布的响应事件(拉动)定义
	 * 
	 */
	public interface OnChangedListener {
		public void onChanged(View view,boolean checkState);
	}

	/**
	 * 点击事件定义
	 */
	public interface OnClickListener {
		public void onClick(View view) ;
	}
	
	public SlipButton(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipButton(Context context) {
		super(context);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init(){
		mPaint = new Paint();
		mPaint.setAntiAlias(true); // 使绘制的文字锯齿尽量更平滑
		mPaint.setColor(Color.WHITE); // 颜色
		mPaint.setTextAlign(Align.CENTER); //文字的位置
		mPaint.setTypeface(Typeface.DEFAULT); //字体格式
	}
	 
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight= h;
		mCenterX = mWidth / 2;
	
		// Text takes 60% of the height: height 50 gives padding 20 and text size 30.
		int padding=(int) (mHeight * 0.4);
		int textsize=mHeight-padding;
		mPaint.setTextSize(textsize);
		mSlipMargin = (int) (mWidth*0.1);
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
		//画背景
		RectF rect1 = new RectF();
		rect1.set(0, 0,mWidth,mHeight);
		
		// The normal background is used only when not pressed; when pressed, or when no normal
		// bitmap is set, the pressed one is used if present.
		if (!mPressed && mBgNormal!=null){
			//未按下状态9patch
			mBgNinepatch = new NinePatch(mBgNormal, mBgNormal.getNinePatchChunk(), null);
			mBgNinepatch.draw(canvas, rect1);	
		}else if (mBgPressed!=null){
				mBgNinepatch = new NinePatch(mBgPressed, mBgPressed.getNinePatchChunk(), null);
				mBgNinepatch.draw(canvas, rect1);
			}
		// The patch is rebuilt on each draw, so the field only holds it for this call.
		mBgNinepatch=null;
		
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		// Baseline that centres the font's top-to-bottom box: height 50 with top -28 and bottom 7
		// gives fontHeight 35 and baseline 50 - 7.5 - 7 = 35.5.
		float textBaseY = mHeight - (mHeight - fontHeight) / 2 - fontMetrics.bottom;
		
		// 左边文字
		canvas.drawText("开启", mWidth/4, textBaseY, mPaint);
	
		// 右边文字
		canvas.drawText("显号", mWidth/4*3, textBaseY, mPaint);
	
		// 滑动按钮
		RectF button = new RectF();
		float left = 0;
		if (mSliping){
			// 是否是正在滑动状态,滑动状态要根据用户触摸位置显示滑动block
			float moveTo = mNowX - mPressedX;
			if (mChoosed)
				left = mWidth / 2 + moveTo;
			else 
		    	left = moveTo;

			if (left > mWidth / 2 + mSlipMargin){
				left = mWidth / 2 + mSlipMargin ;
			}else if (left < 0){
				left = 0;
			}

			// The slider is always half the width minus the margin wide, inset 3 px top and
			// bottom; at rest it sits flush left, or starts at centre plus margin.
			button.set(left, 3, mWidth / 2 -mSlipMargin + left, mHeight-3);
		}else {
			// 非滑动状态
		    if (!mChoosed){
		    	//未选择时(左)
		    	button.set(0, 3 , mWidth/2 - mSlipMargin, mHeight -3);
		    }else {
		    	//已选择(右)
		    	button.set(mWidth/2 + mSlipMargin, 3 , mWidth, mHeight-3);
		    }
		}
		// 按钮背景
		if (mSlipimg != null )
			mSlipNinepatch.draw(canvas, button);
	    
	    // 按钮图片
	    if(mBtnimg != null){
	    	int btnWidth = mBtnimg.getWidth();
			int btnHeight= mBtnimg.getHeight();
    		// Centred using integer division and drawn last, so it lies over the slider and
    		// labels.
    		canvas.drawBitmap(mBtnimg,(mWidth -btnWidth)/2,(mHeight-btnHeight)/2,mPaint);
	    }
		super.onDraw(canvas);
    }
	    
	/**
	 * A null argument leaves the current image in place; onTouchEvent handles no touches until an
	 * image is set.
	 */
	public void setButtonBitmap(Bitmap bitmap){
		if (bitmap!=null)
			mBtnimg = bitmap;
	}

	public void setSlipBitmap(Bitmap bitmap){
		if (bitmap!=null){
			mSlipimg = bitmap;
			// The NinePatch is built once here; onDraw draws it whenever mSlipimg is set.
			mSlipNinepatch = new NinePatch(mSlipimg, mSlipimg.getNinePatchChunk(), null);
			}
	}

	public void setBackground(Bitmap normal,Bitmap pressed){
		mBgNormal=normal;
		mBgPressed = pressed;
	}

	public void setOnChangedListener(OnChangedListener listener){
		mChgLsn = listener;
	}

	/**
	 * This overload takes the nested OnClickListener, not View.OnClickListener; it is called on
	 * ACTION_UP when the release was not a slide.
	 */
	public void setOnClickListener(OnClickListener listener){
		mClickListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on ACTION_DOWN means the view receives no more events of that gesture.
		if(mBtnimg == null){
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			 // A drag can start only on the side where the slider rests: left of centre when off,
			 // right of centre when on.
			 if (!mChoosed && (event.getX() < mCenterX)) { 
	             mPressedX = event.getX();
	             mCanSlip=true;
	         } else if( mChoosed && (event.getX() > mCenterX)){
	        	 mPressedX = event.getX();
	             mCanSlip=true;
	         }
			 
			// The pressed background shows for any press, even one that cannot slide.
			mPressed = true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (mCanSlip){
				mNowX = event.getX();
				float moveX=mPressedX-mNowX;
				if (Math.abs(moveX) > 5){
					// 水平滑动距离大于5才算是真正的滑动
					mSliping = true;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			mPressed = false;
			boolean LastChoose = mChoosed;
			if (mSliping) {
				float moveX = event.getX() - mPressedX;
				
				System.out.println("松开:" + moveX);
				
				if (!mChoosed){
					// A flip needs a drag toward the other side of at least two thirds of half the
					// width: width 300 gives mCenterX 150 and a threshold of 100 px, so a 90 px
					// drag leaves the state unchanged.
					if ( (moveX>0) && (moveX) >= ((mCenterX*2)/3))
						mChoosed = true;
				}else {
					if ( (moveX<0) && Math.abs(moveX) >= ((mCenterX*2)/3)){
						mChoosed = false;
					}
				}
			} else if (mClickListener!=null){
				// Any release without a slide counts as a click, including a press on the side
				// where no drag could start.
				mClickListener.onClick(this);
			}
				
			mSliping = false;
			mCanSlip=false;

			// Both branches pass the new state; the listener fires only when the state actually
			// changed.
			if (mChgLsn != null && LastChoose != mChoosed){
				if (mChoosed)
				 mChgLsn.onChanged(this,mChoosed);
				else
				  mChgLsn.onChanged(this,mChoosed);
			}
			
			break;
		default:
			break;
		}

		invalidate();
		return true;
	}


	
}
