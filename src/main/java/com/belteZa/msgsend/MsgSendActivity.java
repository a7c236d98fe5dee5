/*
 * Composes and sends a message to one or more recipients, with a chosen message type and optional
 * uploaded pictures. onCreate fills the recipient chips, the message-type list and the default
 * type from the launching intent, then wires the buttons. Recipient picking, gallery, camera and
 * image preview all return through onActivityResult, which routes by request and result code; an
 * approved image goes to uploadPic, whose success callback saves a copy and thumbnail and calls
 * showPic to add a removable tile tagged with the server file name. sendMsg later reads toIds,
 * selectedMsgType and those tile tags to build the request, and photoName is kept across
 * recreation so a camera result can still find its file.
 */
package com.belteZa.msgsend;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.main.ImageCheckActivity;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.ImageUtil;
import com.belteZa.widget.AutoLinefeedLayout;
import com.belteZa.widget.ImageMenu;
import com.belteZa.widget.MsgSendSelectView;
import com.belteZa.widget.MsgTypeDialog;
import com.belteZa.widget.MsgTypeDialog.OnDataSelectListener;
import com.belteZa.widget.WordWrapView;
import com.jauker.widget.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MsgSendActivity extends WaitDialogActivity{
	//选择收信人返回值
	public static int RESULT_CODE_CHOOSE = 31;
	
	/**
	 * Holds one chip TextView per recipient; its child count is what the chip click handlers check
	 * to refuse removing the last remaining recipient.
	 */
	private WordWrapView msgto;
	private EditText msgcontent;
	private MsgSendSelectView msgtype;
	private ImageView add;
	
	//已选择的消息类型
	private String selectedMsgType = null;
	
	private MsgTypeDialog msgTypeDialog;//消息类型弹出列表
	
	//要发送的人群
	private List<String> toIds = new ArrayList<String>();
	
	//图片布局
	private AutoLinefeedLayout imgLL;
	//增加图片按钮
	private ImageView imgAdd;
	//增加图片按钮是否在图片布局中
	private boolean hasAdd = true;
	//拍照后照片名称
	private String photoName;

	/**
	 * Built lazily on the first tap of imgAdd and reused afterwards.
	 */
	private ImageMenu imageMenu;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera file name picked before the activity was recreated, so the
		// request-code-2 result can still rebuild the photo path.
		if (savedInstanceState != null) {
			photoName = savedInstanceState.getString("photoName");
		}
		setContentView(R.layout.msgsend);
		
		//收起输入法
		((LinearLayout)findViewById(R.id.mainlayout)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN hides the keyboard; returning false leaves the touch
				// unconsumed, so child views and scrolling still receive it.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		((ScrollView)findViewById(R.id.scrolllayout)).setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
		
        //显示标题
        TextView headtitle = (TextView)findViewById(R.id.headtitle);
        headtitle.setText("信息");
        headtitle.setGravity(Gravity.LEFT|Gravity.CENTER);
 		
        //显示返回键
 		ImageView headback = (ImageView)findViewById(R.id.headback);
 		headback.setVisibility(View.VISIBLE);
 		headback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MsgSendActivity.this.onBackPressed();
			}
		});
 		
 		
 		
 		//消息类型数据
 		final List<String[]> msgTypeList = new ArrayList<String[]>();
        
 		// 初始化对方id
 		String toId = getIntent().getStringExtra("toid");
        msgto = (WordWrapView)findViewById(R.id.msgto);
        String msgTypeTxt;
        // A non-empty toid extra means the screen opens with one preset recipient and a type list
        // derived from the msgtype extra.
        if(toId != null && toId.length() >0){
            String toName = getIntent().getStringExtra("toname");
            // msgtype defaults to 1 when absent; -1 means no preset type and gives the same
            // parent-type list as the no-recipient branch, with its first entry selected.
            int msgType = getIntent().getIntExtra("msgtype", 1);
            if(msgType == -1){
                for(Entry<Integer, String> e : StringConstant.parentMsgTypeNameEntrySet()) {
                    msgTypeList.add(new String[]{e.getKey()+"", e.getValue(), StringConstant.getParentMsgTypeIcon(e.getKey())+""});
                }
                selectedMsgType = msgTypeList.get(0)[0];
                msgTypeTxt = msgTypeList.get(0)[1];
            }else{
                // Encoded types carry the sender kind in the thousands and the base type below it:
                // 2005 gives realType 5 and msgFromType 2.
                int realType = msgType % 1000;
                int msgFromType = msgType / 1000;
                if(msgFromType == StringConstant.MSG_FROM_TYPE_PARENT){
                
                    // The full encoded value is kept as the selection, and the matching list entry
                    // gets that same value as its id instead of the plain key, so reselecting it
                    // in the dialog sends the same code.
                    selectedMsgType = msgType + "";
                    msgTypeTxt = StringConstant.getParentMsgTypeName(realType);
                    
                    for(Entry<Integer, String> e : StringConstant.parentMsgTypeNameEntrySet()) {
                        
                        if(e.getKey().intValue() == realType){
                            msgTypeList.add(
                                    new String[]{selectedMsgType, e.getValue(), 
                                            StringConstant.getParentMsgTypeIcon(realType)+""});
                            
                        } else{
                            msgTypeList.add(new String[]{e.getKey()+"", e.getValue(), StringConstant.getParentMsgTypeIcon(e.getKey())+""});
                        }
                    }
                } else{
                    
                    // Any other sender kind is re-encoded as a teacher type; that single teacher
                    // entry goes first in the list, followed by every parent type with its plain
                    // key.
                    selectedMsgType = (StringConstant.MSG_FROM_TYPE_TEACHER * 1000 + realType) + "";
                    msgTypeTxt = StringConstant.getTeacherMsgTypeName(realType);
                    
                    msgTypeList.add(
                            new String[]{selectedMsgType, msgTypeTxt, 
                                    StringConstant.getTeacherMsgTypeIcon(realType)+""});
                    for(Entry<Integer, String> e : StringConstant.parentMsgTypeNameEntrySet()) {
                        msgTypeList.add(new String[]{e.getKey()+"", e.getValue(), StringConstant.getParentMsgTypeIcon(e.getKey())+""});
                    }
                }
                
            }
    		// The preset recipient becomes the first id and chip; tapping the chip removes both
    		// unless it is the only chip left.
    		toIds.add(toId);
    		final TextView textview = (TextView)LayoutInflater.from(this).inflate(R.layout.msgsendto_item, null);
            textview.setText(toName);
            textview.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if(msgto.getChildCount() <=1){
    					showShortToast("至少保留一个收信人");
    				}else{
    					toIds.remove(toId);
    					msgto.removeView(textview);
    				}
    			}
    		});
            msgto.addView(textview);
        }else{
            // Without a preset recipient only parent types are offered, and the first one is
            // selected by default.
            for(Entry<Integer, String> e : StringConstant.parentMsgTypeNameEntrySet()) {
                msgTypeList.add(new String[]{e.getKey()+"", e.getValue(), StringConstant.getParentMsgTypeIcon(e.getKey())+""});
            }
            selectedMsgType = msgTypeList.get(0)[0];
            msgTypeTxt = msgTypeList.get(0)[1];
        }
        
        
		
        //初始化信息内容
        msgcontent = (EditText)findViewById(R.id.msgcontent);
		
        //初始化消息类型
        msgtype = (MsgSendSelectView)findViewById(R.id.msgtype);
        msgtype.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击后收起输入法
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The dialog is built once over msgTypeList; choosing an entry shows its name
				// (index 1) after the tip text and stores its id (index 0) for sendMsg.
				if(msgTypeDialog == null){
					msgTypeDialog = new MsgTypeDialog(MsgSendActivity.this, new OnDataSelectListener() {
						
						@Override
						public void onDataSelect(String[] selectedData) {
							msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, selectedData[1]);
							selectedMsgType = selectedData[0];
						}
					}, msgTypeList);
				}
				msgTypeDialog.show();
				
			}
		});
        
        msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, msgTypeTxt);
        
		
		add = (ImageView)findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MsgSendActivity.this, MsgSendToChooseActivity.class);
				// Request code 1 is shared with the gallery pick; onActivityResult tells the
				// recipient result apart by its RESULT_CODE_CHOOSE result code, which it checks
				// first.
				startActivityForResult(i, 1);
			}
		});
		
		imgLL = (AutoLinefeedLayout)findViewById(R.id.imgLL);
		imgAdd = (ImageView)findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//收起输入法
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if(imageMenu == null){
					imageMenu = new ImageMenu(MsgSendActivity.this);
					imageMenu.setPhotoListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							imageMenu.dismiss();
							// Both the directory and the photo file live on external storage, so
							// capture is offered only while it is mounted; a newly created
							// directory also gets a nomedia file.
							if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
								String projectPath = Environment.getExternalStorageDirectory()+"/belteZa/local";
								File dir = new File(projectPath);
								if(!dir.exists()){
									dir.mkdirs();
									ImageUtil.makeNomediaFile(dir);
								}
								// The timestamp name is stored in photoName because the camera
								// writes straight to this file and onActivityResult rebuilds the
								// path only from that field.
								photoName = System.currentTimeMillis() + ".jpg";
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(projectPath, photoName)));
								startActivityForResult(intent, 2);
							}else {
								MsgSendActivity.this.showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
							}
						}
					});
					imageMenu.setLocalListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							imageMenu.dismiss();
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, 1);
						}
					});
				}
				// The menu appears 200 ms after the keyboard hide call; TimerTask runs off the
				// main thread, so the show call goes through runOnUiThread.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						MsgSendActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								imageMenu.show(MsgSendActivity.this.findViewById(R.id.mainlayout));
							}
						});
					}
				}, 200);
			}
		});
		
		
		((Button)findViewById(R.id.submit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});

	}
	
	/**
	 * Requires non-empty trimmed content and at least one recipient, then posts the token map with
	 * the action name, comma-joined recipient ids, type, text and picture names; success clears
	 * the text and finishes the activity, failure shows the server's error message.
	 */
	private void sendMsg(){
		//信息内容
		String msgcontentS = msgcontent.getText().toString().trim();
		
		if(msgcontentS.length() < 1){
			showShortToast("请输入发送内容");
			return;
		}
		
		if(toIds.size() < 1){
			showShortToast("请选择收信人");
			return;
		}
		
		//获取令牌
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		
		//访问方法
		paramsMap.put("s", "sendMsg");
		
		
		//收信人
		String paramToId = "";
		for (String toId : toIds) {
			if(paramToId.length() >0) paramToId +=",";
			paramToId += toId;
		}
		paramsMap.put("teachers", paramToId);
		
		//消息类型
		paramsMap.put("msgtype", selectedMsgType);
		
		//发送内容
		paramsMap.put("msg", (Integer.valueOf(selectedMsgType)/1000 > 0 ? "回复":"") + msgtype.getText().substring(StringConstant.MSG_SEND_MSG_TYPE_TIP.length())+ "："+msgcontentS);
		
		// Picture tiles come before the add button in imgLL, so while the button is present the
		// last child is skipped: three tiles plus the button give childCount 4 and l = 3. Tags
		// hold server file names joined with |.
		String pics = "";
		int l = imgLL.getChildCount() -1;
		if(!hasAdd) l++;
		for (int i = 0; i < l; i++) {
			if(pics.length() >0) {
				pics +="|";
			}
			pics += imgLL.getChildAt(i).getTag().toString();
		}
		paramsMap.put("pics", pics);
		
		final GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("https://www.school-app.example/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
			
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result is treated as a network failure and leaves the form unchanged.
				if(result == null) {
					showShortToast(R.string.toast_http_fail2);
				}else {
					if(HttpReturnJsonUtil.isSuccess(result)){
						showShortToast("信息发送成功");
						msgcontent.setText("");
						finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Chosen recipients arrive as id-name strings split at the first hyphen; ids already in
		// toIds are skipped so no duplicate chip is added.
		if(RESULT_CODE_CHOOSE == resultCode){
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
			for (String choseToId : choseToIds) {
				int index = choseToId.indexOf("-");
				final String id = choseToId.substring(0, index);
				String name = choseToId.substring(index+1);
				
				if(toIds.contains(id)){
					continue;
				}else{
					toIds.add(id);
				}
				final TextView textview = (TextView)layoutInflater.inflate(R.layout.msgsendto_item, null);
				textview.setText(name);
				textview.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(msgto.getChildCount() <=1){
							showShortToast("至少保留一个收信人");
						}else{
							toIds.remove(id);
							msgto.removeView(textview);
						}
						
					}
				});
				
				msgto.addView(textview);
			}
		} else if(requestCode == 1 && resultCode == RESULT_OK){//选择本地图片后跳到预览页面
			Uri uri = data.getData();
			Intent i = new Intent();
			i.putExtra("type", "local");
			i.putExtra("uri", uri);
			i.setClass(MsgSendActivity.this, ImageCheckActivity.class);
			startActivityForResult(i, 3);
		} else if(requestCode == 2 && resultCode == RESULT_OK) {
			if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
				String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
				File dir = new File(projectPath);
				if(!dir.exists()){
					dir.mkdirs();
					ImageUtil.makeNomediaFile(dir);
				}
				Intent i = new Intent();
				i.putExtra("type", "photo");
				i.putExtra("path", projectPath + "/" + photoName);
				i.setClass(MsgSendActivity.this, ImageCheckActivity.class);
				startActivityForResult(i, 3);
			} else {
				MsgSendActivity.this.showShortToast("检测到手机没有存储卡！请插入手机存储卡。");
			}
			
		} else if(requestCode == 3 && resultCode == RESULT_OK) {
			String path = data.getStringExtra("path");
			uploadPic(path);
		}
	}
	
	/**
	 * Tiles are inserted at l - 1, just before the add button. When the count is 10 (nine tiles
	 * plus the button) the button is removed and hasAdd cleared, so the new tile becomes the tenth
	 * child; counts of 11 or more add nothing.
	 */
	private void showPic(String fileName, Bitmap thumbnailBitmap, final String localPath){
		int l = imgLL.getChildCount();
		if(l < 11){
			if(l == 10){
				imgLL.removeView(imgAdd);
				hasAdd = false;
			}
			final View view = LayoutInflater.from(this).inflate(R.layout.msg_img_item, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.img);
			imageView.setImageBitmap(thumbnailBitmap);
			BadgeView badgeView = new BadgeView(this);
			badgeView.setTargetView(imageView);
			badgeView.setText("X");
			view.setTag(fileName);
			// The badge removes its tile and, if the add button had been taken out, appends it
			// again at the end so it stays after all tiles.
			badgeView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					imgLL.removeView(view);
					if(!hasAdd){
						imgLL.addView(imgAdd);
						hasAdd = true;
					}
				}
			});
			// Tapping a tile opens the full local image rather than the server copy.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("local", true);
					i.putExtra("filename", localPath);
					i.setClass(MsgSendActivity.this, com.belteZa.main.ImageShowActivity.class);
					startActivity(i);
				}
			});
			
			imgLL.addView(view, l-1);
		}
	}
	
	/**
	 * Uploads the file as the pic part with the token in the query string; on success the server's
	 * fileName names a local copy and a cut thumbnail under getMsgPicPath, and that thumbnail
	 * becomes the tile added by showPic.
	 */
	private void uploadPic(final String localPath) {
		final File file = new File(localPath);
		Map<String, String> paramsMap = new HashMap<String, String>();
		String url = "https://www.school-app.example/app/parent/parent.app?s=uploadMsgPic&token="+((ABDApplication)getApplication()).getToken_2(this);

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestFileReJSONObjectAsync(url, 1, paramsMap, "pic", file, this, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null) {
				} else {
					if(HttpReturnJsonUtil.isSuccess(result)){
						try {
							String fileName = result.getString("fileName");
							String dir = StringConstant.getMsgPicPath(fileName);
							ImageUtil.copyPicTo(file, dir, fileName);
							Bitmap thumbnailBitmap = ImageUtil.getMsgPicCutThumbnailBitmap(file);
							ImageUtil.createFile(thumbnailBitmap, dir, StringConstant.getMsgPicThumbnailName(fileName));
							showPic(fileName, thumbnailBitmap, localPath);
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending camera file name so onCreate can restore it if the activity is
		// recreated while the camera is open.
		outState.putString("photoName", photoName);
	}
}
