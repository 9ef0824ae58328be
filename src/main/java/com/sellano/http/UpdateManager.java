/*
 * Checks a server-side descriptor for a newer app package, downloads it, verifies its MD5 and
 * opens it with the package-archive viewer. Results go out as broadcasts rather than callbacks:
 * CheckUpdate fills the version, size, summary, URL and MD5 fields and sends the check-over
 * intent, Download uses the URL and MD5 to save and verify the file and sends progress and
 * download-over intents, and update opens the saved file. The calls must come in that order,
 * because Download reads fields set by CheckUpdate and update reads the path and storage choice
 * set by Download.
 */
package com.sellano.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.sellano.configure.FileHelper;
import com.sellano.security.FileMessageDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.sellano.configure.Configure;

public class UpdateManager {
	private Context mContext;
	public static final String ACTION_INTENT_UPDATEMANAGER_CHECKOVER = "com.sellano.service.updatemanager.checkover";
	public static final String ACTION_INTENT_UPDATEMANAGER_DOWNLOAD_OVER = "com.sellano.service.updatemanager.download.over";
	public static final String ACTION_INTENT_UPDATEMANAGER_PROGRESS = "com.sellano.service.updatemanager.process";
	/**
	 * Written on the AsyncTask's worker thread and read in its onPostExecute on the UI thread.
	 */
	private boolean mCheckSuccess = false;
	private String mResume;
	private String mNewVersion;
	private String mFileSize;
	/**
	 * Chosen by Download: true means mFilePath is an absolute path on external storage, false
	 * means it is a bare name in the app's private files directory.
	 */
	private boolean mUseSd = true;
	private String mFilePath;
	private String mDownloadURL;
	private String mMd5value;
	private FileHelper mFileHelper;

	public UpdateManager(Context context) {
		mContext = context;
		mFileHelper = new FileHelper(context);
	}

	public String getNewVersion() {
		return mNewVersion;
	}

	public String getFileSize() {
		return mFileSize;
	}

	public String getResume() {
		return mResume;
	}

	/**
	 * Runs in the background and always ends with a check-over broadcast whose boolean extra
	 * "result" is true only when the descriptor came back with status 200 and was parsed without
	 * an exception.
	 */
	public void CheckUpdate() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				HttpURLConnection httpURLConnection = null;
				try {
					String urlstr = Configure.WEBURL + "/software/sellanoUpdate.xml";
					URL url = new URL(urlstr);
					if (url != null) {
						// 向服务器端请求
						httpURLConnection = (HttpURLConnection) url
								.openConnection();
						// 设置连接超时为20秒
						httpURLConnection.setConnectTimeout(20000);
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
							DocumentBuilder builder = factory
									.newDocumentBuilder();
							Document document = builder.parse(inputStream);
							Element root = document.getDocumentElement();
							parse(root);
							mCheckSuccess = true;
						}
					}
				} catch (Exception e) {
				} finally {
					if (httpURLConnection != null) httpURLConnection.disconnect();
				}
				return null;
			}

			// Looks only at direct children of the root element; an element with no content sets
			// its field to the empty string, while a missing element leaves the field as it was,
			// which is null on a first check.
			private void parse(Element root) {
				NodeList nodes = root.getChildNodes();
				for (int i = 0; i < nodes.getLength(); ++i) {
					Node node = nodes.item(i);
					if (node.getNodeName().equals("version")) {
						if (node.hasChildNodes()) {
							mNewVersion = node.getFirstChild().getNodeValue();
						} else {
							mNewVersion = "";
						}
					} else if (node.getNodeName().equals("filesize")) {
						if (node.hasChildNodes()) {
							mFileSize = node.getFirstChild().getNodeValue();
						} else {
							mFileSize = "";
						}
					} else if (node.getNodeName().equals("md5")) {
						if (node.hasChildNodes()) {
							mMd5value = node.getFirstChild().getNodeValue();
						} else {
							mMd5value = "";
						}
					} else if (node.getNodeName().equals("resume")) {
						if (node.hasChildNodes()) {
							mResume = node.getFirstChild().getNodeValue();
						} else {
							mResume = "";
						}
					} else if (node.getNodeName().equals("url")) {
						if (node.hasChildNodes()) {
							mDownloadURL = node.getFirstChild().getNodeValue();
						} else {
							mDownloadURL = "";
						}
					}
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				Intent intent = new Intent(ACTION_INTENT_UPDATEMANAGER_CHECKOVER);
				intent.putExtra("result", mCheckSuccess);
				mContext.sendBroadcast(intent);
				super.onPostExecute(result);
			}
		}.execute();
	}

	public void Download() {
		// With external storage the two directories are created one level at a time before the
		// path is formed; without it the file goes to private storage through openFileOutput.
		if (mFileHelper.hasSD()) {
			mUseSd = true;
			mFileHelper.createSDDir("com.sellano");
			mFileHelper.createSDDir("com.sellano/update");
			mFilePath = mFileHelper.getSDPATH() + "/com.sellano/update/update.apk";
		} else {
			mUseSd = false;
			mFilePath = "update.apk";
		}
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(mDownloadURL);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					is = entity.getContent();
					if (is != null) {
						if (mUseSd) {
							File file = new File(mFilePath);

							if (!file.exists()) {
								file.createNewFile();
							}
							fileOutputStream = new FileOutputStream(file);
						} else {
							fileOutputStream = mContext.openFileOutput(
									mFilePath, Context.MODE_WORLD_READABLE);
						}

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// Progress is sent only when the server states a content length, and
							// once per chunk of up to 1024 bytes, so the same percentage can
							// repeat; for example 512000 of 1024000 bytes gives 50.
							if (length > 0) {
								int progress = (int) ((float) count
										/ (float) length * 100);
								sendProgress(progress);
							}
						}

					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// only the package that the descriptor's md5 names goes to the installer
					InputStream saved = mUseSd ? new FileInputStream(mFilePath) : mContext.openFileInput(mFilePath);
					// A missing md5 element leaves mMd5value null, and equalsIgnoreCase(null) is
					// false, so that case also ends in the exception.
					if (!FileMessageDigest.md5sum(saved).md5.equalsIgnoreCase(mMd5value)) {
						throw new IOException("md5 of the downloaded package differs from the descriptor");
					}
					// Reached only after the checksum matches; a failed download or a mismatch
					// sends no broadcast at all, so listeners get neither a completion nor a
					// failure event.
					mContext.sendBroadcast(new Intent(
							ACTION_INTENT_UPDATEMANAGER_DOWNLOAD_OVER));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null) is.close();
						if (fileOutputStream != null) fileOutputStream.close();
					} catch (IOException e) {
					}
				}

			}
		}.start();
	}

	private void sendProgress(int value) {
		Intent intent = new Intent(ACTION_INTENT_UPDATEMANAGER_PROGRESS);
		intent.putExtra("progress", value);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Uses the storage choice made by the last Download; for private storage the bare file name is
	 * joined to FileHelper.getFILESPATH() to form the file URI.
	 */
	public void update() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		if (mUseSd) {
			intent.setDataAndType(Uri.parse("file://" + mFilePath),
					"application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.parse("file://"
					+ mFileHelper.getFILESPATH() + "/" + mFilePath),
					"application/vnd.android.package-archive");
		}
		mContext.startActivity(intent);

	}

}
