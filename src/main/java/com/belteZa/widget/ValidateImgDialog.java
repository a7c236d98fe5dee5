/*
 * Shows a popup with an image fetched from the server, a field for typing its code, and cancel,
 * refresh and submit buttons. The constructor builds the view and starts the first download
 * through createImg, and the refresh button repeats it. Each download runs on an AsyncTask that
 * reads the image bytes off the UI thread, then decodes them into titlePic. The caller attaches
 * the submit action with setSubmitListener and reads the typed text through getImgCode.
 */
package com.belteZa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ValidateImgDialog extends PopDialog{
	private TextView submitB;
	private ImageView titlePic;
	private EditText codeET;
	
	/**
	 * Typed as WaitDialogActivity so the download can show and hide its wait dialog.
	 */
	protected WaitDialogActivity context;
	
	public ValidateImgDialog(WaitDialogActivity context){
		this.context = context;
		
		LinearLayout view = (LinearLayout)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.validateimgview, null);
        setView(view);
        
        titlePic = (ImageView)view.findViewById(R.id.titlePic);
        codeET = (EditText)view.findViewById(R.id.code);
		
		TextView cancelB = (TextView) view.findViewById(R.id.cancel);
		cancelB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view.findViewById(R.id.refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createImg();
			}
		});
		
		submitB = (TextView) view.findViewById(R.id.submit);
		
		view.setFocusable(true);  //设置可以获取焦点
		view.setFocusableInTouchMode(true); //设置触摸屏可以获取焦点
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction()==KeyEvent.ACTION_DOWN) {
					dismiss();
				} else if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager) ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
				    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
				} else if(KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager) ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
				    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
				}
				
				return false;
			}
		});
		
		// The code field gets the same key handling because key events go to it, not to the root
		// view, while it has focus.
		codeET.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction()==KeyEvent.ACTION_DOWN) {
					dismiss();
				} else if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager) ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
				    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
				} else if(KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager) ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
				    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
				}
				
				return false;
			}
		});
		
		// A press on the root view hides the soft keyboard; returning false lets the touch reach
		// other handlers.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager) ValidateImgDialog.this.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		// Loads the first image as soon as the dialog is built.
		createImg();
	}
	
	/**
	 * Each call starts a new task, so refreshes can overlap, and the last task to finish sets the
	 * image.
	 */
	public void createImg(){
		// 获取图片
		AsyncTask<Map<String, String>, Integer, byte[]> task = new AsyncTask<Map<String, String>, Integer, byte[]>(){
			@Override
			protected byte[] doInBackground(Map<String, String>... params) {
				HttpGet httpRequest = new HttpGet("https://www.app-server.example/app/parent/parent.app?s=validateImg");
				httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				
				try {
					// Uses the HttpClient held by the application rather than creating one.
					HttpClient httpClient = ((ABDApplication) context.getApplication()).getHttpClient();
					HttpResponse httpResponse = null;
					byte [] bs = null;
					
					httpResponse = httpClient.execute(httpRequest);
					// Any status other than 200 leaves bs null, as does an exception, so
					// onPostExecute keeps the previous image.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = httpResponse.getEntity();
						
						// A body reported as exactly one byte long is treated as no image.
						if(entity.getContentLength() == 1)	return null;
						
						InputStream is =  entity.getContent();
						ByteArrayOutputStream byteArrayOutputStream = null;
						if (is != null) {
							byteArrayOutputStream = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];
							int ch = -1;
							// Copies the body in chunks of up to 1024 bytes until the stream ends.
							while ((ch = is.read(buf)) != -1) {
								byteArrayOutputStream.write(buf, 0, ch);
							}
							bs = byteArrayOutputStream.toByteArray();
						}
						
						if(byteArrayOutputStream!=null){
							byteArrayOutputStream.close();
						}
					}
					
					return bs;
				} catch (Exception e) {
					return null;
				}
			}
		
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the download; hideWaitDialog in onPostExecute uses
				// the same argument, so the two calls pair up.
				context.showWaitDialog(1);
			}
			
			@Override
			protected void onPostExecute(byte [] imgByte) {
				// Empty or missing bytes leave the current image in place, and the wait dialog is
				// hidden in either case.
				if(imgByte != null && imgByte.length > 0){
					Bitmap bm = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length); 
					titlePic.setImageBitmap(bm);
				}
				context.hideWaitDialog(1);
			}
		};
		task.execute();
	}
	
	public String getImgCode(){
		// Leading and trailing spaces are dropped from the typed code.
		return codeET.getText().toString().trim();
	}
	
	public void setSubmitListener(android.view.View.OnClickListener listener){
		submitB.setOnClickListener(listener);
	}
	
	public void show(){
		super.show(context);
	}
}
