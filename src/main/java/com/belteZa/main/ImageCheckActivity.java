/*
 * Previews a gallery or camera image and, when sent, saves it as a JPEG and returns its path. The
 * intent's type picks the mode. local resolves a Uri to a file path, photo takes the path extra
 * directly, and any other type hides the send button and loads nothing. The file is checked for
 * EXIF rotation, decoded at a reduced sample size, then rotated and scaled into bitmap, which
 * onCheck later compresses. A 200 ms timer hands the bitmap to the ZNDImageView on the UI thread,
 * sized to the visible window minus 50 dp of height.
 */
package com.belteZa.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.ImageUtil;
import com.belteZa.util.SizeUtil;
import com.belteZa.widget.ZNDImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ImageCheckActivity extends WaitDialogActivity {
	private ZNDImageView imageView;
	/**
	 * Holds the prepared image. It is written during onCreate and read both by the delayed preview
	 * and by onCheck.
	 */
	protected Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagecheck);
		imageView = (ZNDImageView) findViewById(R.id.image);
		final Button sendB = (Button) findViewById(R.id.send);
		Button cancelB = (Button) findViewById(R.id.cancel);
		cancelB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		String type = getIntent().getStringExtra("type");
		// Only the two image-source types enable sending; a missing type also lands in this
		// branch.
		if (!"local".equals(type)&&!"photo".equals(type)) {
			sendB.setVisibility(View.GONE);
		} else {
			sendB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCheck();
				}
			});
			try {
				int orientationValue = 0;
				BitmapFactory.Options mBmOption = new BitmapFactory.Options();
				//图片类型 local相册  photo拍照
				FileInputStream fis;
				String imagePath = null;
				if ("local".equals(type)) {
					Uri uri = getIntent().getParcelableExtra("uri");
					imagePath = ImageUtil.getImagePathFromLocal(this, uri);
				} else {// photo
					imagePath = getIntent().getStringExtra("path");
				}
				// If the EXIF data can't be read, orientationValue stays 0 and the image is used
				// unrotated.
				try {
					ExifInterface exifInterface = new ExifInterface(imagePath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							orientationValue = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							orientationValue = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							orientationValue = 270;
							break;
						default:
							break;
					}
				} catch (IOException ignored) {
				}
				//处理图片
				mBmOption.inJustDecodeBounds = true;
				// The pass above only fills bounds into mBmOption and allocates no pixels. The
				// file is opened again for the real decode below.
				fis = new FileInputStream(imagePath);
				bitmap = BitmapFactory.decodeStream(fis, null, mBmOption);
				// ImageUtil derives the sample size from the raw height and width against a 1280
				// by 720 limit, and it becomes opt.inSampleSize.
				int inSampleSize = ImageUtil.getInSampleSize(mBmOption.outHeight, mBmOption.outWidth, 1280, 720);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = inSampleSize;
				fis = new FileInputStream(imagePath);
				bitmap = BitmapFactory.decodeStream(fis, null, opt);
				// A second factor, computed from the decoded size and the same limit, finishes the
				// resize through the matrix.
				float percent = ImageUtil.getScale(opt.outHeight, opt.outWidth, 1280, 720, true);
				// The matrix copy is made only when needed; an upright image with scale 1 keeps
				// the decoded bitmap as is.
				if (orientationValue != 0 || percent != 1F) {
					try {
						Matrix matrix = new Matrix();
						int bitmapWidth = bitmap.getWidth();
						int bitmapHeight = bitmap.getHeight();
						if (orientationValue != 0) {
							//旋转角度
							matrix.setRotate(orientationValue);
						}
						//放大或缩小
						if (percent != 1F) {
							// postScale follows the rotation set above, so a 90-degree image with
							// percent 0.5 is turned and then halved on both axes.
							matrix.postScale(percent, percent);
						}
						// If this copy runs out of memory, bitmap keeps the unrotated, unscaled
						// decode.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
					} catch (OutOfMemoryError ignored) {
					}
				}
				// After 200 ms the visible display frame is measured on the UI thread, and 50 dp
				// is subtracted from its height before the bitmap is shown.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Rect outRect = new Rect();
								getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
								imageView.setImageBitmap(bitmap, outRect.width(), outRect.height()-SizeUtil.dip2px(ImageCheckActivity.this,50));
							}
						});
					}
				}, 200);
			} catch (FileNotFoundException ignored) {
			} catch (OutOfMemoryError ignored) {
			}
		}
	}

	public void onCheck() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Images go to a belteZa/local folder on external storage, and a newly made folder
			// also gets a nomedia file from ImageUtil.
			String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
			File filePath = new File(projectPath);
			if (!filePath.exists()) {
				filePath.mkdirs();
				ImageUtil.makeNomediaFile(filePath);
			}
			// Any exception while writing is swallowed, leaving the activity open with no result
			// set.
			try {
				// The name comes from the current time in milliseconds.
				File file = new File(projectPath, System.currentTimeMillis() + ".jpg");
				FileOutputStream baos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.close();
				Intent data = new Intent();
				data.putExtra("path", file.getAbsolutePath());
				// The caller receives the saved file's absolute path in the path extra.
				setResult(RESULT_OK, data);
				finish();
			} catch (Exception ex) {
			}
		} else {
			showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
		}
	}

	@Override
	public void onBackPressed() {
		// While imageView reports a change, back calls zndBack on it instead of leaving the
		// screen.
		if (imageView.isChanged()) {
			imageView.zndBack();
		} else {
			super.onBackPressed();
		}
	}
}
