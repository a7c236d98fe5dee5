/*
 * Displays one image full screen, from a local file, a cached download or a new download. After
 * 200 ms on the UI thread it measures the visible window. With the local extra it loads the file
 * directly. Otherwise type and filename yield a download URL and a cache path; a cached file is
 * shown at once, and a missing one is fetched while onProgress updates a percentage label.
 * onDestroy tells the shared http instance to cancel its file read.
 */
package com.belteZa.main;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.util.ImageUtil;
import com.belteZa.util.SizeUtil;
import com.belteZa.widget.ZNDImageView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ImageShowActivity extends WaitDialogActivity implements GKHttp.ProgressListener{
	private ZNDImageView imageView;
	private TextView progressTV;
	/**
	 * One GKHttp serves the activity's whole life, so onDestroy can cancel the download it
	 * started.
	 */
	private GKHttp http = new GKHttp(this);
	/**
	 * Set in the delayed task to the visible window width, and its height minus 50 dp. Both the
	 * direct display and the download callback use them.
	 */
	private int screenWidth;
	private int screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageshow);
		imageView = (ZNDImageView) findViewById(R.id.image);
		progressTV = (TextView) findViewById(R.id.progress);
		Button cancelB = (Button) findViewById(R.id.cancel);
		cancelB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Rect outRect = new Rect();
						getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
						screenWidth = outRect.width();
						screenHeight = outRect.height()- SizeUtil.dip2px(ImageShowActivity.this, 50);
						String filename = getIntent().getStringExtra("filename");
						Boolean isLocal = getIntent().getBooleanExtra("local",false);
						if(isLocal){
							imageView.setImageBitmap(ImageUtil.getItemPicBitmap(new File(filename)), screenWidth, screenHeight);
							progressTV.setVisibility(View.GONE);
							imageView.setVisibility(View.VISIBLE);
						}else {
							int type = getIntent().getIntExtra("type", -1);
							String url = getHttpUrl(type, filename);
							String storePath = StringConstant.getPicStorePath(type, filename);
							// Types without a URL or store path end here with the failure image.
							if (url == null || storePath == null) {
								imageView.setImageResource(R.drawable.picloadfail);
								progressTV.setVisibility(View.GONE);
								imageView.setVisibility(View.VISIBLE);
							} else {
								File file = ImageUtil.getCache(storePath, filename);
								// No cache entry means a download starts, with the label reset to
								// 0%.
								if (file == null) {
									progressTV.setText("0%");
									queryItemFile(url, storePath, filename);
								} else {
									imageView.setImageBitmap(ImageUtil.getItemPicBitmap(file), screenWidth, screenHeight);
									progressTV.setVisibility(View.GONE);
									imageView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			}
		}, 200);
	}

	//获取下载图片地址
	private String getHttpUrl(int type,String fileName){
		String url = null;
		// Only the four message-picture types produce a URL; every other type returns null.
		if (type == StringConstant.PIC_TYPE_PARENT_SEND_MSG || type == StringConstant.PIC_TYPE_PARENT_REC_MSG ||
				type == StringConstant.PIC_TYPE_TEACHER_SEND_MSG || type == StringConstant.PIC_TYPE_TEACHER_REC_MSG) {
			String token = ((ABDApplication)getApplication()).getToken_2(ImageShowActivity.this);
			String id = getIntent().getStringExtra("id");
			// The URL is built from the type, a token from the application, the id extra and the
			// file name, with the last argument passed as the literal 0.
			url = StringConstant.getMsgPicUrl(type,token,id,fileName,"0");
		}
		return url;
	}

	private void queryItemFile(String url, String storePath, String fileName) {
		http.requestReFileAsync(url, 0, storePath, fileName, this, new GKHttp.AsyncCallBack<File>(){
			@Override
			public void onHttpReturn(File result) {
				// A null file from the download shows the failure image. In both cases the
				// progress label is then hidden.
				if(result == null){
					imageView.setImageResource(R.drawable.picloadfail);
				}else{
					imageView.setImageBitmap(ImageUtil.getItemPicBitmap(result), screenWidth, screenHeight);
				}
				progressTV.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onProgress(int i) {
		// Called through this activity's ProgressListener role, so a value of 42 shows as 42%.
		progressTV.setText(String.valueOf(i)+"%");
	}

	@Override
	public void onBackPressed() {
		// While imageView reports a change, back calls zndBack on it instead of closing.
		if (imageView.isChanged()) {
			imageView.zndBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the cancel flag on the shared http so its file read stops once the screen is gone.
		http.setReadFileCancel(true);
	}
}
