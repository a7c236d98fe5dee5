/*
 * Checks a server-supplied version record against the installed app and, if the record's version
 * code is higher, offers a non-cancelable dialog that can start a download of the new package.
 * showVersionUpdate stores the record's file name in a field, and downFile reads that field when
 * the user confirms, so a download only follows a showVersionUpdate call. The file goes through
 * the system DownloadManager into UPDATE_DIR, after a canonical-path check confirms the target
 * stays inside that folder.
 */
package com.belteZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 版本更新
 * 
 */
public class GKUpdate {

	/**
	 * Folder the update is saved to; downFile also uses it as the boundary for the containment
	 * check.
	 */
	public static String UPDATE_DIR = Environment.getExternalStorageDirectory() + "/download";

	private Activity context;
	private String fileName;
	private DownloadManager downloadManager;

	public GKUpdate(Activity context) {
		this.context = context;
	}

	public void showVersionUpdate(JSONObject versionObj, boolean alertNoNeedUpdate) {
		try {
			if (versionObj != null) {
				// A missing key throws here, and the empty catch then ends the method with no
				// dialog.
				int versionCode = versionObj.getInt("VersionCode");
				final String version = versionObj.getString("VersionName");
				fileName = versionObj.getString("FileName");
				final String size = versionObj.getString("size");
				final String verUrl = versionObj.getString("Url");
				int vCode = getVersionCode();
				String ms = "发现新版本：" + version + "（" + size + "）可以更新，现在更新吗";
				// Only a strictly higher server code prompts: server 12 against installed 11 shows
				// the dialog, while equal codes show nothing.
				if (versionCode > vCode) {
					AlertDialog dlg = new AlertDialog.Builder(this.context)
							.setTitle(R.string.version_update_dlg_title).setMessage(Html.fromHtml(ms))
							.setPositiveButton("立即更新", new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									downFile(verUrl);
								}
							}).setNegativeButton("稍后更新", new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					dlg.setCancelable(false);
					dlg.show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 when the package lookup fails, so any positive server code then counts as newer.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo("com.belteZa", 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public String getVersionName() {
		String verName = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo("com.belteZa", 0);
			verName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	private void downFile(String url) {
		File saveFile = new File(UPDATE_DIR, fileName);
		if (!isInsideDir(new File(UPDATE_DIR), saveFile)) {
			return;
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setTitle(context.getResources().getString(R.string.app_name));
		request.setDescription("下载中...");
		request.setVisibleInDownloadsUi(true);

		final Uri uri = Uri.fromFile(saveFile);
		request.setDestinationUri(uri);

		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is appended so that a sibling such as download2/x, which starts with
			// the text download, is rejected. An IOException while resolving either path also
			// yields false.
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
