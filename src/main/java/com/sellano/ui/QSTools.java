/*
 * Draws a vertical index bar of '#' and A to Z. onDraw spaces the 27 labels evenly over the view's
 * height, and touch events turn the finger's y position into a label index. That index is sent to
 * the handler as a ContractActivity.SHOW_VIEW_PY message. setHandler must be called before the
 * first touch, because calculateWhich sends on the handler unconditionally.
 */
package com.sellano.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellano.ui.contact.ContractActivity;

/**
 * 联系人拼音首写字符串选择器
 */
public class QSTools  extends View{
	private String py[]={"#","A","B","C","D","E","F",
			"G","H","I","J","K","L","M",
			"N","O","P","Q","R","S","T",
			"U","V","W","X","Y","Z"};
	private Handler handler;
	
	public QSTools(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public QSTools(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QSTools(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	public void setHandler(Handler handler){
		this.handler=handler;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n_Round = this.py.length;
		int n_Height = this.getHeight();
		int n_Width=this.getWidth();
		
		// Each label gets the integer share of the height, and the leftover pixels are split above
		// and below. For example, 600 px gives 22 px per label with 6 px spare, so the first
		// baseline is at 3 + 22 = 25.
		int n_RoundHeight = n_Height/n_Round;
		float yCoordinate = (n_Height-n_RoundHeight*n_Round)/2+n_RoundHeight;
		int xCoordinate = n_Width/2-5;
		
		Paint paint=new Paint();
		
		// While a finger is down, a small circle marks its current y position.
		if(actionDown){
			//实现手指滑动到右边画一个圆形
			paint.setColor(Color.GREEN);
			canvas.drawCircle(xCoordinate+5, cy, 7, paint);
		}
		
		paint.setTextSize(n_RoundHeight-1);//字体大小
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.GRAY);
		
		for(int i=0;i<this.py.length;i++){
			String str = py[i];
			float itemY = i*n_RoundHeight+yCoordinate;
			canvas.drawText(str, xCoordinate, itemY, paint);
				
		}
	}
	
	
	boolean actionDown=false;
	float cy;
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				actionDown=true;
				calculateWhich(event.getY());
				this.setBackgroundColor(Color.LTGRAY);
				break;
			case MotionEvent.ACTION_MOVE:
				calculateWhich(event.getY());
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				actionDown=false;
				this.setBackgroundColor(Color.TRANSPARENT);
				calculateWhich(event.getY());
				invalidate();
				break;
		}
		return true;
	}
	//判断哪一项拼音
	private void calculateWhich(float y){
		int n_Round = this.py.length;
		int n_Height = this.getHeight();
		int n_RoundHeight = n_Height/n_Round;
		float height = (n_Height-n_RoundHeight*n_Round)/2;
		cy=y; //当前在滑动的圆形心纵坐标，应根据onDraw里面重新计算y坐标
		float selectLength=cy-height;
		//占字符串的总长度多少，再按大圆分成多等分，然后根据所选长度确定所选那项
		int c =(int)(selectLength/n_RoundHeight);
		Message msg=new Message();
		Bundle b=new Bundle();
		b.putInt("letterIndex", c);//存放当前选择那项的索引
		msg.setData(b);
		msg.what=ContractActivity.SHOW_VIEW_PY;
		handler.sendMessage(msg);
	}
}
