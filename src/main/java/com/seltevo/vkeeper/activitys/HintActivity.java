/*
 * Loads a bundled JSON asset that nests provinces, cities, schools and optional campuses, flattens
 * it into name-keyed lookup maps, and drives four cascading spinners from those maps. In onCreate,
 * the views are bound and the data parsed before adapterView builds the province adapter from
 * mProvinceDatas. Each spinner's listener stores the chosen name and index and refills the spinner
 * below it, so one choice flows down to the campus level. On commit, the names, indices and the
 * service settings found for the chosen school or school/campus key are written to the "vpnpro"
 * SharedPreferences, and the activity finishes.
 */
package com.seltevo.vkeeper.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.vkeeper.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HintActivity extends Activity {
	protected static final String TAG = "NK_SchoolSetActivity";
	private LinearLayout mSs_Llback;
	private LinearLayout mSs_Llcommit;
	// 省对应城市、城市对应学校、学校对应校区的Map
	private Map<String, String[]> mCitiesDataMap = new HashMap<String, String[]>();
	/**
	 * Keys are bare names, so if two provinces list a city of the same name, the entry parsed
	 * later replaces the earlier one; the same holds for school names in mZoonDataMap and in the
	 * settings maps.
	 */
	private Map<String, String[]> mSchoolDataMap = new HashMap<String, String[]>();
	private Map<String, String[]> mZoonDataMap = new HashMap<String, String[]>();
	/**
	 * 所有省
	 */
	private String[] mProvinceDatas;
	/**
	 * 省对应的城市
	 */
	private String[] mCitiesDatas;

	/**
	 * 城市对应的学校
	 */
	private String[] mSchoolDatas;
	/**
	 * Like mCitiesDatas and mSchoolDatas, this field is given a fresh array for each parent during
	 * parsing, and that array is stored in its map; after parsing it only holds the last array
	 * built.
	 */
	private String[] mZoonDatas;

	private Spinner sp_Province;
	private Spinner sp_City;
	private Spinner sp_School;
	private Spinner sp_Campus;
	private SpinnerAdapter mProvinceAdapter;
	private SpinnerAdapter mCityAdapter;
	private SpinnerAdapter mSchoolAdapter;
	private SpinnerAdapter mZoonAdapter;
	/**
	 * These stay empty until a listener fires; the update methods set the lower ones to null when
	 * a level has no data, and commit branches on selectedZoon being null.
	 */
	private String selectedPro = "";
	private String selectedCity = "";
	private String selectedSchool = "";
	private String selectedZoon = "";
	/**
	 * These hold the current school and campus names across the nested parsing loops, so the
	 * campus loop can build its map key from the enclosing school.
	 */
	private String mSchoolStr = null;
	private String mZoonStr = null;
	private String mVersionIP1 = "";
	private String mVersionIP2 = "";

	/**
	 * 选中的省份位置
	 */
	private int selectedProviceId = -1;
	/**
	 * 选中的城市位置
	 */
	private int selectedCityId = -1;
	/**
	 * 选中的学校位置
	 */
	private int selectedShoolId = -1;
	/**
	 * 选中的校区位置
	 */
	private int selectedCampusId = -1;
	//用于存储服务IP地址、SelfUrl，以及忘记密码的URL的Map
	private Map<String, String> mServiceIpMap1 = new HashMap<>();
	/**
	 * Each settings map is keyed either by a bare school name, for a school with no campus list,
	 * or by "school/campus", matching the two lookup branches in the commit handler.
	 */
	private Map<String, String> mServiceHostMap1 = new HashMap<>();
	private Map<String,String> mServicePortMap1 = new HashMap<>();
	private Map<String, String> mSelfUrlMap1 = new HashMap<>();
	private Map<String, String> mFPasswordUrlMap1 = new HashMap<>();
	private Map<String, String> mVersionIpMap1 = new HashMap<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);
		initViews();
		// InitData returns the whole asset as a UTF-8 string; parsing is only attempted when that
		// string is non-empty.
		String s = InitData();
		Log.e(TAG,"InitData value is :"+s);
		if(!s.equals("")){
			BeginJsonCitisData(s);
		}
		// The spinners can only be built after parsing, because the province adapter wraps
		// mProvinceDatas.
		adapterView();
		addListener();
	}

	private void addListener() {
		mSs_Llback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mSs_Llcommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// MODE_PRIVATE keeps this preferences file to this app.
				SharedPreferences p = HintActivity.this.getSharedPreferences("vpnpro", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = p.edit();
				editor.putString("Provice", selectedPro);
				editor.putString("City", selectedCity);
				editor.putString("School", selectedSchool);
				editor.putString("Zoon",selectedZoon);
				editor.putInt("selectedProviceId", selectedProviceId);
				editor.putInt("selectedCityId", selectedCityId);
				editor.putInt("selectedShoolId", selectedShoolId);
				editor.putInt("selectedCampusId", selectedCampusId);

				String ip = null;
				String host = null;
				String port = null;
				String version = null;
				String self = null;
				String f_pass = null;
				// selectedZoon is null only after updateZoon found no campus list for the chosen
				// school. In that case every lookup is keyed by the school name; otherwise it is
				// keyed by the school and campus names. A name with no entry in a map yields null.
				if(selectedZoon==null){
					ip = seIP(selectedSchool);
					host = seHost(selectedSchool);
					port = sePort(selectedSchool);
					version = veIP(selectedSchool);
					self = getSelfUrl(selectedSchool);
					f_pass = getFPasswordUrl(selectedSchool);
				}else{
					// For school "S" with campus "Z1" the key is "S/Z1", the same string the
					// parser built when it stored that campus's settings.
					String zoon = selectedSchool + "/" + selectedZoon;
					ip = seIP(zoon);
					host = seHost(zoon);
					port = sePort(zoon);
					version = veIP(zoon);
					self = getSelfUrl(zoon);
					f_pass = getFPasswordUrl(zoon);
				}
				// A lookup miss gives null here, and putString with a null value removes the key
				// instead of storing an empty string.
				editor.putString("ServiceIp",ip);
				editor.putString("ServiceHost",host);
				editor.putString("ServicePort",port);
				editor.putString("VersionIP", version);
				editor.putString("SelfUrl",self);
				editor.putString("F_PasswordUrl",f_pass);
				Log.e(TAG, "f_passwordUrl save to" + f_pass + "selfUrl save to " + self);
				// commit() writes synchronously, so the values are on disk before the toast shows
				// and the next activity starts.
				editor.commit();

				Toast.makeText(HintActivity.this, "保存成功",Toast.LENGTH_SHORT).show();
				// Saved on the first run (BOOTFLAG from WelcomeActivity): go on to the tabs.
				if (getIntent().getBooleanExtra("BOOTFLAG", false)) {
					startActivity(new Intent(HintActivity.this, TabActivity.class));
				}
				finish();
			}
		});
	}
	//通过学校或校区名获得对应的服务IP
	private String seIP(String name){
		return mServiceIpMap1.get(name);
	}

	/**
	 * Each getter below, like seIP, is a plain lookup on the same key and returns null when the
	 * JSON gave no such field for that school or campus.
	 */
	private String seHost(String name){
		return mServiceHostMap1.get(name);
	}

	private String sePort(String name){
		return mServicePortMap1.get(name);
	}

	private String getSelfUrl(String name){
		return mSelfUrlMap1.get(name);
	}

	private String getFPasswordUrl(String name){
		return mFPasswordUrlMap1.get(name);
	}

	private String veIP(String name){
		return mVersionIpMap1.get(name);
	}

	// 根据省设置城市
	private void updateCity(String pro) {
		// A province has no entry here when its object had no "c" array, because the parser skips
		// the put for it.
		String[] cities = mCitiesDataMap.get(pro);
		if (cities != null) {
			sp_City.setVisibility(View.VISIBLE);
			for (int i = 0; i < cities.length; i++) {
				mCityAdapter = new SpinnerAdapter(this, cities);
				sp_City.setAdapter(mCityAdapter);
				mCityAdapter.notifyDataSetChanged();
				// Selecting the first city hands control to the city listener, which refills the
				// school spinner in turn.
				sp_City.setSelection(0);
			}
		} else {
			// Hidden spinners keep their old adapters; the selections below them are cleared, so
			// no server of another province is saved.
			selectedCity = selectedSchool = selectedZoon = null;
			sp_City.setVisibility(View.GONE);
			sp_School.setVisibility(View.GONE);
			sp_Campus.setVisibility(View.GONE);
		}
	}

	// 根据城市设置学校
	private void updateSchool(String city) {
		// A city has no entry when its object had no "s" array.
		String[] schools = mSchoolDataMap.get(city);
		if (schools != null) {
			sp_School.setVisibility(View.VISIBLE);
			for (int i = 0; i < schools.length; i++) {
				mSchoolAdapter = new SpinnerAdapter(this, schools);
				sp_School.setAdapter(mSchoolAdapter);
				mSchoolAdapter.notifyDataSetChanged();
				sp_School.setSelection(0);
			}
		} else {
			selectedSchool = selectedZoon = null;
			sp_School.setVisibility(View.GONE);
			sp_Campus.setVisibility(View.GONE);
		}
	}

	private void updateZoon(String school){
		// A school has no entry when it had no "q" array; its settings are then stored under the
		// bare school name, which is the key commit uses when selectedZoon is null.
		String[] zoons = mZoonDataMap.get(school);
		if(zoons != null){
			sp_Campus.setVisibility(View.VISIBLE);
			mZoonAdapter = new SpinnerAdapter(this, zoons);
			sp_Campus.setAdapter(mZoonAdapter);
			mZoonAdapter.notifyDataSetChanged();
			sp_Campus.setSelection(0);
		}else{
			sp_Campus.setVisibility(View.GONE);
			selectedZoon = null;
		}

	}
	/**
	 * Each listener records the position within its own spinner's current list, not a global
	 * index, and passes the chosen name down one level.
	 */
	private void adapterView() {
		mProvinceAdapter = new SpinnerAdapter(this, mProvinceDatas);
		sp_Province.setAdapter(mProvinceAdapter);
		sp_Province.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedProviceId = position;
				selectedPro = (String) adapterView.getSelectedItem();
				updateCity(selectedPro);
				Log.d(TAG, "mProvinceSpinner has excuted !selectedPro is "+selectedPro );
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
		sp_City.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedCityId = position;
				selectedCity = (String) adapterView.getSelectedItem();
				updateSchool(selectedCity);
				Log.d(TAG, "mCitySpinner has excuted !selectedCity is "+selectedCity );
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
		sp_School.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedShoolId = position;
				selectedSchool = (String) adapterView.getSelectedItem();
				updateZoon(selectedSchool);
				Log.d(TAG, "mShoolSpinner has excuted !selectedSchool is "+selectedSchool);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
		sp_Campus.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
									   View view, int position, long id) {
				selectedCampusId = position;
				selectedZoon = (String) adapterView.getSelectedItem();
				Log.d(TAG, "mAreaSpinner has excuted !selectedArea is "+selectedZoon);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
	}

	private void initViews() {
		mSs_Llback = (LinearLayout) findViewById(R.id.mSs_Llback);
		mSs_Llcommit = (LinearLayout) findViewById(R.id.mSs_Llcommit);
		sp_Province = (Spinner) findViewById(R.id.sp_Province);
		sp_City = (Spinner) findViewById(R.id.sp_City);
		sp_School = (Spinner) findViewById(R.id.sp_School);
		sp_Campus = (Spinner) findViewById(R.id.sp_Campus);
	}

	/**
	 * Opens school.json from the assets, reads it into one buffer sized by available(), decodes it
	 * as UTF-8, and returns null on an IOException.
	 */
	public String InitData(){
		InputStream is = null;
		AssetManager mAssetManager = getAssets();
		try {
			is = mAssetManager.open("school.json");
			byte[] data = new byte[is.available()];
			is.read(data);
			String cityJson = new String(data,"utf-8");
			return cityJson;
		} catch (IOException e) {
			return null;
		}finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Walks the "vpnservice" array as province, then city, then school, then campus, filling the
	 * name arrays and maps. For example, province "P" with city "C", school "S" and one campus
	 * with zone "Z1" and a serviceIp gives P to [C], C to [S], S to [Z1], and "S/Z1" to that IP in
	 * mServiceIpMap1.
	 */
	private void BeginJsonCitisData(String cityJson){
		if(!TextUtils.isEmpty(cityJson)){
			try {
				JSONObject object = new JSONObject(cityJson);
				JSONArray array = object.getJSONArray("vpnservice");
				// The array is sized to the JSON array, so index i matches spinner position i.
				mProvinceDatas = new String[array.length()];
				String mProvinceStr = null;
				for (int i = 0; i < array.length(); i++) {
					JSONObject mProvinceObject = array.getJSONObject(i);
					if(mProvinceObject.has("p")){
						mProvinceStr = mProvinceObject.getString("p");
						mProvinceDatas[i] = mProvinceStr;
						Log.e(TAG, "mProvince is value"+mProvinceDatas[i] );
					}else{
						// Its cities are filed under the label shown.
						mProvinceStr = "unknown province";
						mProvinceDatas[i] = mProvinceStr;
					}
					String mCityStr = null;
					JSONArray cityArray;
					try {
						cityArray = mProvinceObject.getJSONArray("c");
					} catch (Exception e) {
						e.printStackTrace();
						// Skipping here also skips the put into mCitiesDataMap, so updateCity
						// later hides every spinner below the province.
						continue;
					}
					mCitiesDatas = new String[cityArray.length()];
					for (int j = 0; j < cityArray.length(); j++) {
						JSONObject mCityObject = cityArray.getJSONObject(j);
						if(mCityObject.has("name")){
							mCityStr = mCityObject.getString("name");
							mCitiesDatas[j] = mCityStr;
							Log.e(TAG, "mCity is value"+mCitiesDatas[j] );
						}else{
							mCityStr = "unknown city";
							mCitiesDatas[j] = mCityStr;
						}
						JSONArray schoolArray;
						try {
							schoolArray = mCityObject.getJSONArray("s");
						} catch (Exception e) {
							e.printStackTrace();
							// This skips the put into mSchoolDataMap for this city, so the school
							// and campus spinners are hidden when it is chosen.
							continue;
						}
						mSchoolDatas = new String[schoolArray.length()];
						for (int z = 0; z < schoolArray.length(); z++) {
							JSONObject mSchoolObject = schoolArray.getJSONObject(z);
							if(mSchoolObject.has("school")){
								mSchoolStr = mSchoolObject.getString("school");
								mSchoolDatas[z] = mSchoolStr;
								Log.e(TAG, "mSchool is value"+mSchoolDatas[z] );
							}else{
								// The service settings and campus list below are stored under the
								// label shown.
								mSchoolStr = "unknown School";
								mSchoolDatas[z] = mSchoolStr;
							}
							JSONArray zoonArray;
							try {
								zoonArray = mSchoolObject.getJSONArray("q");
							} catch (Exception e) {
								// A school without a "q" array is treated as having no campuses:
								// its settings are read from the school object itself and keyed by
								// the school name.
								e.printStackTrace();
								if(mSchoolObject.has("serviceHost")) {
									String mServiceHost = mSchoolObject.getString("serviceHost");
									mServiceHostMap1.put(mSchoolStr, mServiceHost);
									Log.e(TAG, "mServiceHost value:" + mServiceHost);
								}
								if(mSchoolObject.has("serviceIp")) {
									String mServiceIp = mSchoolObject.getString("serviceIp");
									mServiceIpMap1.put(mSchoolStr, mServiceIp);
									Log.e(TAG, "mServiceIp value:" + mServiceIp);
								}
								if(mSchoolObject.has("servicePort")) {
									String mServicePort = mSchoolObject.getString("servicePort");
									mServicePortMap1.put(mSchoolStr, mServicePort);
									Log.e(TAG, "mServicePort value:" + mServicePort);
								}

								if(mSchoolObject.has("selfUrl")) {
									String selfUrl = mSchoolObject.getString("selfUrl");
									mSelfUrlMap1.put(mSchoolStr, selfUrl);
									Log.e(TAG, "selfUrl value:" + selfUrl);
								}
								if(mSchoolObject.has("f_passwordUrl")) {
									String passwordUrl = mSchoolObject.getString("f_passwordUrl");
									mFPasswordUrlMap1.put(mSchoolStr, passwordUrl);
									Log.e(TAG, "f_passwordUrl value:" + passwordUrl);
								}
								if(mSchoolObject.has("versionip")) {
									mVersionIP1 = mSchoolObject.getString("versionip");
									mVersionIpMap1.put(mSchoolStr,mVersionIP1);
									Log.e(TAG, "mServiceIP value:" + mVersionIP1);
								}else{
									// The placeholder is not put into the map, so veIP returns
									// null for this school.
									mVersionIP1 = "unknown mServiceIP";
								}
								// Continuing skips the put into mZoonDataMap, so updateZoon finds
								// no campus list and hides the campus spinner.
								continue;
							}
							mZoonDatas = new String[zoonArray.length()];
							for (int m = 0; m < zoonArray.length(); m++) {
								JSONObject zoonObject = zoonArray.getJSONObject(m);
								if(zoonObject.has("zone")){
									mZoonStr = zoonObject.getString("zone");
									mZoonDatas[m] = mZoonStr;
									Log.e(TAG, "mZoon is value"+mZoonDatas[m] );
								}else{
									mZoonStr = "unknown area";
									mZoonDatas[m] = mZoonStr;
								}
								// Campus settings are keyed by school and campus, as campus names
								// such as a main campus repeat across schools.
								String mZoonKey = mSchoolStr + "/" + mZoonStr;

								if(zoonObject.has("serviceHost")) {
									String mServiceHost = zoonObject.getString("serviceHost");
									mServiceHostMap1.put(mZoonKey, mServiceHost);
									Log.e(TAG, "mServiceHost value:" + mServiceHost);
								}
								if(zoonObject.has("serviceIp")) {
									String mServiceIp = zoonObject.getString("serviceIp");
									mServiceIpMap1.put(mZoonKey, mServiceIp);
									Log.e(TAG, "mServiceIp value:" + mServiceIp);
								}
								if(zoonObject.has("servicePort")) {
									String mServicePort = zoonObject.getString("servicePort");
									mServicePortMap1.put(mZoonKey, mServicePort);
									Log.e(TAG, "mServicePort value:" + mServicePort);
								}
								if(zoonObject.has("selfUrl")) {
									String selfUrl = zoonObject.getString("selfUrl");
									mSelfUrlMap1.put(mZoonKey, selfUrl);
									Log.e(TAG, "selfUrl value:" + selfUrl);
								}
								if(zoonObject.has("f_passwordUrl")) {
									String passwordUrl = zoonObject.getString("f_passwordUrl");
									mFPasswordUrlMap1.put(mZoonKey, passwordUrl);
									Log.e(TAG, "f_passwordUrl value:" + passwordUrl);
								}
								if(zoonObject.has("versionip")) {
									mVersionIP2 = zoonObject.getString("versionip");
									mVersionIpMap1.put(mZoonKey,mVersionIP2);
									Log.e(TAG, "mServiceIP value:" + mVersionIP2);
								}else{
									mVersionIP2 = "unknown mServiceIP";
								}
							}
							// Stored after the campus loop, so the campus array is complete when
							// it goes into the map.
							mZoonDataMap.put(mSchoolStr,mZoonDatas);
							Log.e(TAG, "mZoonDatamap  length  is :"+mZoonDataMap.size() );
						}
						mSchoolDataMap.put(mCityStr,mSchoolDatas);
						Log.e(TAG, "mSchoolDaraMap  length is :"+mSchoolDataMap.size() );
					}
					mCitiesDataMap.put(mProvinceStr,mCitiesDatas) ;
					Log.e(TAG, "mCitytesDataMap length is :"+mCitiesDataMap.size() );
				}

			} catch (JSONException e) {
				// A JSONException stops all remaining parsing; entries already put stay in the
				// maps, and unfilled slots of mProvinceDatas stay null.
				e.printStackTrace();
			}
		}
	}
	/**
	 * 自定义用于spinner的适配器
	 */
	public  class SpinnerAdapter extends BaseAdapter {
		/**
		 * The same array backs the closed view and the drop-down rows; getCount and getItem read
		 * it directly.
		 */
		private String[] list;
		private Context context;
		private LayoutInflater inflater;

		public SpinnerAdapter(Context context, String[] list) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return list[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			convertView = inflater.inflate(R.layout.view_spinner,null);
			TextView view_spText = (TextView) convertView.findViewById(R.id.view_spText);//得到TextView
			ImageView view_spImage = (ImageView) convertView.findViewById(R.id.view_spImage);
			view_spText.setText(list[position]);
			// Every closed row shows the same select_on image next to its text.
			view_spImage.setBackgroundResource(R.mipmap.select_on);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows show only the text, with no image.
			convertView = inflater.inflate(R.layout.item_spinner,null);
			TextView item_spText = (TextView) convertView.findViewById(R.id.item_spText);//得到TextView
			item_spText.setText(list[position]);
			return convertView;
		}

	}
}
