/*
 * Posts a caller-given body to a URL on a background thread and returns the XML reply to a
 * TaskCallback as a two-dimensional string array. A fresh DefaultHttpClient sends the request,
 * parse converts the row elements of a 200 reply and sets mSuccess, and onPostExecute passes both
 * to the callback on the UI thread.
 */
package com.sellano.http;

import android.os.AsyncTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLPost extends AsyncTask {
	private String[][] mTwodimensionalarray;
	private boolean mSuccess = false;
	private TaskCallback mCallback;

	public XMLPost(TaskCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		System.out.println("进行发送数据");
		// params[0] is the URL and params[1] the already encoded form body, sent as
		// application/x-www-form-urlencoded.
		String urlstr = (String) params[0];

		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(urlstr);

			// 将请求体内容加入请求
			StringEntity entity = new StringEntity((String) params[1]);
			// 设置类型
			entity.setContentType("application/x-www-form-urlencoded");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(response.getEntity()
						.getContent());
				Element root = document.getDocumentElement();
				parse(root);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases this task's own client, which is
			// created for each call and not reused.
			client.getConnectionManager().shutdown();
		}
		System.out.println("处理响应完毕");
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// 运行在主UI线程中
		mCallback.OnCallback(mSuccess, mTwodimensionalarray);
		super.onPostExecute(result);
	}

	/**
	 * Same row-to-array conversion as in XMLHttp: every child node of a row, whitespace text
	 * included, takes one column, empty when it has no children; a status other than 200 or any
	 * exception leaves the array null and mSuccess false.
	 */
	private void parse(Element root) {
		NodeList rows = root.getElementsByTagName("row");
		int lines = rows.getLength();
		mTwodimensionalarray = new String[lines][];
		if (lines > 0) {
			for (int i = 0; i < lines; ++i) {
				NodeList cells = rows.item(i).getChildNodes();
				int columns = cells.getLength();
				mTwodimensionalarray[i] = new String[columns];
				for (int j = 0; j < columns; ++j) {
					if (cells.item(j).hasChildNodes()) {
						mTwodimensionalarray[i][j] = cells.item(j)
								.getFirstChild().getNodeValue();
					} else {
						mTwodimensionalarray[i][j] = "";
					}
				}
			}
		}
		mSuccess = true;
	}
}
