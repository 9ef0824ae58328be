/*
 * Fetches the list of server groups over HTTP on a background thread and hands it to a
 * TaskCallback on the UI thread. doInBackground requests AndroidServerGroup.jsp under
 * Configure.WEBURL, parses the XML reply and passes its root to parse, which fills mGroups;
 * onPostExecute then reports successed and mGroups together.
 */
package com.sellano.http;

import android.os.AsyncTask;

import com.sellano.security.RSA;
import com.sellano.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.sellano.configure.Configure;

public class GetServerGroup extends AsyncTask {
	List<String> mGroups = new ArrayList<String>();
	private TaskCallback mCallback;
	/**
	 * Set only after a 200 reply has been parsed without an exception; any failure leaves it
	 * false, but the callback still gets mGroups, which may hold groups added before the failure.
	 */
	private boolean successed = false;

	public GetServerGroup(TaskCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpURLConnection httpURLConnection = null;
		try {
			String urlstr = Configure.WEBURL + "/AndroidServerGroup.jsp";
			URL url = new URL(urlstr);
			if (url != null) {
				// 向服务器端请求
				httpURLConnection = (HttpURLConnection) url
						.openConnection();
				// 设置连接超时为30秒
				httpURLConnection.setConnectTimeout(30000);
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
					successed = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpURLConnection != null) httpURLConnection.disconnect();
		}
		return null;
	}

	/**
	 * Finds every group element at any depth in document order, Base64-decodes its first child's
	 * text, decrypts the bytes with Configure.RSAPUBKEY and keeps the result as a string in the
	 * platform default charset; a group with no children, or whose decoding or decryption returns
	 * null, is skipped, while a thrown exception stops the loop.
	 */
	private void parse(Element root) throws Exception {
		NodeList rows = root.getElementsByTagName("group");
		for (int i = 0; i < rows.getLength(); ++i) {
			if (rows.item(i).hasChildNodes()) {
				String enstr = rows.item(i).getFirstChild().getNodeValue();
				byte[] de = Base64.decode(enstr);
				if (de!=null) {
					byte[] rsade = RSA.decryptByPublicKey(de, Configure.RSAPUBKEY);
					if (rsade != null) {
						mGroups.add(new String(rsade));
					}
				}
			}
		}

	}

	@Override
	protected void onPostExecute(Object result) {
		mCallback.OnCallback(successed, mGroups);
	}

}
