/*
 * Wraps a shared Apache HttpClient for form, raw-body, multipart and download requests, each
 * returning a parsed JSON object, a body string or a saved file. Every synchronous method obtains
 * the client and default parameters from the application reached through the ActivityAlert. Each
 * of them returns null on a non-200 status or on any exception. Each async wrapper runs one
 * synchronous method in an AsyncTask. It shows the alert's wait dialog before the request, then
 * hands the result to the callback and hides the dialog. Downloads report progress on the UI
 * thread and stop when the shared cancel flag is set.
 */
package com.belteZa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.belteZa.app.ActivityAlert;
import com.belteZa.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GKHttp {
	/**
	 * Supplies the wait dialog and the activity, whose Application holds the HttpClient and
	 * default parameters and whose UI thread receives progress updates; every request depends on
	 * it.
	 */
	private ActivityAlert alert;
	
	public GKHttp(ActivityAlert alert) {
		this.alert = alert;
	}
	
	/**
	 * The dialog is shown and hidden with the same waitType on the UI thread; isGet picks the GET
	 * or POST method, and the callback receives null when the request failed.
	 */
	public void requestReJSONObjectAsync(final String url, final boolean isGet,final int waitType,Map<String,String> paramsMap,final AsyncCallBack<JSONObject> callBack) {
		AsyncTask<Map<String,String>, Integer, JSONObject> task = new AsyncTask<Map<String,String>, Integer, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Map<String, String>... params) {
				return isGet?getReJSONObject(url, params[0]):postReJSONObject(url, params[0]);
			}
			
			@Override
			protected void onPreExecute() {
				alert.showWaitDialog(waitType);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				callBack.onHttpReturn(result);
				alert.hideWaitDialog(waitType);
			}
			
		};
		
		task.execute(paramsMap);
	}
	
	/**
	 * The form body is the application's default pairs followed by the map's entries, UTF-8
	 * encoded; a null map sends only the defaults. A 200 response whose body isn't a JSON object
	 * also yields null, because the parse exception is caught.
	 */
	public JSONObject postReJSONObject(final String url,final Map<String,String> paramsMap){
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		List<NameValuePair> params = getGKApplication().getDefaultParams();
		if (paramsMap != null) {
			for (Entry<String,String> entry : paramsMap.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
			}
		}
		
		try { 
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			ABDApplication app = getGKApplication();
			HttpClient httpClient = app.getHttpClient();
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			// A non-200 body is consumed so the connection held by the shared client is released
			// before returning null.
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				String strResult = EntityUtils.toString(httpResponse.getEntity());  
				
				return new JSONObject(strResult);
			}
		}catch (Exception e){ }
		
		return null;
	}
	
	
	/**
	 * Pairs are appended as raw "&key=value" with no URL-encoding and no default parameters, so
	 * url must already hold a query: "a?x=1" with {y=2} becomes "a?x=1&y=2". Map iteration order
	 * decides pair order.
	 */
	public JSONObject getReJSONObject(final String  url,final Map<String,String> paramsMap){
		String getUrl = url;
		if (paramsMap != null) {
			for (Entry<String,String> entry : paramsMap.entrySet()) {
				getUrl += "&" + entry.getKey() + "=" + entry.getValue();
			}
		}
		
		HttpGet httpRequest = new HttpGet(getUrl);
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		try { 
			ABDApplication app = getGKApplication();
			HttpClient httpClient = app.getHttpClient();
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				String strResult = EntityUtils.toString(httpResponse.getEntity());  
				
				return new JSONObject(strResult);
			}
		}catch (Exception e){ }
		
		return null;
	}
	
	/**
	 * Always posts the map as a form through postReXMLString and passes the unparsed body text to
	 * the callback.
	 */
	public void requestReXMLStringAsync(final String url, final boolean isGet,final int waitType,Map<String,String> paramsMap,final AsyncCallBack<String> callBack) {
		AsyncTask<Map<String,String>, Integer, String> task = new AsyncTask<Map<String,String>, Integer, String>() {

			@Override
			protected String doInBackground(Map<String, String>... params) {
				return postReXMLString(url, params[0]);
			}
			
			@Override
			protected void onPreExecute() {
				alert.showWaitDialog(waitType);
			}
			
			@Override
			protected void onPostExecute(String result) {
				callBack.onHttpReturn(result);
				alert.hideWaitDialog(waitType);
			}
			
		};
		
		task.execute(paramsMap);
	}
	
	/**
	 * Same request as postReJSONObject, but the 200 body is returned as text without JSON parsing.
	 */
	public String postReXMLString(final String url,final Map<String,String> paramsMap){
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		List<NameValuePair> params = getGKApplication().getDefaultParams();
		if (paramsMap != null) {
			for (Entry<String,String> entry : paramsMap.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
			}
		}
		
		try { 
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			ABDApplication app = getGKApplication();
			HttpClient httpClient = app.getHttpClient();
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				return EntityUtils.toString(httpResponse.getEntity());  
			}
		}catch (Exception e){ }
		
		return null;
	}
	
	/**
	 * Posts one prebuilt body string instead of a map; the string travels as the task's single
	 * parameter.
	 */
	public void requestReXMLStringAsync(final String url,final int waitType,  String req,final AsyncCallBack<String> callBack) {
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... req) {
				return postReXMLString(url, req[0]);
			}
			
			@Override
			protected void onPreExecute() {
				alert.showWaitDialog(waitType);
			}
			
			@Override
			protected void onPostExecute(String result) {
				callBack.onHttpReturn(result);
				alert.hideWaitDialog(waitType);
			}
			
		};
		
		task.execute(req);
	}


	/**
	 * req is sent verbatim as the body under a form-urlencoded header, so it should already be
	 * encoded as key=value pairs; a null req makes StringEntity throw, which returns null.
	 */
	public String postReXMLString(final String url,final String req){
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		try { 
			
			httpRequest.setEntity(new StringEntity(req,HTTP.UTF_8));
			ABDApplication app = getGKApplication();
			HttpClient httpClient = app.getHttpClient();
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				return EntityUtils.toString(httpResponse.getEntity());  
			}
		}catch (Exception e){ }
		
		return null;
	}
	
	
	/**
	 * Checked after every read in both getReFile methods. Once set it stays set until cleared
	 * through the setter, so later downloads abort on their first chunk.
	 */
	private boolean readFileCancel = false;
	
	
	public void setReadFileCancel(boolean readFileCancel) {
		this.readFileCancel = readFileCancel;
	}
	
	/**
	 * The task runs with no parameters because the four-argument getReFile takes everything from
	 * the captured finals.
	 */
	public void requestReFileAsync(final String url,final int waitType,final String storeDir,final String fileName,final ProgressListener listener,final AsyncCallBack<File> callBack) {
		AsyncTask<Map<String,String>, Integer, File> task = new AsyncTask<Map<String,String>, Integer, File>() {

			@Override
			protected File doInBackground(Map<String, String>... params) {
				return getReFile(url, storeDir, fileName, listener);
			}
			
			@Override
			protected void onPreExecute() {
				alert.showWaitDialog(waitType);
			}
			
			@Override
			protected void onPostExecute(File file) {
				callBack.onHttpReturn(file);
				alert.hideWaitDialog(waitType);
			}
			
		};
		
		task.execute();
	}
	
	/**
	 * Before the map's pairs are appended raw, the URL is first passed through the application's
	 * getDefaultTokenUrl with the given context.
	 */
	public File getReFile(final String url,final Map<String,String> paramsMap,String storeDir, String fileName, final ProgressListener listener, Context context) {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return null;
		
		// Plain string concatenation onto the storage root, so storeDir needs a leading separator:
		// "/app/img" gives "<root>/app/img".
		storeDir = (Environment.getExternalStorageDirectory()) + storeDir;
		
		
		File rFile = null;
		FileOutputStream fos = null;
		String getUrl = getGKApplication().getDefaultTokenUrl(url,context);
		
		if (paramsMap != null) {
			for (Entry<String,String> entry : paramsMap.entrySet()) {
				getUrl += "&" + entry.getKey() + "=" + entry.getValue();
			}
		}
		
		Log.i("URL---", getUrl);
		HttpGet httpRequest = new HttpGet(getUrl);
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		try { 
			HttpClient httpClient = getGKApplication().getHttpClient();
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				HttpEntity entity = httpResponse.getEntity();
				long length =  entity.getContentLength();
				// A content length of exactly 1 yields null before any directory or file is
				// created; an unknown length (-1) still downloads but reports no progress.
				if (length == 1) {
					return null;
				}
				InputStream is = entity.getContent();
				
				if (is != null) {
					File f  = new File(storeDir);
					if (!f.exists()) {
						f.mkdirs();
						// The nomedia marker is written only when this call creates the directory.
						ImageUtil.makeNomediaFile(f);
					}
					rFile = new File(storeDir, fileName);
					fos = new FileOutputStream(rFile);
					byte[] b = new byte[1024];
					int ch = -1;
					int count = 0;
					
					while ((ch = is.read(b)) != -1) {
						if (readFileCancel) {
							throw new IOException("user not read!");
						}
						fos.write(b,0,ch);
						
						count+=ch;
						
						if (length > 0 && listener != null) {
							// Progress is the percentage of bytes written so far; with length 3000
							// and 1024-byte reads, counts 1024, 2048 and 3000 give 34, 68 and 100,
							// and only 100 is posted because values are reported only at multiples
							// of 5.
							final int value = (int) ((count / (float) length) * 100);
							if (value % 5 == 0) {
								alert.getActivity().runOnUiThread(new Runnable() {	
									@Override
									public void run() {
										listener.onProgress(value);
									}
								});
							}
						}
					}
				}
				
				fos.flush();
				if (fos != null) {
					fos.close();
				}
				
				return rFile;
			}
		}catch (Exception e){
			try { if (fos != null) fos.close(); } catch (IOException e1) { }
			httpRequest.abort();
			if(rFile != null && rFile.exists())
				try {
					rFile.delete();
				} catch (Exception e1) {
				}
		 }
		
		
		return null;
	}
	
	
	/**
	 * Downloads url with no extra parameters and no token into storeDir/fileName, using the same
	 * storage, cancel and progress rules as the six-argument form.
	 */
	public File getReFile(final String url,String storeDir,String fileName,final ProgressListener listener) {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return null;
		
		storeDir = (Environment.getExternalStorageDirectory()) + storeDir;
		
		File rFile = null;
		FileOutputStream fos = null;
		
		URL urlU;
		URI uri;
		try {
			urlU = new URL(url);
			// The multi-argument URI constructor quotes characters illegal in path or query, such
			// as a space becoming %20. It drops user info and fragment, and a malformed URL
			// returns null before any request.
			uri = new URI(urlU.getProtocol(), null, urlU.getHost(),urlU.getPort(), urlU.getPath(), urlU.getQuery(), null); 
		} catch (Exception e) {
			return null;
		}
		
		HttpGet httpRequest = new HttpGet(uri);
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		try{
			HttpResponse httpResponse = getGKApplication().getHttpClient().execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				long length =  entity.getContentLength();
				if (length == 1) {
					return null;
				}
				
				InputStream is = entity.getContent();
				
				if (is != null) {
					File f  = new File(storeDir);
					if (!f.exists()) {
						f.mkdirs();
						ImageUtil.makeNomediaFile(f);
					}
					rFile = new File(storeDir, fileName);
					fos = new FileOutputStream(rFile);
					byte[] b = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(b)) != -1) {
						if (readFileCancel) {
							throw new IOException("user not read!");
						}
						fos.write(b, 0, ch);
						
						count+=ch;
						
						if (length > 0 && listener != null) {
							final int value = (int) ((count / (float) length) * 100);
							if (value % 5 == 0) {
								alert.getActivity().runOnUiThread(new Runnable() {	
									@Override
									public void run() {
										listener.onProgress(value);
									}
								});
							}
						}
					}
				}
				
				fos.flush();
				if (fos != null) {
					fos.close(); 
				}
				
				return rFile;
			} 
		}catch (Exception e) {
			try { if (fos != null) fos.close(); } catch (IOException e1) { }
			httpRequest.abort();
			if(rFile != null && rFile.exists())
				try {
					rFile.delete();
				} catch (Exception e1) {
					
				}
		}
		
		return null;
	}
	
	
	/**
	 * Runs postFileReJSONObject off the UI thread with the same dialog and callback sequence as
	 * the other async wrappers.
	 */
	public void requestFileReJSONObjectAsync(final String url,final int waitType, Map<String,String> paramsMap, final String fileParamName,final File file,final Context context, final AsyncCallBack<JSONObject> callBack) {
		AsyncTask<Map<String,String>, Integer, JSONObject> task = new AsyncTask<Map<String,String>, Integer, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Map<String, String>... params) {
				return postFileReJSONObject(url, params[0],fileParamName,file,context);
			}
			
			@Override
			protected void onPreExecute() {
				alert.showWaitDialog(waitType);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				callBack.onHttpReturn(result);
				alert.hideWaitDialog(waitType);
			}
			
		};
		
		task.execute(paramsMap);
	}
	
	/**
	 * Sends a multipart POST built from the application's default multipart entity, one UTF-8 text
	 * part per map entry and an optional file part, and parses a 200 body as JSON.
	 */
	public JSONObject postFileReJSONObject(final String url,final Map<String,String> paramsMap, final String fileParamName,final File file,final Context context){
			
		URI uri;
		
		try {
			URL urlU = new URL(url);
			uri = new URI(urlU.getProtocol(), null, urlU.getHost(),urlU.getPort(), urlU.getPath(), urlU.getQuery(), null);
		} catch (Exception e) {
			return null;
		}
		
		HttpPost httpRequest = new HttpPost(uri);
		
		MultipartEntity mpEntity = getGKApplication().getDefaultMultipartParams();
		if (paramsMap != null) {
			for (Entry<String,String> entry : paramsMap.entrySet()) {
				try {
					// An entry whose part can't be built is skipped silently and the rest are
					// still sent.
					mpEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName(HTTP.UTF_8)));
				} catch (Exception e) {
					
				}
			}
			
		}
		
		// When file is null or missing, the request goes out without the file part instead of
		// failing.
		if (file != null && file.exists()) {
			mpEntity.addPart(fileParamName, new FileBody(file));
		}
		
		
		try {
			httpRequest.setEntity(mpEntity);
			HttpClient httpClient = getGKApplication().getHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				String strResult = EntityUtils.toString(httpResponse.getEntity());  
				
				return new JSONObject(strResult);
			}
		}catch (Exception e){
			
		 }
		
		return null;
	}
	
	
	/**
	 * Casts the hosting activity's Application; every request relies on it being an ABDApplication
	 * for its client and defaults.
	 */
	private ABDApplication getGKApplication(){
		return (ABDApplication) alert.getActivity().getApplication();
	}
	
	
	
	/**
	 * Called on the UI thread with the result, which is null whenever the request failed.
	 */
	public interface AsyncCallBack<T>{
		void onHttpReturn(T t);
	}
	
	public interface ProgressListener{
		/**
		 * Receives a whole percentage from 0 to 100, on the UI thread and only at multiples of 5.
		 */
		void onProgress(int progress);
	}
}
