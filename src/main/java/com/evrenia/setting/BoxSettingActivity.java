package com.evrenia.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.permission.BaseActivity;
import com.evrenia.samba.SmbManager;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;

import java.util.ArrayList;
import java.util.Map;

import jp.wellavio.cdreco.R;

/**
 * The NAS chooser: searches the network for NAS devices and lists them, with the saved NAS too
 * when it did not answer. Choosing one opens its account settings (BoxAccountSettingActivity),
 * whose result this screen returns to Settings.
 */
public class BoxSettingActivity extends BaseActivity implements SmbManager.DeviceSeacherCallback {
	private static final int REQUEST_ACCOUNT = 1;

	private final ArrayList<NasData> mNasList = new ArrayList<NasData>();
	private final ArrayList<Boolean> mAlive = new ArrayList<Boolean>();
	private ArrayAdapter<String> mAdapter;
	private ProgressBar mProgress;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mProgress = new ProgressBar(this);
		mMessage = new TextView(this);
		mMessage.setText(R.string.setting_search_nas);
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BoxSettingActivity.this, BoxAccountSettingActivity.class);
				intent.putExtra("nasdata", mNasList.get(position));
				intent.putExtra("alive", mAlive.get(position));
				startActivityForResult(intent, REQUEST_ACCOUNT);
			}
		});
		layout.addView(mProgress);
		layout.addView(mMessage);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		SmbManager.getNasList(this);
	}

	@Override
	public void onFinished(ArrayList<Map<String, String>> list) {
		mProgress.setVisibility(View.GONE);
		NasData saved = (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(this, "/nassetting.dat"));
		boolean savedFound = false;
		for (Map<String, String> device : list) {
			NasData nas = new NasData();
			nas.nasName = device.get("nasName");
			nas.nasIp = device.get("ipAddress");
			nas.macAddress = device.get("macAddress");
			if (saved != null && nas.macAddress != null && nas.macAddress.equals(saved.macAddress)) {
				nas.loginId = saved.loginId;
				nas.loginPw = saved.loginPw;
				savedFound = true;
			}
			add(nas, true);
		}
		if (saved != null && !savedFound) {
			add(saved, false);
		}
		mMessage.setVisibility(mNasList.isEmpty() ? View.VISIBLE : View.GONE);
		mMessage.setText(R.string.setting_nonas);
	}

	private void add(NasData nas, boolean alive) {
		mNasList.add(nas);
		mAlive.add(alive);
		mAdapter.add(nas.nasName + " (" + nas.nasIp + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ACCOUNT && resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
