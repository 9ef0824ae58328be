/*
 * Runs a one-to-one chat screen with the party passed in the "remote" intent extra. Typed text is
 * built into a small JSON message, saved locally through MessageDatabase and sent through
 * LXService. Images from the gallery or the camera are hashed, saved with FileHelper, queued for
 * upload with MMSManager and recorded the same way. Two pages of emoticon grids insert image spans
 * into the input box, and a three-item function grid opens the emoticon panel, the gallery or the
 * camera. mRemote and mNickName are set once in onCreate and read by every send path.
 */
package com.sellano.ui.message;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.R;
import com.sellano.configure.FileHelper;
import com.sellano.im.MMSManager;
import com.sellano.security.FileMessageDigest;
import com.sellano.service.LXService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PRIMessageShowActivity extends Activity {

	/**
	 * Three-item function grid (emoticons, gallery, camera), bound in initFuncsLayout and shown or
	 * hidden only through switchFuncGridShow.
	 */
	private GridView mFuncsGrid;

	private ListView mlistView;
	private Button mBtnSend;
	private ImageButton mBtnMore1, mBtnMore2;
	private ImageButton mBtnMic, mBtnKeypad;
	private PRIMessageListAdapter mMessageShowAdapter;
	private EditText mEditTextContent;
	/**
	 * The mic and keypad buttons swap the message and recorder layouts; the face layout holds the
	 * emoticon pager.
	 */
	private LinearLayout mAudioRecorderLayout, mFaceLayout, mMessageLayout;

	private String mRemote;
	private String mNickName;

	/**
	 * One listener serves every button and picks the branch by comparing the clicked view with the
	 * fields, so those fields must be assigned before any click arrives.
	 */
	private OnClickListener btnonclick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == mBtnSend){
				sendMessage();
			}else if(v == mBtnMic){
				// The emoticon panel is hidden first so it does not stay open above the recorder.
				if(mFaceLayout.getVisibility()==View.VISIBLE)mFaceLayout.setVisibility(View.GONE);
				mMessageLayout.setVisibility(View.GONE);
				mAudioRecorderLayout.setVisibility(View.VISIBLE);
			}else if(v==mBtnKeypad){
				mMessageLayout.setVisibility(View.VISIBLE);
				mAudioRecorderLayout.setVisibility(View.GONE);
			}else if(v==mBtnMore1||v==mBtnMore2){
				switchFuncGridShow();
			}
		}
		
	};

	/**
	 * Toggles the function grid. Opening it also hides the emoticon panel and puts the close icon
	 * on both "more" buttons; closing it restores the add icon, so the two buttons always show the
	 * same image.
	 */
	private void switchFuncGridShow() {
		if(mFuncsGrid.getVisibility()==View.GONE){
			mFaceLayout.setVisibility(View.GONE);
			mFuncsGrid.setVisibility(View.VISIBLE);
			Bitmap bp = BitmapFactory.decodeResource(getResources(), R.drawable.im_close);
			mBtnMore1.setImageBitmap(bp);
			mBtnMore2.setImageBitmap(bp);
		}else{
			mFuncsGrid.setVisibility(View.GONE);
			Bitmap bp = BitmapFactory.decodeResource(getResources(), R.drawable.im_add);
			mBtnMore1.setImageBitmap(bp);
			mBtnMore2.setImageBitmap(bp);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pri_message);
		super.onCreate(savedInstanceState);
		mEditTextContent = (EditText) findViewById(R.id.EditTextContent);
		initFace();
		mlistView = (ListView) findViewById(android.R.id.list);
		// With no "nickname" extra, the name comes from the remote value. For example, "13800@Pri"
		// gives "13800", which is then looked up as a phone number and replaced by the contact's
		// name if one is found.
		mRemote = getIntent().getStringExtra("remote");
		mNickName = getIntent().getStringExtra("nickname");
		if(mNickName==null){
			if(mRemote.endsWith("@Pri")){
				mNickName = mRemote.substring(0,mRemote.indexOf('@'));
			}else{
				mNickName = mRemote;
			}
			ContactItemData item = ContactManager.findItemByPhone(mNickName);
			if(item!=null)mNickName = item.name;
		}
		
        // The suffix is added only after the nickname is worked out, so the lookup above sees the
        // bare value. For example, "13800" becomes "13800@Pri".
        if(mRemote!=null&&!mRemote.endsWith("@Pri"))mRemote= mRemote + "@Pri";

		// Built after the suffix is added, so the adapter is keyed by the same address that the
		// send paths use.
		mMessageShowAdapter = new PRIMessageListAdapter(this,mRemote);
		mlistView.setAdapter(mMessageShowAdapter);

		mBtnSend = (Button) findViewById(R.id.im_btn_send);
		
		mBtnSend.setOnClickListener(btnonclick);
		mBtnMore1 = (ImageButton) findViewById(R.id.im_btn_more);
		mBtnMore1.setOnClickListener(btnonclick);
		mBtnMore2 = (ImageButton) findViewById(R.id.im_btn_more2);
		mBtnMore2.setOnClickListener(btnonclick);
		mBtnMic = (ImageButton) findViewById(R.id.im_btn_mic);
		mBtnMic.setOnClickListener(btnonclick);
		mBtnKeypad = (ImageButton) findViewById(R.id.im_btn_keyboard);
		mBtnKeypad.setOnClickListener(btnonclick);
		mMessageLayout = (LinearLayout) findViewById(R.id.im_message_layout);
		mAudioRecorderLayout = (LinearLayout) findViewById(R.id.im_record_layout);
		mFaceLayout = (LinearLayout)findViewById(R.id.im_face_layout);
		
		initFuncsLayout();
		
	}

	/**
	 * Back first closes an open emoticon panel; only when it is already hidden does it finish the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if(mFaceLayout.getVisibility()==View.VISIBLE)mFaceLayout.setVisibility(View.GONE);
		else finish();
	}

	@Override
	protected void onDestroy() {
		// The adapter is torn down before the activity's own destroy runs.
		mMessageShowAdapter.onDestroy();
		super.onDestroy();
	}

	/**
	 * Does nothing when the input is empty. Otherwise it builds {"T":2,"C":text}, clears the box,
	 * stores the exact JSON string locally and then hands that same string to the service.
	 */
	private void sendMessage() {
		String str = mEditTextContent.getText().toString();
		if (str.length() > 0) {
			try {
				JSONObject jo = new JSONObject();
				Random g = new Random();
				// nextInt(9999) gives 0..9998, and % 9000 + 1000 maps that to 1000..9999. For
				// example, 9500 % 9000 = 500, which gives 1500.
				int rnum = g.nextInt(9999) % 9000 + 1000;
				long now = (new Date()).getTime();
				// message tag: timestamp followed by a four-digit random number
				String tag = String.valueOf(now) + rnum;

				jo.put("T", 2);
				jo.put("C", str);
				mEditTextContent.setText("");
				LXService lxservice = LXService.getService();
				MessageDatabase md = new MessageDatabase(this,
						lxservice.getUsername());
				String m = jo.toString();
				// The stored record carries the same tag and timestamp made above, with the
				// message body as the JSON string m.
				md.saveMessage(mRemote, mNickName, 1, 3, tag, "txt",
						now, m, true);
				lxservice.sendMessage(mRemote, m);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the first three entries of Expressions.im_func_Img and im_func_name, so each array
	 * needs at least three.
	 */
	private void initFuncsLayout(){
		mFuncsGrid = (GridView) findViewById(R.id.im_function_layout);
		
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 3; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", Expressions.im_func_Img[i]);
			listItem.put("textview", Expressions.im_func_name[i]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.im_funcs_grid_item, new String[] { "image", "textview" },
				new int[] { R.id.image, R.id.textview });
		mFuncsGrid.setAdapter(simpleAdapter);
		mFuncsGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Any click closes the grid first. Position 0 opens the emoticon panel over the
				// message layout, 1 starts the gallery picker with request code 1, and 2 starts
				// the camera with request code 2.
				switchFuncGridShow();
				if(position==0){
					mMessageLayout.setVisibility(View.VISIBLE);
					mAudioRecorderLayout.setVisibility(View.GONE);
					mFaceLayout.setVisibility(View.VISIBLE);
				}else if(position==1){
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);     
					startActivityForResult(i, 1);  					
				}else if(position==2){
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					startActivityForResult(intent,2);
				}
			}
			
		});
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		System.out.println("onActivityResult"+data);
		// Only successful results are handled. Request code 1 is treated as a gallery Uri, and
		// every other code falls to the camera branch, which reads a Bitmap from the "data" extra.
		if (Activity.RESULT_OK == resultCode){
	        if (requestCode == 1){
	        	Uri uri = data.getData();
	        	ContentResolver cr   = this.getContentResolver();  
	        	  
	        	 try {   
		        	// The digest, the local save and the upload each get their own freshly opened
		        	// stream from the same Uri, rather than sharing one.
		        	FileMessageDigest.FileMd5Info md5Info = FileMessageDigest.md5sum(cr.openInputStream(uri));
		        	// The file name is the md5 string followed by the length padded to ten digits.
		        	// For example, a length of 2048 appends "0000002048".
		        	String fname = String.format("%s%010d",md5Info.md5,md5Info.fileLen);
					FileHelper.saveImageFile(this, fname, cr.openInputStream(uri));
		   
		            JSONObject content = null;
		            JSONObject jo = new JSONObject();
		            content = new JSONObject();
		            // Builds {"T":3,"C":{"FileType":"img","name":fname,"len":length,"URI":""}};
		            // the content object is filled after being attached, which works because jo
		            // holds a reference to it.
		            jo.put("T", 3);
		            jo.put("C", content);
		            content.put("FileType", "img");  
		            content.put("name", fname);  
		            content.put("len", md5Info.fileLen);
		            content.put("URI", "");
		            LXService lxservice = LXService.getService();
		            MessageDatabase md = new MessageDatabase(this,
		                    lxservice.getUsername());
								            
		            String m = jo.toString();
		            
		            
					Random g = new Random();
					// Same 1000..9999 suffix rule as in sendMessage.
					int rnum = g.nextInt(9999) % 9000 + 1000;

					long now = (new Date()).getTime();
					String tag = String.valueOf(now) + rnum;
					System.out.println("MMSManager.getManager().addSender--------------------------------------------------------->");
					// The upload is queued under the same tag as the database record saved below,
					// which ties the two together.
					MMSManager.getManager().addSender(this, tag, mRemote, "img", md5Info.md5, md5Info.fileLen, cr.openInputStream(uri));
					System.out.println("MMSManager.getManager().addSender--------------------------------------------------------->完毕");
		            md.saveMessage(mRemote, mNickName, 1, 3, tag, "txt",
		            		(new Date()).getTime(), m, true);
		            
		        	
		        } catch (Exception e) {   
		        	  e.printStackTrace();   
		        	  Toast.makeText(this, "图片发送失败", Toast.LENGTH_LONG).show();
		        }   
	        }else{
	            try {
		            Bundle extras = data.getExtras();
		             Bitmap bitmap = (Bitmap) extras.get("data");
		        	// Each Bitmap2IS call compresses the thumbnail again into a new in-memory
		        	// stream for the digest, the save and the upload.
		        	FileMessageDigest.FileMd5Info md5Info = FileMessageDigest.md5sum(Bitmap2IS(bitmap));
		        	String fname = String.format("%s%010d",md5Info.md5,md5Info.fileLen);
					FileHelper.saveImageFile(this, fname, Bitmap2IS(bitmap));
		   
		            JSONObject content = null;
		            JSONObject jo = new JSONObject();
		            content = new JSONObject();
		            jo.put("T", 3);
		            jo.put("C", content);
		            content.put("FileType", "img");  
		            content.put("name", fname);  
		            content.put("len", md5Info.fileLen);
		            content.put("URI", "");
		            LXService lxservice = LXService.getService();
		            MessageDatabase md = new MessageDatabase(this,
		                    lxservice.getUsername());
								            
		            String m = jo.toString();
					Random g = new Random();
					int rnum = g.nextInt(9999) % 9000 + 1000;

					long now = (new Date()).getTime();
					String tag = String.valueOf(now) + rnum;
					MMSManager.getManager().addSender(this, tag, mRemote, "img", md5Info.md5, md5Info.fileLen, Bitmap2IS(bitmap));
		            md.saveMessage(mRemote, mNickName, 1, 3, tag, "txt",
		            		(new Date()).getTime(), m, true);		        		                
		        	
		        } catch (Exception e) {   
		        	  e.printStackTrace();   
		        	  Toast.makeText(this, "图片发送失败", Toast.LENGTH_LONG).show();
		        }   
	        }
	    }
		// The superclass is called for every result, including ones that were not handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Compresses the bitmap to JPEG at quality 100 and returns the bytes as a stream read from
	 * memory.
	 */
	private InputStream Bitmap2IS(Bitmap bm)   
    {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
        return new ByteArrayInputStream(baos.toByteArray());
    }
	
	/**
	 * Parallel arrays for the two emoticon pages: the image ids are shown in the grid, and the
	 * names are the text put into the input box.
	 */
	private int[] expressionImages;
	private int[] expressionImages1;
	private String[] expressionImageNames;
	private String[] expressionImageNames1;

	private ViewPager viewPager;
	private ArrayList<GridView> grids;

	/**
	 * Builds two face grids, page 0 and page 1, and serves them from the grids list through a
	 * pager adapter. instantiateItem attaches the stored grid to the pager and destroyItem
	 * detaches it, so views are reused rather than recreated.
	 */
	private void initFace() {
		expressionImages = Expressions.expressionImgs; 
		expressionImageNames = Expressions.expressionImgNames;
		expressionImages1 = Expressions.expressionImgs1; 
		expressionImageNames1 = Expressions.expressionImgNames1;
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		LayoutInflater inflater = LayoutInflater.from(this);

		grids = new ArrayList<GridView>();
		GridView gView1 = (GridView) inflater.inflate(R.layout.im_face_grid, null);
		grids.add(gView1);
		initGridView(gView1, 0);

		GridView gView2 = (GridView) inflater.inflate(R.layout.im_face_grid, null);
		grids.add(gView2);
		initGridView(gView2, 1);
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return grids.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));

			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}

		};
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Page changes need no handling; every callback here does nothing.
	 */
	class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int which) {

			switch (which) {
			case 0:
				break;
			case 1:
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Fills 25 cells from the page's image array, so both arrays need at least 25 entries. A which
	 * value other than 0 or 1 leaves the cells without images.
	 */
	private void initGridView(GridView gview, int which) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 25; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			if(which==1)listItem.put("image", expressionImages1[i]);
			else if(which==0)listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.im_face_grid_item, new String[] { "image" },
				new int[] { R.id.image });
		gview.setAdapter(simpleAdapter);

		gview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Which page was clicked is decided by comparing the parent with grids.get(1);
				// anything else counts as page 0.
				int[] ids=expressionImages;
				if(parent==grids.get(1))ids=expressionImages1;
				// the first 24 cells insert an emoticon, the last one deletes
				if (position < 24) {
					// The decoded image is set as a span over the emoticon's name text, so the box
					// shows the picture while getText() still yields the name string that
					// sendMessage sends.
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(), ids[position]);
					ImageSpan imageSpan = new ImageSpan(PRIMessageShowActivity.this,
							bitmap);
					SpannableString spannableString;
					if(parent==grids.get(1))
					 spannableString= new SpannableString(
							expressionImageNames1[position ]);
					else
					 spannableString= new SpannableString(
								expressionImageNames[position ]);
					
					spannableString.setSpan(imageSpan, 0,
							expressionImageNames1[position ].length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					mEditTextContent.append(spannableString);
				} else {
					// The last cell sends a delete key-down to the input box, which behaves like a
					// backspace.
					KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DEL);
					mEditTextContent.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
				}

			}
		});

	}
}
