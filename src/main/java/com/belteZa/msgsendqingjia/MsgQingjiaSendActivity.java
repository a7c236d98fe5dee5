/*
 * Composes a leave-request message to one or more teachers, with up to ten attached pictures, and
 * posts it to the server. Recipients come from the optional toid/toname extras or from
 * MsgSendToChooseActivity through onActivityResult, and toIds is kept in step with the name chips
 * in msgto. A picture goes from the camera or gallery to ImageCheckActivity, then to uploadPic.
 * uploadPic's callback stores local copies and calls showPic, which inserts a thumbnail tagged
 * with the server file name before the imgAdd button. sendMsg checks the content and recipients,
 * joins the ids and picture tags, and finishes the activity on success.
 */
package com.belteZa.msgsendqingjia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageCheckActivity;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.msgsend.MsgSendToChooseActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.ImageMenu;
import com.belteZa.widget.WordWrapView;
import com.jauker.widget.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 发信息
 */
public class MsgQingjiaSendActivity extends WaitDialogActivity {

	/**
	 * This is the result code onActivityResult compares against; chosen recipients arrive with it.
	 */
	public static int RESULT_CODE_CHOOSE = 31;

	/**
	 * "1002" when the screen opens with a toid, "2" otherwise; sendMsg sends it as msgtype and
	 * uses it to pick the text prefix.
	 */
	private String selectedMsgType = null;

	private WordWrapView msgto;

	private EditText msgcontent;

	private ImageView add;

	/**
	 * Holds bare ids without the name part; each id added here gets one chip in msgto.
	 */
	private List<String> toIds = new ArrayList<String>();

	private AutoLinefeedLayout imgLL;
	
	private ImageView imgAdd;

	private ImageMenu imageMenu;

	/**
	 * Kept in the saved instance state so the request-2 result can rebuild the photo path after
	 * the activity is recreated.
	 */
	private String photoName;// 相机拍照暂存相片名称

	/**
	 * True while imgAdd is the last child of imgLL; showPic and sendMsg use it to tell picture
	 * views apart from the button.
	 */
	private boolean hasAdd = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			photoName = savedInstanceState.getString("photoName");
		}

		setContentView(R.layout.msgsendqingjia);

		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on touch-down; returning false lets the touch carry on to
				// child views and scrolling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) MsgQingjiaSendActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		((ScrollView) findViewById(R.id.scrolllayout)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) MsgQingjiaSendActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("请假");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// With a toid extra, the screen starts with that single recipient and a chip showing
		// toname.
		final String toId = getIntent().getStringExtra("toid");

		msgto = (WordWrapView) findViewById(R.id.msgto);
		if (toId != null && toId.length() > 0) {
			final String toName = getIntent().getStringExtra("toname");
			selectedMsgType = "1002";
			toIds.add(toId);
			// 添加一个view
			final TextView textview = (TextView) LayoutInflater.from(this).inflate(R.layout.msgsendto_item, null);
			textview.setText(toName);
			textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At least one chip must remain, so tapping the last one only shows a toast.
					if (msgto.getChildCount() <= 1) {
						showShortToast("至少保留一个收信人");
					} else {
						// 删除内容
						toIds.remove(toId);
						// 删除一个view
						msgto.removeView(textview);
					}
				}
			});
			msgto.addView(textview);
		} else {
			selectedMsgType = "2";
		}

		msgcontent = (EditText) findViewById(R.id.msgcontent);

		add = (ImageView) findViewById(R.id.add);
		// Request code 1 is shared with the gallery picker; onActivityResult tells the two apart
		// by testing the chooser's result code first.
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MsgQingjiaSendActivity.this, MsgSendToChooseActivity.class);
				startActivityForResult(i, 1);
			}
		});

		imgLL = (AutoLinefeedLayout) findViewById(R.id.imgLL);
		imgAdd = (ImageView) findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) MsgQingjiaSendActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if (imageMenu == null) {
					imageMenu = new ImageMenu(MsgQingjiaSendActivity.this);
					imageMenu.setPhotoListener(new View.OnClickListener() {
						public void onClick(View v) {
							imageMenu.dismiss();
							// The camera is used only with mounted external storage; the directory
							// is created with a no-media marker on first use.
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
								File dir = new File(projectPath);
								if (!dir.exists()) {
									dir.mkdirs();
									ImageUtil.makeNomediaFile(dir);
								}
								// The time-based name goes into the field so the request-2 branch
								// can find the captured file.
								photoName = System.currentTimeMillis() + ".jpg";
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(projectPath, photoName)));// 存放路径
								startActivityForResult(intent, 2);
							} else {
								showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
							}
						}
					});
					imageMenu.setLocalListener(new View.OnClickListener() {
						public void onClick(View v) {
							imageMenu.dismiss();
							Intent intent = new Intent();
							// 开启Pictures画面Type设定为image
							intent.setType("image/*");
							// 使用Intent.ACTION_GET_CONTENT这个Action
							intent.setAction(Intent.ACTION_GET_CONTENT);
							// 取得相片后返回本画面
							startActivityForResult(intent, 1);
						}
					});
				}

				// The TimerTask runs off the main thread, so showing the menu is posted to the UI
				// thread, 200 ms after the keyboard hide request.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						MsgQingjiaSendActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								imageMenu.show(findViewById(R.id.mainlayout));
							}
						});
					}
				}, 200);
			}
		});

		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoName", photoName);
	}

	private void sendMsg() {
		String msgcontentS = msgcontent.getText().toString().trim();
		// Content is checked first, so an empty text is reported even when no recipient is chosen.
		if (msgcontentS.length() < 1) {
			showShortToast("请输入发送内容");
		} else if (toIds.size() < 1) {
			showShortToast("请选择收信人");
		} else {
			// 发送数据
			Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
			paramsMap.put("s", "sendMsg");

			// Joins ids with commas; for example, ["12","15"] gives "12,15".
			String paramToId = "";
			for (String toId : toIds) {
				if (paramToId.length() > 0) {
					paramToId += ",";
				}
				paramToId += toId;
			}
			paramsMap.put("teachers", paramToId);
			paramsMap.put("msgtype", selectedMsgType);
			// "1002" / 1000 = 1 adds the extra prefix before the leave label; "2" / 1000 = 0 adds
			// nothing.
			paramsMap.put("msg", (Integer.valueOf(selectedMsgType) / 1000 > 0 ? "回复" : "") + "请假：" + msgcontentS);
			
			String pics = "";
			// Trace: three pictures plus the button make 4 children, giving 3; with ten pictures
			// the button is gone, so 10 - 1 + 1 = 10. Tags are joined with "|", as in
			// "a.jpg|b.jpg".
			int picCount = imgLL.getChildCount() - 1;
			if (!hasAdd) {
				picCount ++;
			}
			for (int i = 0; i < picCount; i ++) {
				if (pics.length() > 0) {
					pics += "|";
				}
				pics += imgLL.getChildAt(i).getTag().toString();
			}
			paramsMap.put("pics", pics);

			GKHttp.AsyncCallBack<JSONObject> callback = new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result == null) {
						showShortToast(R.string.toast_http_fail2);
					} else if (HttpReturnJsonUtil.isSuccess(result)) {
						// 操作成功
						showShortToast("信息发送成功");

						// 清空数据
						msgcontent.setText("");
						
						// The activity closes only on success; on failure the typed text stays for
						// another try.
						finish();
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			};

			GKHttp httpGhttp = new GKHttp(this);
			httpGhttp.requestReJSONObjectAsync("https://www.homeschool.example/app/parent/parent.app", false, 1, paramsMap, callback);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chooser branch is tested before the request-code branches because the chooser shares
		// request code 1 with the gallery.
		if (RESULT_CODE_CHOOSE == resultCode) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
			// Each string is split at the first '-': "12-abc" gives id "12" and name "abc". Ids
			// already present are skipped, so no duplicate chip appears.
			for (String choseToId : choseToIds) {
				int index = choseToId.indexOf("-");
				final String id = choseToId.substring(0, index);
				final String name = choseToId.substring(index + 1);
				if (!toIds.contains(id)) {
					toIds.add(id);

					// 添加一个view
					final TextView textview = (TextView) layoutInflater.inflate(R.layout.msgsendto_item, null);
					textview.setText(name);
					textview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (msgto.getChildCount() <= 1) {
								showShortToast("至少保留一个收信人");
							} else {
								// 删除一个toid
								toIds.remove(id);
								// 删除一个view
								msgto.removeView(textview);
							}
						}
					});
					msgto.addView(textview);
				}
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) {// 相册
			// The gallery URI goes to ImageCheckActivity as type "local"; its answer comes back as
			// request 3.
			Uri uri = data.getData();
			Intent i = new Intent();
			i.putExtra("type", "local");
			i.putExtra("uri", uri);
			i.setClass(this, ImageCheckActivity.class);
			startActivityForResult(i, 3);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {// 拍照
			// The path is rebuilt from photoName, which is why that field survives recreation.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
				File dir = new File(projectPath);
				if (!dir.exists()) {
					dir.mkdirs();
					ImageUtil.makeNomediaFile(dir);
				}

				Intent i = new Intent();
				i.putExtra("type", "photo");
				i.putExtra("path", projectPath + "/" + photoName);
				i.setClass(this, ImageCheckActivity.class);
				startActivityForResult(i, 3);
			} else {
				showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK) {// 确定
			// ImageCheckActivity returns the local path of the image to upload.
			String path = data.getStringExtra("path");
			uploadPic(path);
		}
	}
	
	private void showPic(final String fileName, Bitmap thumbnailBitmap, final String localPath) {
		int childCount = imgLL.getChildCount();
		// With fewer than 11 children, a picture is added. At exactly 10 children (nine pictures
		// plus the button), the button is removed first, making the tenth picture the last one the
		// button allows.
		if (childCount < 11) {
			if (childCount == 10) {
				imgLL.removeView(imgAdd);
				hasAdd = false;
			}

			final View view = LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);

			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			imageView.setImageBitmap(thumbnailBitmap);

			BadgeView badgeView = new BadgeView(this);
			badgeView.setTargetView(imageView);
			badgeView.setText("X");

			view.setTag(fileName);

			// Removing a picture puts imgAdd back if it was hidden; it is appended at the end, so
			// it stays the last child.
			badgeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imgLL.removeView(view);
					if (!hasAdd) {
						imgLL.addView(imgAdd);
						hasAdd = true;
					}
				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the thumbnail opens the full image from its local path, not from the
					// server.
					Intent i = new Intent();
					i.putExtra("local", true);
					i.putExtra("filename", localPath);
					i.setClass(MsgQingjiaSendActivity.this, ImageShowActivity.class);
					startActivity(i);
				}
			});

			// childCount was read before any removal, so index childCount - 1 lands just before
			// imgAdd; in the 10-child case it equals the end after the button is gone.
			imgLL.addView(view, childCount - 1);
		}
	}

	/**
	 * Uploads the file with the token in the URL query and an empty parameter map; nothing is
	 * shown unless the callback succeeds.
	 */
	private void uploadPic(final String localPath) {
		final File file = new File(localPath);
		Map<String, String> paramsMap = new HashMap<String, String>();
		String url = "https://www.homeschool.example/app/parent/parent.app?s=uploadMsgPic&token=" + ((ABDApplication) getApplication()).getToken_2(this);
		GKHttp.AsyncCallBack<JSONObject> callback = new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					// 上传成功保存文件到尺寸目录
					try {
						String fileName = result.getString("fileName");
						// The server's name becomes a file name inside the message-picture
						// directory, so a name that fails the check leaves the picture unshown.
						if (!isPlainFileName(fileName)) {
							return;
						}

						String dir = StringConstant.getMsgPicPath(fileName);
						ImageUtil.copyPicTo(file, dir, fileName);
						
						Bitmap thumbnailBitmap = ImageUtil.getMsgPicCutThumbnailBitmap(file);
						ImageUtil.createFile(thumbnailBitmap, dir, StringConstant.getMsgPicThumbnailName(fileName));
						
						showPic(fileName, thumbnailBitmap, localPath);
					} catch (Exception e) {
					}
				}
			}
		};
		new GKHttp(this).requestFileReJSONObjectAsync(url, 1, paramsMap, "pic", file, this,
				callback);
	}

	/**
	 * Accepts only a single path component: rejects null, empty, "." and "..", names holding '/',
	 * '\\' or NUL, and any name that File.getName would shorten.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& name.equals(new File(name).getName());
	}
}
