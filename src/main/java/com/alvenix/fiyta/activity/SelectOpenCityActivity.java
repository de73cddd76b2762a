/*
 * Lists ten fixed cities, lets the user select one, and on save returns that city's name and code
 * with result code 9. A one-time AMap location request runs after the list is filled. When the
 * located city name contains an entry's city text, that entry is preselected, unless the user has
 * already chosen one. Selection lives in each CityData's isSelect flag, which is shared by the
 * row-click handler, findCity and the adapter. The ListView header moves every row position up by
 * one against the list index.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市的Activity
 * 功能：
 * 1.自动定位当前城市并且标记
 * 2.显示开通的城市
 */

public class SelectOpenCityActivity extends BaseActivity {


    private static final String TAG = "SelectOpenCityActivity";

    /**
     * One list row. The name is the label shown on screen, the code is what is returned on save,
     * and the city is the text that findCity looks for in the located name. The id is always ""
     * here.
     */
    class CityData{

        public CityData(String id, String name, String code,String city) {
            this.id = id;
            this.name = name;
            this.code = code;
            this.city = city;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        private String id;
        private String name;
        private String code;
        private String city;
        private boolean isSelect = false;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        /**
         * Leaves out city and isSelect.
         */
        @Override
        public String toString() {
            return "CityData{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", code='" + code + '\'' +
                    '}';
        }
    }

    /**
     * Index order matters: findCity takes the first match, the adapter draws index i as row i, and
     * a click at ListView position i selects index i-1.
     */
    List<CityData> cityDatas = new ArrayList<CityData>();
    CityAdapter cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_open_city);
        initUI();
        initValue();
    }


    private void initUI() {
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.city_select);
        TextView tvMenu = (TextView) findViewById(R.id.tvMenu);
        tvMenu.setVisibility(View.VISIBLE);
        tvMenu.setText(R.string.save);

        // Returns the first selected entry. With nothing selected, the loop finds no match and the
        // screen stays open with no result set. setResult is called before finish so the caller
        // receives the extras.
        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (CityData cityData:cityDatas){
                    if (cityData.isSelect()){
                        Intent intent = new Intent();
                        intent.putExtra("name" , cityData.getName());
                        intent.putExtra("code" , cityData.getCode());
                        setResult(9 , intent);
                        finish();
                        break;
                    }
                }
            }
        });

        ListView lvCity = (ListView) findViewById(R.id.lvCity);

        cityAdapter = new CityAdapter();
        lvCity.setAdapter(cityAdapter);
        // The header takes ListView position 0, which is why the click handler subtracts one.
        View headView = LayoutInflater.from(this).inflate(R.layout.head_select_open_city , null);
        lvCity.addHeaderView(headView);
        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // 列表带有头部视图，位置需减1
                for (int k = 0;k<cityDatas.size();k++){
                    if (k==i-1){
                        cityDatas.get(k).setSelect(true);
                    }else {
                        cityDatas.get(k).setSelect(false);
                    }
                }
                cityAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initValue() {
        // The list is filled before location starts, so findCity has entries to match against.
        getAllGDCity();
        cityAdapter.notifyDataSetChanged();

        initLocation();
    }

    public AMapLocationListener myListener;
    public AMapLocationClient mLocationClient = null;

    /**
     * Makes one location request with reverse geocoding turned on, which getCity in the listener
     * depends on. The client is stopped and released in onDestroy.
     */
    private void initLocation() {

        L.d(TAG , "initLocation");
        myListener = new MyLocationListener();
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(myListener);

        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        mLocationOption.setOnceLocation(true);//设置单次定位
        mLocationOption.setNeedAddress(true);//设置返回逆地理地址信息
        mLocationOption.setWifiActiveScan(false);//设置不强制刷新WIFI
        mLocationClient.setLocationOption(mLocationOption);

        //启动定位
        mLocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        // Null when initLocation was never reached, for example if the layout setup threw.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }

    public class MyLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            try {

                L.d(TAG , "onLocationChanged");

                if (aMapLocation != null) {

                    // In AMap, an error code of 0 means the fix succeeded. This branch logs
                    // through Log.e under a "location Error" label even so.
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        Log.e(TAG, "location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo() + ", city = "+aMapLocation.getCity());

                        // If getCity returns null, indexOf inside findCity throws a
                        // NullPointerException. The surrounding catch prints it, and no entry is
                        // selected.
                        String city = aMapLocation.getCity();
                        findCity(city);

                    } else {
                        //定位失败
                        Log.e("AmapError", "location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo() + ", city = "+aMapLocation.getCity());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Substring match: the first entry whose city text occurs inside the located name wins.
     * Example: "广州市" contains "广州" but not "大广州", so index 1 is selected. If the user has
     * already picked a city, the located city is not applied.
     */
    private void findCity(String city) {
        for (CityData selected : cityDatas){
            if (selected.isSelect()){
                return;
            }
        }
        for (int i=0;i<cityDatas.size();i++){
            CityData cityData = cityDatas.get(i);
            L.d(TAG , cityData.getCity()+" , "+city);
            // The indexOf check is a plain substring test. A located name that contains none of
            // the city texts leaves every entry unselected and the adapter untouched.
            if (city.indexOf(cityData.getCity())>=0){
                cityData.setSelect(true);
                cityAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Draws one row per entry in cityDatas. The selected row gets orange text and a visible tick;
     * every other row gets white text with the tick hidden.
     */
    class CityAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public CityAdapter() {
            inflater = LayoutInflater.from(SelectOpenCityActivity.this);
        }

        @Override
        public int getCount() {
            return cityDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled through the ViewHolder stored in the tag. Both branches below set
            // the colour and tick visibility, so a reused row never keeps the last entry's look.
            if (null == view) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.item_select_open_city, null);
                viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
                viewHolder.ivSelect = (ImageView) view.findViewById(R.id.ivSelect);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            CityData cityData = cityDatas.get(i);
            viewHolder.tvName.setText(cityData.getName());

            if (cityData.isSelect()){
                viewHolder.tvName.setTextColor(getResources().getColor(R.color.orange));
                viewHolder.ivSelect.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tvName.setTextColor(getResources().getColor(R.color.white));
                viewHolder.ivSelect.setVisibility(View.GONE);
            }

            return view;
        }

        class ViewHolder {
            TextView tvName;
            ImageView ivSelect;
        }
    }

    /**
     * Appends the fixed entries. It is called once from initValue, and a second call would double
     * the list. The "大广州" entry comes before "广州", so a located name containing "大广州" matches
     * index 0 first.
     */
    private void getAllGDCity(){
        cityDatas.add(new CityData("" , getString(R.string.gd) , "00" , "大广州"));
        cityDatas.add(new CityData("" , getString(R.string.gd1) , "01" , "广州"));
        cityDatas.add(new CityData("" , getString(R.string.gd2) , "11" , "佛山"));
        cityDatas.add(new CityData("" , getString(R.string.gd3) , "35" , "江门"));
        cityDatas.add(new CityData("" , getString(R.string.gd4) , "40" , "肇庆"));
        cityDatas.add(new CityData("" , getString(R.string.gd5) , "48" , "惠州"));
        cityDatas.add(new CityData("" , getString(R.string.gd6) , "52" , "韶关"));
        cityDatas.add(new CityData("" , getString(R.string.gd7) , "56" , "茂名"));
        cityDatas.add(new CityData("" , getString(R.string.gd8) , "59" , "揭阳"));
        cityDatas.add(new CityData("" , getString(R.string.gd9) , "60" , "云浮"));
    }
}
