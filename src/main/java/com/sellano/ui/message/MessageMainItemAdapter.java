/*
 * Renders the conversation overview list, turning each row's JSON message body into a one-line
 * summary beside the partner name and send time. Rows are recycled through an ItemView tag holding
 * the four child views.
 */
package com.sellano.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellano.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class MessageMainItemAdapter extends BaseAdapter{

	private List<MessageMainData> mDatas;
	private Context mContext;
	SimpleDateFormat formatter = new SimpleDateFormat("M/dd HH:mm"); 
	public MessageMainItemAdapter(Context mContext,
			List<MessageMainData> mDatas) {
		super();
		this.mContext = mContext;
		this.mDatas = mDatas;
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MessageMainData data=(MessageMainData)this.getItem(position);
		ItemView itemview;
		
		if(convertView==null){
			itemview=new ItemView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_main_item, null);
			itemview.headPic=(ImageView)convertView.findViewById(R.id.callFlag);
			itemview.name=(TextView)convertView.findViewById(R.id.txname);
			itemview.title=(TextView)convertView.findViewById(R.id.txnumber);
			itemview.datetime=(TextView)convertView.findViewById(R.id.txdatetime);
			convertView.setTag(itemview);
		}else{
			itemview = (ItemView)convertView.getTag();
		}
		
		// The body's T field picks the summary: 1 takes C.it.title, 2 takes C as plain text, 3
		// labels an image or voice file by C.FileType, and any other value gives an empty summary.
		// A missing key or a body that is not JSON throws before any setText call, so a recycled
		// row keeps what it showed before.
		try {
			JSONObject jo=new JSONObject(data.Title);
			String type=jo.getString("T");
			if(type!=null){
				String str = "";
				if(type.equals("1")){
					str=jo.getJSONObject("C").getJSONObject("it").getString("title");
				}else if(type.equals("2")){
					str=jo.getString("C");
				}else if(type.equals("3")){
					String fileType=jo.getJSONObject("C").getString("FileType");
					if(fileType.equals("img")){
						str="[图片]";
					}else if(fileType.equals("Au")){
						str="[语音]";
					}
				}
				
				itemview.headPic.setImageResource(R.drawable.ic_launcher);
				itemview.name.setText(data.name);
				itemview.title.setText(str);
				// lastTime holds milliseconds as a decimal string; the formatter shows month/day
				// and 24-hour time with no year.
				Date date=new Date(Long.parseLong(data.lastTime));
				itemview.datetime.setText(formatter.format(date));
			}
		} catch (Exception e) {
			System.out.println("解析消息出现错误");
			e.printStackTrace();
		}
		
		return convertView;
	}
	private final class ItemView{
		public ImageView headPic;
		public TextView name;
		public TextView title;
		public TextView datetime;
	}
	
}
