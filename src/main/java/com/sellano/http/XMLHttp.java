/*
 * Fetches an XML table from a caller-given URL with GET on a background thread and passes it to a
 * TaskCallback as a two-dimensional string array. doInBackground connects with 20-second connect
 * and read timeouts, parse turns the row elements into the array and sets mSuccess, and
 * onPostExecute reports both on the UI thread.
 */
package com.sellano.http;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLHttp extends AsyncTask {
	private String[][] mTwodimensionalarray;
	private boolean mSuccess = false;
	private TaskCallback mCallback;

	public XMLHttp(TaskCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be the full URL; a status other than 200 leaves the array null and
		// mSuccess false.
		String urlstr = (String) params[0];
		HttpURLConnection httpURLConnection = null;
		try {
			URL url = new URL(urlstr);
			if (url != null) {
				// 向服务器端请求
				httpURLConnection = (HttpURLConnection) url
						.openConnection();
				// 设置连接超时为20秒
				httpURLConnection.setConnectTimeout(20000);
				httpURLConnection.setReadTimeout(20000);

				// 设置请求类型为Get类型
				httpURLConnection.setRequestMethod("GET");
				// 设置可从服务器读取信息
				httpURLConnection.setDoInput(true);
				if (httpURLConnection.getResponseCode() == 200) {
					// 判断请求Url是否成功
					InputStream inputStream = httpURLConnection
							.getInputStream();
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(inputStream);
					Element root = document.getDocumentElement();
					parse(root);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpURLConnection != null) httpURLConnection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// 运行在主UI线程中
		mCallback.OnCallback(mSuccess, mTwodimensionalarray);
		super.onPostExecute(result);
	}

	/**
	 * Each row element found at any depth becomes one array row, and each of its child nodes, text
	 * nodes included, becomes one cell holding the first child's value or an empty string. For
	 * example, a row written as newline, <a>1</a>, newline has three child nodes and yields ["",
	 * "1", ""]; zero rows give an empty array with success true.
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
