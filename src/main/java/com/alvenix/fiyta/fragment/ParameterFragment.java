/*
 * Loads cities and their UTC offsets in hours from the timezones.xml asset and shows them in a
 * ListView through CityAdapter, sorted by the uppercase first letter of each name's pinyin. The
 * hosting activity drives searching through textChange and letter-index jumps through touchSelect.
 * filterDateList2 holds the list the adapter currently shows, so a clicked row's position indexes
 * into it. Confirming the dialog returns the city's id, its name and its offset from the device's
 * current offset in minutes, then finishes the activity.
 */
package com.alvenix.fiyta.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.CityAdapter;
import com.alvenix.fiyta.bean.CityData;
import com.alvenix.fiyta.consts.Param;
import com.alvenix.fiyta.event.EventSearchData;
import com.alvenix.fiyta.utils.CharacterParser;
import com.alvenix.fiyta.utils.PinyinComparator;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class ParameterFragment extends Fragment implements CityAdapter.SetOnitemClick {
    private static final String TAG = "ParameterFragment";
    //其控制View
    View view;
    //listView 绑定的适配器
    private CityAdapter adapter;


    //显示list
    private List<CityData> cityDatas = new ArrayList<>();
    //过滤后的list
    List<CityData> filterDateList2 = new ArrayList<>();
    //listView控件
    private ListView maxListView;
    //汉字转拼音工具类
    private CharacterParser characterParser;
    //自定义排序工具类
    private PinyinComparator pinyinComparator;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_parameter, container, false);
        return view;
    }

    /**
     * initUI must run before initValue, because initValue attaches the adapter to maxListView;
     * both rely on view having been set in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        initValue();
    }


    public void initUI() {
        maxListView = (ListView) view.findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    /**
     * The adapter is built on the still-empty cityDatas list, and getFromAssets then fills it.
     * filledData must come after parsing, because it assigns sort keys, sorts, and refreshes the
     * adapter.
     */
    public void initValue() {
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        adapter = new CityAdapter(getActivity(), cityDatas);
        adapter.setClick(this);
        maxListView.setAdapter(adapter);
        // If opening or parsing the asset throws, the exception is only printed, and filledData
        // works on whatever cities were added before the failure.
        getFromAssets("timezones.xml");
        filledData();
    }

    /**
     * 为ListView填充数据
     */
    private void filledData() {
        for (int i = 0; i < cityDatas.size(); i++) {
            //汉字转换成拼音
            String pinyin = characterParser.getSelling(cityDatas.get(i).getName());
            // Takes the first pinyin character, uppercased. For example, pinyin "beijing" gives
            // "B", while a name whose pinyin starts with a digit or symbol is keyed "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                cityDatas.get(i).setSortKey(sortString.toUpperCase());
            } else {
                cityDatas.get(i).setSortKey("#");
            }
        }

        Log.d(TAG, "cityDatas = " + cityDatas.size());
        // 根据a-z进行排序
        Collections.sort(cityDatas, pinyinComparator);
        adapter.updateListView(cityDatas);

        // Seeds the shown-list copy so that row clicks work before any search is made.
        filterDateList2.addAll(cityDatas);
    }


    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterData(String filterStr) {
        List<CityData> filterDateList = new ArrayList<>();

        // An empty filter reuses cityDatas itself rather than a copy, so the sort below reorders
        // the master list.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = cityDatas;
        } else {
            filterDateList.clear();
            for (CityData cityData : cityDatas) {
                String name = cityData.getName();
                // Keeps a city when the filter appears anywhere in its name, or when its pinyin
                // starts with the filter. For example, "bei" matches pinyin "beijing". Both tests
                // are case-sensitive.
                if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(cityData);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);
        adapter.updateListView(filterDateList);
        // Updated in step with the adapter, so click positions keep matching the visible rows.
        filterDateList2.clear();
        filterDateList2.addAll(filterDateList);

        // Posts the number of matches so that other listeners can react to the search result
        // count.
        EventBus.getDefault().post(new EventSearchData(filterDateList2.size()));
    }

    public void touchSelect(String s) {
        // Uses only the first character of s as the section letter. A result of -1 means no row
        // has that section, and the list is left where it is.
        int position = adapter.getPositionForSection(s.charAt(0));
        Log.d("test", "position = " + position);
        if (position != -1) {
            maxListView.setSelection(position);
        }
    }

    public void textChange(String s) {
        filterData(s);
    }

    @Override
    public void click(final int position) {
        // setContentView is called after show() so that the custom layout replaces the default
        // AlertDialog content, which is installed when the dialog is first shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.setTitle(R.string.note);
        dialog.setContentView(R.layout.dialog_update);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.note);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
        tvContent.setText(R.string.set_second_city);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setText(R.string.cancel);
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
        tvDelete.setText(R.string.sure);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                TimeZone tz = TimeZone.getDefault();
                // position comes from the adapter's current rows, which filterDateList2 mirrors
                // after each filter.
                CityData cityData = filterDateList2.get(position);
                // offTime is the device offset in minutes. DST savings are added only while the
                // zone is in daylight time at the current date.
                int offTime = (tz.getRawOffset() / 60000);
                // Converts the city's hour offset to minutes. For example, 8.0 gives 480 and 5.5
                // gives 330.
                int setTime = (int) (cityData.getTime() * 60);
                if (tz.inDaylightTime(new Date())) {
                    int offset = tz.getDSTSavings();//时区偏移毫秒
                    offTime += (offset / 60000);//获取time zone 相对于UTC+0的偏移值：min
                }
                Intent intent = new Intent();
                intent.putExtra(Param.PARAM_CITY_ID, cityData.getId());
                intent.putExtra(Param.PARAM_CITY_NAME, cityData.getName());
                // The city's offset minus the device's offset, in minutes. For example, a city at
                // 9.0 (540) on a device at UTC+8 without DST (480) gives 60. A device at raw UTC−5
                // in DST (−300 + 60 = −240) with a city at 0 gives 240.
                intent.putExtra(Param.PARAM_CITY_TIME, setTime - offTime);
                // Result code 1 carries the selection back to the activity that started this
                // screen.
                getActivity().setResult(1, intent);
                getActivity().finish();
            }
        });
    }

    // 从Assets中读取timezones.xml文件
    public void getFromAssets(String fileName) {
        try {
            InputStream is = getActivity().getAssets().open(fileName);
            pullData(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 开始解析XML数据
    public void pullData(InputStream xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(xml, "UTF-8");
        // 开始获取事件,并按照以下对应标签进行解析
        int event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Each timezone element carries an id attribute and text of the form
                    // "name,hours". The text is split on commas: name[0] is the display name and
                    // name[1] is parsed as a float hour offset.
                    if (parser.getName().equals("timezone")) {
                        String id = parser.getAttributeValue(null, "id");
                        // Text without a comma, or with a non-numeric offset, throws here. The
                        // exception is caught in getFromAssets, which ends the parsing.
                        String[] name = parser.nextText().split(",");
                        System.out.println(id + " / " + name[0] + " / " + Float.valueOf(name[1]));

                        CityData cityData = new CityData();
                        cityData.setId(id);
                        // When the Language_type resource is "1", the parsed name is shown;
                        // otherwise the id attribute serves as the name.
                        if (getString(R.string.Language_type).equals("1")) {
                            cityData.setName(name[0]);
                        } else {
                            cityData.setName(id);
                        }
                        cityData.setTime(Float.valueOf(name[1]));
                        cityDatas.add(cityData);
                    }
                    break;
            }
            event = parser.next();
        }
        xml.close();
    }

}
