/*
 * Shows one conversation's messages as chat bubbles, with received ones in the left layout and
 * sent ones in the right. The constructor loads every row of the given remote from MessageDatabase
 * and registers a receiver that reloads them when a change broadcast names this remote; the owner
 * must call onDestroy to unregister it. getView parses each message body as JSON and shows either
 * text with expression images or an inline picture. It asks MMSManager to fetch a picture whose
 * file is not yet on the device.
 */
package com.sellano.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellano.R;
import com.sellano.configure.FileHelper;
import com.sellano.im.MMSManager;
import com.sellano.service.LXService;
import com.sellano.util.Density;
import com.sellano.util.Image;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import com.sellano.configure.Configure;

public class PRIMessageListAdapter extends BaseAdapter {

	ArrayList<MessageDatabase.MessageItem> mDatas;
	SimpleDateFormat formatter = new SimpleDateFormat("M/dd HH:mm");
	private Context mContext;
	private LayoutInflater mInflater;
	private  String mRemote;
	private int mBaseWidth;
	

	public PRIMessageListAdapter(Context context,String remote) {
		this.mRemote=remote;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.initDatas();
		registerReceiver();
		
		// 100 dp converted to pixels; wider pictures are scaled down to this width.
		mBaseWidth=Density.dip2px(context, 100.0F);
	}

	public void onDestroy(){
		mContext.unregisterReceiver(receiver);
	}
	private void initDatas() {
		MessageDatabase database = new MessageDatabase(mContext, LXService
				.getService().getUsername());
		mDatas=database.readMessage(this.mRemote);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mDatas.get(position).id;
	}

	/**
	 * Type 0 is a received message and 1 a sent one; because getViewTypeCount returns 2, the list
	 * passes back only a recycled view inflated from the matching layout.
	 */
	@Override
	public int getItemViewType(int position) {
		MessageDatabase.MessageItem data=(MessageDatabase.MessageItem)this.getItem(position);
		if(!data.isSender){
			return 0;
		}else{
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageDatabase.MessageItem data = (MessageDatabase.MessageItem) this.getItem(position);
		boolean isSender = data.isSender;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			if (!isSender) {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			} else {

				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);

			}
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_sendtime);

			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_chatcontent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Date date = new Date(data.sendTime);
		viewHolder.tvSendTime.setText(formatter.format(date));
		try {
			JSONObject jo = new JSONObject(data.body);
			String type = jo.getString("T");
			if (type != null) {
				if (type.equals("2")) {
					String title = jo.getString("C");
					if (title != null) {
						// 正则表达式
						String zhengze = "\\[f[0-9]{3}\\]";

						// 用正则表达式进行检测
						SpannableString spannableString = ExpressionUtil
								.getExpressionString(mContext, title, zhengze);
						// For T 2, ExpressionUtil gets the text and a pattern matching tokens such
						// as [f001], a letter f and three digits in brackets, and returns the text
						// as a SpannableString.
						viewHolder.tvContent.setText(spannableString);
					}else{
						viewHolder.tvContent.setText("");
					}
				} else if (type.equals("3")) {
					JSONObject content=jo.getJSONObject("C");
					if(content.getString("FileType").equals("img")){
						try{
							String filename=content.getString("name");
							String result=FileHelper.readImageFilePath(mContext, filename);
							Bitmap bitmap = null;
							// If the file is found, it is decoded with a sample size of 10, giving
							// a reduced copy rather than the full image. If there is no file and
							// it is not yet loaded, a download is queued and the row reads
							// Loading... until a later broadcast reloads the data. If there is no
							// file but the message is already marked loaded, the nopicture
							// drawable is shown.
							if(result!=null){
								BitmapFactory.Options options = new BitmapFactory.Options();   
								options.inSampleSize = 10;   
								bitmap=BitmapFactory.decodeFile(result,options);
							}else{
								//没有读取到文件的情况
								if(!data.isMMSLoaded){
									MMSManager.getManager().addGetter(mContext, data.Tag, data.remote, filename, Configure.MMSADDRESS);
								}else{
									bitmap=BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nopicture);
								}
							}
							if(bitmap!=null){
								// The scale factor is base width over picture width: with
								// mBaseWidth at 300 px and a 600 px wide picture, zoomImg gets
								// 0.5. Narrower pictures keep their decoded size.
								if(bitmap.getWidth()>mBaseWidth){
									bitmap=Image.zoomImg(bitmap,(float)mBaseWidth/(float)bitmap.getWidth());
								}
								// The picture is shown by attaching an ImageSpan to a
								// one-character string.
								ImageSpan imageSpan = new ImageSpan(bitmap);
								SpannableString spanStr = new SpannableString(" ");
								spanStr.setSpan(imageSpan, 0, 1,
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

								viewHolder.tvContent.setText(spanStr);
							}else{
								viewHolder.tvContent.setText("Loading...");
							}
						}catch(Exception e){
							e.printStackTrace();
							viewHolder.tvContent.setText("图片解析错误");
						}
					}else{
						viewHolder.tvContent.setText("");
					}
				} else {
					// 其他类型的消息显示空文本
					viewHolder.tvContent.setText("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return convertView;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvContent;
		public boolean isComMsg = true;

	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MessageDatabase.ACTION_INTENT_MESSAGE)) {
				// Only broadcasts for this adapter's remote trigger a reload, and the remote extra
				// must be present, since equals is called on it.
				if(intent.getStringExtra("remote").equals(mRemote)){
					initDatas();
				}
			}
		}
	};
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessageDatabase.ACTION_INTENT_MESSAGE);
		this.mContext.registerReceiver(receiver, intentFilter);
	}
}
