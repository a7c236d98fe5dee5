package com.belteZa.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.PathConstant;
import com.belteZa.constant.StringConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具。dir 参数都是相对外部存储根目录的路径，以 "/" 开头，如 "/belteZa/shp"（同 GKHttp 的 storeDir）。
 */
public class ImageUtil
{
	/** 本地生成的消息图片缩略图边长（像素） **/
	private static final int MSG_THUMBNAIL_SIZE = 200;
	/** 头像边长（dp） **/
	private static final int HEAD_PIC_DP = 70;
	/** 查看大图的尺寸上限：长边、短边（像素） **/
	private static final int MAX_LONG_SIDE = 1280;
	private static final int MAX_SHORT_SIDE = 720;

	/**
	 * 在目录中建立 .nomedia，不让相册扫描
	 */
	public static void makeNomediaFile(File dir)
	{
		try
		{
			new File(dir, ".nomedia").createNewFile();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * 缓存中的文件，没有（或没有存储卡）时为null
	 */
	public static File getCache(String dir, String name)
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return null;
		}
		File file = new File(Environment.getExternalStorageDirectory() + dir, name);
		return file.exists() ? file : null;
	}

	private static File makeStoreFile(String dir, String name)
	{
		File d = new File(Environment.getExternalStorageDirectory() + dir);
		if (!d.exists())
		{
			d.mkdirs();
			makeNomediaFile(d);
		}
		return new File(d, name);
	}

	/**
	 * 复制图片到缓存目录
	 */
	public static void copyPicTo(File src, String dir, String fileName)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(makeStoreFile(dir, fileName));
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
			{
				out.write(b, 0, n);
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			close(in);
			close(out);
		}
	}

	/**
	 * 把图片以JPEG存入缓存目录
	 */
	public static void createFile(Bitmap bitmap, String dir, String name)
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(makeStoreFile(dir, name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		catch (IOException e)
		{
		}
		finally
		{
			close(out);
		}
	}

	private static void close(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * 2的幂的采样率：采样后长边、短边仍不小于要求的尺寸（与方向无关）
	 */
	public static int getInSampleSize(int outHeight, int outWidth, int reqHeight, int reqWidth)
	{
		int longSide = Math.max(outHeight, outWidth);
		int shortSide = Math.min(outHeight, outWidth);
		int reqLong = Math.max(reqHeight, reqWidth);
		int reqShort = Math.min(reqHeight, reqWidth);
		int inSampleSize = 1;
		while (longSide / (inSampleSize * 2) >= reqLong && shortSide / (inSampleSize * 2) >= reqShort)
		{
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 使长边、短边都不超过给定尺寸的缩放比例；onlyShrink 为 true 时不放大（最大为1）
	 */
	public static float getScale(int outHeight, int outWidth, int maxHeight, int maxWidth, boolean onlyShrink)
	{
		int longSide = Math.max(outHeight, outWidth);
		int shortSide = Math.min(outHeight, outWidth);
		if (longSide <= 0)
		{
			return 1F;
		}
		float scale = Math.min(Math.max(maxHeight, maxWidth) / (float) longSide,
				Math.min(maxHeight, maxWidth) / (float) shortSide);
		if (onlyShrink && scale > 1F)
		{
			return 1F;
		}
		return scale;
	}

	private static Bitmap decodeFile(String path, int reqHeight, int reqWidth)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = getInSampleSize(bounds.outHeight, bounds.outWidth, reqHeight, reqWidth);
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * 缩放到 width x height；keepRatio 为 true 时保持比例，放入该尺寸之内
	 */
	public static Bitmap getSuitableBitmapAll(Bitmap bitmap, int height, int width, boolean keepRatio)
	{
		if (bitmap == null)
		{
			return null;
		}
		if (keepRatio)
		{
			float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
			width = Math.max(1, Math.round(bitmap.getWidth() * scale));
			height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap getSuitableBitmapAll(File file, int height, int width, boolean keepRatio)
	{
		return getSuitableBitmapAll(decodeFile(file.getPath(), height, width), height, width, keepRatio);
	}

	/**
	 * 圆角图片，圆角半径 roundPx（不小于边长一半时为圆形）
	 */
	public static Bitmap getRCB(Bitmap bitmap, float roundPx)
	{
		if (bitmap == null)
		{
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 查看大图用：按屏幕大小采样
	 */
	public static Bitmap getItemPicBitmap(File file)
	{
		return decodeFile(file.getPath(), MAX_LONG_SIDE, MAX_SHORT_SIDE);
	}

	/**
	 * 裁剪头像前的图片：按屏幕大小采样；path 为null或不是图片时为null
	 */
	public static Bitmap getPhotoZoomSuitableBitmap(String path)
	{
		if (path == null)
		{
			return null;
		}
		return decodeFile(path, MAX_LONG_SIDE, MAX_SHORT_SIDE);
	}

	/**
	 * 消息图片缩略图：取中间的正方形
	 */
	public static Bitmap getMsgPicCutThumbnailBitmap(File file)
	{
		Bitmap b = decodeFile(file.getPath(), MSG_THUMBNAIL_SIZE, MSG_THUMBNAIL_SIZE);
		if (b == null)
		{
			return null;
		}
		int side = Math.min(b.getWidth(), b.getHeight());
		Bitmap square = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, MSG_THUMBNAIL_SIZE, MSG_THUMBNAIL_SIZE, true);
	}

	/**
	 * 头像：70dp的圆形图片
	 */
	public static Bitmap getTerminalHeadPicBitmap(File file, int densityDpi)
	{
		int size = HEAD_PIC_DP * densityDpi / 160;
		Bitmap b = getSuitableBitmapAll(file, size, size, false);
		return getRCB(b, size);
	}

	/**
	 * 相册图片的文件路径，取不到时为null
	 */
	public static String getImagePathFromLocal(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		if ("file".equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 学生自定义头像：有缓存（/belteZa/shp）时直接显示；没有时 download 为 true 则下载后显示
	 */
	public static void setStudentHeadPic(final ImageView imageView, String customHeadPic, String token,
			final WaitDialogActivity activity, boolean download)
	{
		final int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
		File file = getCache(PathConstant.STUDENT_HEAD_PIC_PATH, customHeadPic);
		if (file != null)
		{
			imageView.setImageBitmap(getTerminalHeadPicBitmap(file, densityDpi));
		}
		else if (download)
		{
			new GKHttp(activity).requestReFileAsync(StringConstant.getStudentHeadPicUrl(token, customHeadPic), 0,
					PathConstant.STUDENT_HEAD_PIC_PATH, customHeadPic, null, new GKHttp.AsyncCallBack<File>()
					{
						@Override
						public void onHttpReturn(File result)
						{
							if (result != null)
							{
								imageView.setImageBitmap(getTerminalHeadPicBitmap(result, densityDpi));
							}
						}
					});
		}
	}

	/**
	 * 消息图片缩略图：有缓存（StringConstant.getMsgPicPath）时直接显示；没有时 download 为 true 则从url下载，
	 * 下载失败显示 picloadfail
	 */
	public static void setMsgPicThumbnail(final ImageView imageView, String thumbnailName, WaitDialogActivity activity,
			boolean download, String url)
	{
		String dir = StringConstant.getMsgPicPath(thumbnailName);
		File file = getCache(dir, thumbnailName);
		if (file != null)
		{
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		}
		else if (download)
		{
			new GKHttp(activity).requestReFileAsync(url, 0, dir, thumbnailName, null, new GKHttp.AsyncCallBack<File>()
			{
				@Override
				public void onHttpReturn(File result)
				{
					Bitmap b = result == null ? null : BitmapFactory.decodeFile(result.getPath());
					if (b == null)
					{
						imageView.setImageResource(R.drawable.picloadfail);
					}
					else
					{
						imageView.setImageBitmap(b);
					}
				}
			});
		}
	}
}
