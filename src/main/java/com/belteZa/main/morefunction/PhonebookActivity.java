package com.belteZa.main.morefunction;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.util.TelBookIconUtilBase;
import com.belteZa.widget.TDAlertDialog;
import com.belteZa.widget.TelphoneIconPopMenuBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 亲情号码（手表电话本）：列表、添加、修改、删除，保存到服务器，最多50个
 */
public class PhonebookActivity extends WaitDialogActivity {
	private static final int MAX_COUNT = 50;

	private TelBookIconUtilBase iconUtil;
	private List<Map<String, String>> telBookList = new ArrayList<Map<String, String>>();
	private boolean loaded = false;

	private View listLayout;
	private TextView countTV;
	private ListView lv;
	private TextView emptyTV;
	private Button addB;
	private Button saveB;
	private MyAdapter myAdapter;

	private View editLayout;
	private TextView editTitleTV;
	private EditText nameET;
	private EditText phoneET;
	private ImageView editIconIV;
	// 正在修改的位置，-1 为添加
	private int editPosition = -1;
	private String editIconType;
	private String editIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook);

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("亲情号码");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 手表型号对应的头像套装：I9-G-P-01 用第1套（其他型号 getInstance 也回落到第1套）
		String softVersion = getIntent().getStringExtra("softVersion");
		iconUtil = TelBookIconUtilBase.getInstance("I9-G-P-01".equals(softVersion) ? 1 : 0);

		listLayout = findViewById(R.id.phonebook_list_layout);
		countTV = (TextView) findViewById(R.id.phonebook_count);
		lv = (ListView) findViewById(R.id.phonebook_list);
		emptyTV = (TextView) findViewById(R.id.phonebook_empty);
		addB = (Button) findViewById(R.id.phonebook_add);
		saveB = (Button) findViewById(R.id.phonebook_save);

		myAdapter = new MyAdapter();
		lv.setAdapter(myAdapter);
		lv.setEmptyView(emptyTV);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEdit(position);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final TDAlertDialog dlg = new TDAlertDialog(PhonebookActivity.this,
						"确认要删除“" + telBookList.get(position).get("name") + "”吗？删除后请点击保存。");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						telBookList.remove(position);
						refreshList();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除亲情号码");
				dlg.show();
				return true;
			}
		});

		emptyTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loaded) {
					getTelBook();
				}
			}
		});

		addB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (telBookList.size() >= MAX_COUNT) {
					showShortToast(StringConstant.getErrorMsg(100026));
					return;
				}
				openEdit(-1);
			}
		});
		saveB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTelBook();
			}
		});

		editLayout = findViewById(R.id.phonebook_edit_layout);
		editTitleTV = (TextView) findViewById(R.id.phonebook_edit_title);
		nameET = (EditText) findViewById(R.id.phonebook_edit_name);
		phoneET = (EditText) findViewById(R.id.phonebook_edit_phone);
		editIconIV = (ImageView) findViewById(R.id.phonebook_edit_icon);
		findViewById(R.id.phonebook_edit_icon_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput(v);
				iconUtil.createIconPopMenu(PhonebookActivity.this, new TelphoneIconPopMenuBase.IconSelectedListener() {
					@Override
					public void onSystemIconSelected(String sysIconCode) {
						editIconType = String.valueOf(TelphoneIconPopMenuBase.ICON_TYPE_SYSTEM);
						editIcon = sysIconCode;
						editIconIV.setImageResource(getIconRes(editIconType, editIcon));
					}

					// 第1套头像菜单只有系统头像，不提供相册和拍照，自定义头像不在此处理
					@Override
					public void onLocal() {
					}

					@Override
					public void onPhoto(String photoName) {
					}
				}).show();
			}
		});
		findViewById(R.id.phonebook_edit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeEdit();
			}
		});
		findViewById(R.id.phonebook_edit_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitEdit();
			}
		});

		refreshList();
		getTelBook();
	}

	@Override
	public void onBackPressed() {
		if (editLayout.getVisibility() == View.VISIBLE) {
			closeEdit();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 获取亲情号码
	 */
	private void getTelBook() {
		emptyTV.setText("正在加载...");
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "getTelBook");
		new GKHttp(PhonebookActivity.this).requestReJSONObjectAsync("https://www.parent-service.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					emptyTV.setText("加载失败，点击重试");
					return;
				}

				if (!HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					emptyTV.setText("加载失败，点击重试");
					return;
				}

				telBookList.clear();
				JSONArray telBook = result.optJSONArray("telBook");
				if (telBook != null) {
					int l = telBook.length();
					for (int i = 0; i < l; i++) {
						JSONObject o = telBook.optJSONObject(i);
						if (o == null) {
							continue;
						}
						Map<String, String> item = new HashMap<String, String>();
						item.put("name", o.optString("name"));
						item.put("phone", o.optString("phone"));
						item.put("iconType", String.valueOf(o.optInt("iconType", TelphoneIconPopMenuBase.ICON_TYPE_SYSTEM)));
						item.put("icon", o.optString("icon"));
						telBookList.add(item);
					}
				}
				loaded = true;
				emptyTV.setText("还没有亲情号码，点击“添加”");
				refreshList();
			}
		});
	}

	/**
	 * 保存亲情号码
	 */
	private void saveTelBook() {
		if (telBookList.size() > MAX_COUNT) {
			showShortToast(StringConstant.getErrorMsg(100026));
			return;
		}

		JSONArray telBook = new JSONArray();
		try {
			for (Map<String, String> item : telBookList) {
				JSONObject o = new JSONObject();
				o.put("name", item.get("name"));
				o.put("phone", item.get("phone"));
				o.put("iconType", Integer.parseInt(item.get("iconType")));
				o.put("icon", item.get("icon"));
				telBook.put(o);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "saveTelBook");
		paramsMap.put("telBook", telBook.toString());
		new GKHttp(PhonebookActivity.this).requestReJSONObjectAsync("https://www.parent-service.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}

				if (!HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					return;
				}

				showShortToast(R.string.toast_sync_success2);
			}
		});
	}

	/**
	 * 打开添加（position 为 -1）或修改界面
	 */
	private void openEdit(int position) {
		editPosition = position;
		if (position < 0) {
			editTitleTV.setText("添加亲情号码");
			nameET.setText("");
			phoneET.setText("");
			editIconType = String.valueOf(TelphoneIconPopMenuBase.ICON_TYPE_SYSTEM);
			editIcon = String.valueOf(iconUtil.getDefaultIconId());
		} else {
			Map<String, String> item = telBookList.get(position);
			editTitleTV.setText("修改亲情号码");
			nameET.setText(item.get("name"));
			phoneET.setText(item.get("phone"));
			editIconType = item.get("iconType");
			editIcon = item.get("icon");
		}
		editIconIV.setImageResource(getIconRes(editIconType, editIcon));
		listLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
	}

	private void closeEdit() {
		hideInput(editLayout);
		editLayout.setVisibility(View.GONE);
		listLayout.setVisibility(View.VISIBLE);
	}

	private void submitEdit() {
		String name = nameET.getText().toString().trim();
		String phone = phoneET.getText().toString().trim();
		if (name.length() == 0) {
			showShortToast("请输入名称");
			return;
		}
		if (phone.length() == 0) {
			showShortToast("请输入号码");
			return;
		}

		Map<String, String> item;
		if (editPosition < 0) {
			if (telBookList.size() >= MAX_COUNT) {
				showShortToast(StringConstant.getErrorMsg(100026));
				return;
			}
			item = new HashMap<String, String>();
			telBookList.add(item);
		} else {
			item = telBookList.get(editPosition);
		}
		item.put("name", name);
		item.put("phone", phone);
		item.put("iconType", editIconType);
		item.put("icon", editIcon);

		closeEdit();
		refreshList();
	}

	private void refreshList() {
		countTV.setText("共" + telBookList.size() + "个（最多" + MAX_COUNT + "个），点击修改，长按删除，修改后请点击保存");
		addB.setEnabled(loaded);
		saveB.setEnabled(loaded);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * 系统头像按编号取图；自定义头像（未在此支持）显示默认头像
	 */
	private int getIconRes(String iconType, String icon) {
		int code = iconUtil.getDefaultIconId();
		if (String.valueOf(TelphoneIconPopMenuBase.ICON_TYPE_SYSTEM).equals(iconType)) {
			try {
				code = Integer.parseInt(icon);
			} catch (NumberFormatException e) {
			}
		}
		return iconUtil.getIconRes(code);
	}

	private void hideInput(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return telBookList.size();
		}

		@Override
		public Object getItem(int position) {
			return telBookList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.phonebook_item, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvPhone = (TextView) convertView.findViewById(R.id.phone);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> itemData = telBookList.get(position);
			holder.ivIcon.setImageResource(getIconRes(itemData.get("iconType"), itemData.get("icon")));
			holder.tvName.setText(itemData.get("name"));
			holder.tvPhone.setText(itemData.get("phone"));
			return convertView;
		}
	}

	private class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvPhone;
	}
}
