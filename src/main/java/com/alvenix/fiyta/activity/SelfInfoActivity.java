/*
 * Lets the user set sex, birth date, height, weight and a daily step goal, each picked in one
 * bottom popup holding up to three wheels, and writes the choices back to the shared BodyData.
 * onCreate builds the views, the value lists and the popup. Tapping a row runs a show method that
 * fills the wheels, records the picker kind in nType and a start index in position, then dims the
 * window. The popup's confirm button reads either position or the three date wheels, depending on
 * nType, into a row label and a pending choose field. The sure button copies all five pending
 * fields into BodyData and saves, and onDestroy posts EventGoalData and calls uploadBody on every
 * exit.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.google.gson.Gson;
import com.alvenix.fiyta.ActUtils.HomeUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.BodyData;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.event.EventGoalData;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.utils.TimeProcess;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One onClick handles the row taps, the popup confirm, back and sure, told apart by view id.
 */
public class SelfInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPersionInfo;
    private TextView selfInfo_sex;
    private TextView selfInfo_age;
    private TextView selfInfo_height;
    private TextView selfInfo_weight;
    private TextView selfInfo_goal;
    private TextView sureBtn;
    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvMovingTarget;

    /**
     * Stored sex codes, in the same order as the localized labels in sexs, so one wheel index
     * gives both the label shown and the code saved. defDate and the show methods compare against
     * these literal codes.
     */
    private static final String[] sexCodes = new String[]{"male", "female"};
    /**
     * Values for nType, telling the shared confirm button which picker is open and therefore how
     * to read the wheels.
     */
    private static final int TYPE_SEX = 0;
    private static final int TYPE_AGE = 1;
    private static final int TYPE_HEIGHT = 2;
    private static final int TYPE_WEIGHT = 3;
    private static final int TYPE_GOAL = 4;
    /**
     * Range of the year wheel. Its index is the year minus START_YEAR, so 1989 sits at index 89,
     * and every date conversion below adds or subtracts it.
     */
    private static int START_YEAR = 1900, END_YEAR = 2100;
    /**
     * The goal list has maxGoal / addGoal = 20 entries, each its 1-based index times minGoal, so
     * the wheel offers 1000 to 20000 in steps of 1000.
     */
    private static final int minGoal = 1000;
    private static final int maxGoal = 20000;
    private static final int addGoal = 1000;

    private ArrayList<String> sexs;
    private ArrayList<String> heights;
    private ArrayList<String> weights;
    private ArrayList<String> goals;
    /**
     * Index chosen on wheelview2 by the single-wheel pickers. Each show method presets it to the
     * starting index because the listener fires only when the wheel scrolls; confirming without
     * scrolling uses that preset.
     */
    private int position = 0;
    /**
     * Stays -1 until a picker is first opened, and popConfirm with no matching type only dismisses
     * the popup.
     */
    private int nType = -1;
    private WheelView wheelview1;
    private WheelView wheelview2;
    private WheelView wheelview3;
    private PopupWindow pop;
    private View viewPop;
    private TextView pop_title;
    private TextView popConfirm;
    private int yeart;
    Gson gson = new Gson();
    // 为TRUE时确认后跳转主页
    boolean isTrunMain;
    // 1 - 个人 2 - 目标
    int type;

    /**
     * Bound to wheelview2 by the single-wheel pickers to keep position in step with the wheel.
     * showTime swaps in its own month listener, so position is not updated while the date picker
     * is open.
     */
    OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            L.d("index = " + index);
            position = index;
        }
    };
    /**
     * Pending selections, seeded from BodyData in initData and replaced on each popup confirm.
     * Nothing reaches BodyData until the sure button. chooseDate uses the dotted year.month.day
     * form that showAge splits and getAge parses.
     */
    String chooseSex = "";
    String chooseDate = "";
    String chooseHeight = "";
    String chooseWeight = "";
    String chooseGoal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_info);
        // findviews must run first: bindEvents attaches to popConfirm, which exists only inside
        // the inflated popup layout, and initvalues fills the row views.
        findviews();
        initvalues();
        bindEvents();
    }

    private void bindEvents() {
        selfInfo_sex.setOnClickListener(this);
        popConfirm.setOnClickListener(this);
        selfInfo_age.setOnClickListener(this);
        selfInfo_height.setOnClickListener(this);
        selfInfo_weight.setOnClickListener(this);
        selfInfo_goal.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
    }

    /**
     * Loads a plain string list into a wheel, turns wraparound off and scrolls to position.
     * Callers pass empty lists to the hidden side wheels, which replaces the year and day numbers
     * left there by the date picker.
     */
    public void setWhellData(ArrayList<String> s, WheelView wheelView, int position) {
        wheelView.setCyclic(false);
        wheelView.maxTextWidth = 0;
        wheelView.setAdapter(new ArrayWheelAdapter<>(s, s.size()));
        wheelView.setCurrentItem(position);
    }

    private void findviews() {
        selfInfo_sex = (TextView) findViewById(R.id.selfInfo_sex);
        selfInfo_age = (TextView) findViewById(R.id.selfInfo_age);
        selfInfo_height = (TextView) findViewById(R.id.selfInfo_height);
        selfInfo_weight = (TextView) findViewById(R.id.selfInfo_weight);
        selfInfo_goal = (TextView) findViewById(R.id.selfInfo_goal);
        tvPersionInfo = (TextView) findViewById(R.id.tvPersionInfo);
        tvMovingTarget = (TextView) findViewById(R.id.tvMovingTarget);
        sureBtn = (TextView) findViewById(R.id.sureBtn);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // The popup layout is inflated once without a parent and reused by every picker. Its
        // wheels and confirm button are looked up in it, not in the activity layout.
        viewPop = LayoutInflater.from(this).inflate(R.layout.popitem_sex, null);
        wheelview1 = (WheelView) viewPop.findViewById(R.id.wheelview1);
        wheelview2 = (WheelView) viewPop.findViewById(R.id.wheelview2);
        wheelview3 = (WheelView) viewPop.findViewById(R.id.wheelview3);
        popConfirm = (TextView) viewPop.findViewById(R.id.popConfirm);
        pop_title = (TextView) viewPop.findViewById(R.id.pop_title);
    }

    private void initvalues() {
        // initData must come before defDate, which takes its sex labels from sexs.
        initData();
        // With "param1" true the screen is part of a first-run flow: back is hidden and the sure
        // button goes on to HomeActivity instead of returning a result.
        isTrunMain = getIntent().getBooleanExtra("param1", false);
        if (isTrunMain) {
            ivBack.setVisibility(View.GONE);
        }
        // The "type" extra picks the rows. 1 shows only the personal rows, 2 only the goal row,
        // and any other value, including the default 0, shows all of them.
        type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            tvTitle.setText(getString(R.string.personal_information));
            selfInfo_goal.setVisibility(View.GONE);
            tvMovingTarget.setVisibility(View.GONE);
            sureBtn.setText(R.string.sure);
        } else if (type == 2) {
            // 目标
            tvTitle.setText(getString(R.string.moving_target));
            selfInfo_sex.setVisibility(View.GONE);
            selfInfo_age.setVisibility(View.GONE);
            selfInfo_height.setVisibility(View.GONE);
            selfInfo_weight.setVisibility(View.GONE);
            tvPersionInfo.setVisibility(View.GONE);
            sureBtn.setText(R.string.selfInfo_startText);
        } else {
            tvTitle.setText(getString(R.string.selfInfo_title));
        }
        defDate();
        Calendar calendar = Calendar.getInstance();
        yeart = calendar.get(Calendar.YEAR);
        pop = new PopupWindow(viewPop, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setAnimationStyle(R.style.mypopwindow_anim_style);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        // A background drawable together with outside touch lets a tap outside the popup dismiss
        // it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        // Every show method dims the window to alpha 0.2. This restores full alpha however the
        // popup closes, by confirm or by an outside tap.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    private void initData() {
        sexs = new ArrayList<String>();
        sexs.add(getString(R.string.male));
        sexs.add(getString(R.string.female));
        heights = new ArrayList<String>();
        weights = new ArrayList<String>();
        goals = new ArrayList<String>();
        // Heights run from 1 to 220 cm, so the value v sits at index v - 1, for example 170 at
        // 169.
        for (int i = 0; i < 220; i++) {
            heights.add(String.valueOf(1 + i * 1));
        }
        // Weights run from 1 to 200.5 kg in half steps. i = 128 gives 1 + 64 = 65.0, which is
        // trimmed to "65" so it equals the plain strings the show methods search for; 65.5 keeps
        // its fraction.
        for (double i = 0; i < 400; i++) {
            String num = String.valueOf(1 + 0.5 * i);
            if (num.substring(num.indexOf("."), num.length()).equals(".0")) {
                num = num.substring(0, num.indexOf("."));
            }
            weights.add(num);
        }
        int db = 0;
        for (int i = 1; i <= maxGoal / addGoal; i++) {
            db = i * minGoal;
            goals.add(String.valueOf(db));
        }
        // Seeds the pending choices from the stored body data. A value still empty here makes the
        // sure button refuse until it is picked.
        BodyData data = PersionUtis.persionData.getBodyData();
        chooseSex = data.getSex();
        chooseDate = data.getBirth();
        chooseHeight = data.getHeight();
        chooseWeight = data.getWeight();
        chooseGoal = data.getLevel();
    }

    /**
     * Fills the row labels from the stored body data and colours each set value orange. Rows whose
     * stored value is empty keep the text from the layout.
     */
    private void defDate() {
        BodyData data = PersionUtis.persionData.getBodyData();
        L.d(data.toString());
        if (!TextUtils.isEmpty(data.getSex())) {
            // Any stored sex other than "male" shows the second label.
            if (data.getSex().equals("male")) {
                if (selfInfo_sex == null) {
                    System.out.println("selfInfo_sex null");
                }
                selfInfo_sex.setText(sexs.get(0));
            } else {
                selfInfo_sex.setText(sexs.get(1));
            }
            selfInfo_sex.setTextColor(getResources().getColor(R.color.orange));
        }
        /**
         * 计算年龄
         */
        try {
            // getAge throws for a missing, unparsable or future birth date, and the catch then
            // leaves the age row as laid out.
            int age = getAge(data.getBirth());
            selfInfo_age.setText(age + getString(R.string.age));
            selfInfo_age.setTextColor(getResources().getColor(R.color.orange));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(data.getHeight())) {
            selfInfo_height.setText(data.getHeight() + "cm");
            selfInfo_height.setTextColor(getResources().getColor(R.color.orange));
        }
        if (!TextUtils.isEmpty(data.getWeight())) {
            selfInfo_weight.setText(data.getWeight() + "kg");
            selfInfo_weight.setTextColor(getResources().getColor(R.color.orange));
        }
        if (!TextUtils.isEmpty(data.getLevel())) {
            selfInfo_goal.setText(data.getLevel() + getString(R.string.step_unit));
            selfInfo_goal.setTextColor(getResources().getColor(R.color.orange));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sureBtn:
                // Writes into the shared BodyData object only once all five pending choices are
                // non-empty, including those whose rows are hidden for the current type. Otherwise
                // it shows a message and the screen stays open.
                BodyData data = PersionUtis.persionData.getBodyData();
                if (chooseSex.equals("") || chooseDate.equals("") || chooseHeight.equals("") || chooseWeight.equals("") ||
                        chooseGoal.equals("")) {
                    T.show(getString(R.string.persion_info_not_complete));
                    break;
                }
                data.setSex(chooseSex);
                data.setBirth(chooseDate);
                data.setHeight(chooseHeight);
                data.setWeight(chooseWeight);
                data.setLevel(chooseGoal);
                PersionUtis.savePersionData(this);
                if (isTrunMain) {
                    // 保存一个值表示已输入个人信息
                    try {
                        // Marks the setting flag once the first-run data is in, then saves again
                        // so the flag is stored too. A failure here is printed and the flow still
                        // goes on to HomeActivity.
                        PersionUtis.persionData.getSettingData().setStepcount(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PersionUtis.savePersionData(this);
                    Intent intent = new Intent(SelfInfoActivity.this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    // From the goal screen it posts EventData(21, "") before returning. Result
                    // code 8888 with the launching intent goes back to the caller in every
                    // non-first-run case.
                    if (type == 2) {
                        EventBus.getDefault().post(new EventData(21, ""));
                    }
                    setResult(8888, getIntent());
                }
                finish();
                break;
            case R.id.selfInfo_sex:
                showSex();
                break;
            case R.id.selfInfo_age:
                showAge();
                break;
            case R.id.selfInfo_height:
                showHeight();
                break;
            case R.id.selfInfo_weight:
                showWeight();
                break;
            case R.id.selfInfo_goal:
                showGoal();
                break;
            case R.id.ivBack:
                finish();
                break;
            case R.id.popConfirm:

                // Applies the open picker according to nType, then dismisses the popup.
                L.d("nType = " + nType);
                L.d("position = " + position);
                switch (nType) {
                    case TYPE_SEX:// 性别
                        selfInfo_sex.setText(sexs.get(position));
                        selfInfo_sex.setTextColor(getResources().getColor(R.color.orange));
                        // The saved value is the code from sexCodes, not the localized label
                        // shown.
                        chooseSex = sexCodes[position];
                        break;
                    case TYPE_AGE:// 生日
                        // Builds the same date twice: dotted for storage and getAge, dashed for
                        // TimeProcess.isDateBigNow. Wheel indexes start at zero, so the year adds
                        // START_YEAR and month and day add 1; indexes 89, 1 and 0 give 1989.2.1.
                        String agestr = (wheelview1.getCurrentItem() + START_YEAR) + "." +
                                (wheelview2.getCurrentItem() + 1) + "." +
                                (wheelview3.getCurrentItem() + 1);
                        String database = (wheelview1.getCurrentItem() + START_YEAR) + "-" +
                                (wheelview2.getCurrentItem() + 1) + "-" +
                                (wheelview3.getCurrentItem() + 1);
                        boolean isBig = TimeProcess.isDateBigNow(database);
                        // Returns before the dismiss below, so the popup stays open and chooseDate
                        // is unchanged while the user corrects the date.
                        if (isBig) {
                            T.show(getString(R.string.date_error));
                            return;
                        }
                        try {
                            int age = getAge(agestr);
                            selfInfo_age.setText(age + getString(R.string.age));
                            selfInfo_age.setTextColor(getResources().getColor(R.color.orange));
                            // chooseDate changes only after getAge has parsed the date and
                            // computed an age.
                            chooseDate = agestr;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case TYPE_HEIGHT:// 身高
                        selfInfo_height.setText(heights.get(position) + "cm");
                        selfInfo_height.setTextColor(getResources().getColor(R.color.orange));
                        chooseHeight = heights.get(position);
                        break;
                    case TYPE_WEIGHT:// 体重
                        selfInfo_weight.setText(weights.get(position) + "kg");
                        selfInfo_weight.setTextColor(getResources().getColor(R.color.orange));
                        chooseWeight = weights.get(position);
                        break;
                    case TYPE_GOAL:// 目标值
                        selfInfo_goal.setText(goals.get(position) + getString(R.string.step_unit));
                        selfInfo_goal.setTextColor(getResources().getColor(R.color.orange));
                        chooseGoal = goals.get(position);
                        break;
                    default:
                        break;
                }
                // Dismissing runs the dismiss listener, which restores the window alpha.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the goal picker on wheelview2 only. It starts at the pending goal or, if none, at 8000
     * (index 7), or at 5000 (index 4) when the pending sex is female. If a pending goal is not in
     * the list, the start stays at index 0.
     */
    private void showGoal() {
        position = 0;
        // Rebinds the position listener, since a prior date picker replaced it with the month
        // listener.
        wheelview2.setOnItemSelectedListener(onItemSelectedListener);
        if (!TextUtils.isEmpty(chooseGoal)) {
            for (int i = 0; i < goals.size(); i++) {
                if (goals.get(i).equals(chooseGoal)) {
                    position = i;
                    break;
                }
            }
        } else {
            String goal = "8000";
            if (!TextUtils.isEmpty(chooseSex) && chooseSex.equals("female")) {
                goal = "5000";
            }
            for (int i = 0; i < goals.size(); i++) {
                if (goals.get(i).equals(goal)) {
                    position = i;
                    break;
                }
            }
        }
        nType = TYPE_GOAL;
        pop_title.setText(getString(R.string.selfInfo_setGoal));
        // The side wheels get empty lists and are hidden, so only wheelview2 shows values.
        setWhellData(new ArrayList<String>(), wheelview1, position);
        setWhellData(new ArrayList<String>(), wheelview3, position);
        setWhellData(goals, wheelview2, position);
        wheelview1.setVisibility(View.GONE);
        wheelview2.setVisibility(View.VISIBLE);
        wheelview2.setLabel(getString(R.string.step_unit));
        wheelview3.setVisibility(View.GONE);
        // Shown at the bottom of the window, which is then dimmed; the dismiss listener undoes the
        // dimming.
        pop.showAtLocation(selfInfo_sex, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
    }

    /**
     * Same flow as showGoal over the weight list, with default 65 kg, or 55 kg for a female
     * pending sex (indexes 128 and 108). Unlike showGoal and showSex, position is not set to 0
     * first.
     */
    private void showWeight() {
        wheelview2.setOnItemSelectedListener(onItemSelectedListener);
        if (!TextUtils.isEmpty(chooseWeight)) {
            for (int i = 0; i < weights.size(); i++) {
                if (weights.get(i).equals(chooseWeight)) {
                    position = i;
                    break;
                }
            }
        } else {
            String weight = "65";
            if (!TextUtils.isEmpty(chooseSex) && chooseSex.equals("female")) {
                weight = "55";
            }
            for (int i = 0; i < weights.size(); i++) {
                if (weights.get(i).equals(weight)) {
                    position = i;
                    break;
                }
            }
        }
        nType = TYPE_WEIGHT;
        pop_title.setText(getString(R.string.selfInfo_selWeight));
        setWhellData(new ArrayList<String>(), wheelview1, position);
        setWhellData(new ArrayList<String>(), wheelview3, position);
        setWhellData(weights, wheelview2, position);
        wheelview1.setVisibility(View.GONE);
        wheelview2.setVisibility(View.VISIBLE);
        wheelview2.setLabel("kg");
        wheelview3.setVisibility(View.GONE);
        pop.showAtLocation(selfInfo_sex, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
    }

    /**
     * Same flow over the height list, with default 170 cm, or 160 cm for a female pending sex
     * (indexes 169 and 159).
     */
    private void showHeight() {
        wheelview2.setOnItemSelectedListener(onItemSelectedListener);
        if (!TextUtils.isEmpty(chooseHeight)) {
            for (int i = 0; i < heights.size(); i++) {
                if (heights.get(i).equals(chooseHeight)) {
                    position = i;
                    break;
                }
            }
        } else {
            String height = "170";
            if (!TextUtils.isEmpty(chooseSex) && chooseSex.equals("female")) {
                height = "160";
            }
            for (int i = 0; i < heights.size(); i++) {
                if (heights.get(i).equals(height)) {
                    position = i;
                    break;
                }
            }
        }
        nType = TYPE_HEIGHT;
        pop_title.setText(getString(R.string.selfInfo_selHeight));
        setWhellData(heights, wheelview2, position);
        setWhellData(new ArrayList<String>(), wheelview1, position);
        setWhellData(new ArrayList<String>(), wheelview3, position);
        wheelview1.setVisibility(View.GONE);
        wheelview2.setVisibility(View.VISIBLE);
        wheelview2.setLabel("cm");
        wheelview3.setVisibility(View.GONE);
        pop.showAtLocation(selfInfo_sex, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
    }

    private void showSex() {
        wheelview2.setOnItemSelectedListener(onItemSelectedListener);
        // Reset to 0 so that an empty or unknown pending sex starts on the first label.
        position = 0;
        if (!TextUtils.isEmpty(chooseSex)) {
            for (int i = 0; i < sexCodes.length; i++) {
                if (sexCodes[i].equals(chooseSex)) {
                    position = i;
                    break;
                }
            }
        }
        nType = TYPE_SEX;
        pop_title.setText(getString(R.string.selfInfo_selSex));
        setWhellData(sexs, wheelview2, position);
        setWhellData(new ArrayList<String>(), wheelview1, position);
        setWhellData(new ArrayList<String>(), wheelview3, position);
        wheelview1.setVisibility(View.GONE);
        wheelview2.setVisibility(View.VISIBLE);
        wheelview2.setLabel("");
        wheelview3.setVisibility(View.GONE);
        pop.showAtLocation(selfInfo_sex, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
    }

    /**
     * Opens the three-wheel date picker at the pending birth date. If chooseDate is empty or not
     * three dotted numbers, the split or a conversion throws and the picker starts at 1989.2.1.
     */
    private void showAge() {
        // This listener is replaced by showTime's month listener, so position is untouched while
        // dates are picked. popConfirm reads the date wheels directly instead.
        wheelview2.setOnItemSelectedListener(onItemSelectedListener);
        try {
            String[] split = chooseDate.split("\\.");
            showTime(Integer.valueOf(split[0]), Integer.valueOf(split[1]), Integer.valueOf(split[2]));
        } catch (Exception e) {
            e.printStackTrace();
            showTime(1989, 2, 1);
        }
        nType = TYPE_AGE;
        pop_title.setText(getString(R.string.selfInfo_selBirthday));
        wheelview1.setVisibility(View.VISIBLE);
        wheelview1.setLabel(getString(R.string.year_unit));
        wheelview1.maxTextWidth = 0;
        wheelview2.setVisibility(View.VISIBLE);
        wheelview2.setLabel(getString(R.string.month_unit));
        wheelview2.maxTextWidth = 0;
        wheelview3.setVisibility(View.VISIBLE);
        wheelview3.setLabel(getString(R.string.day_unit));
        wheelview3.maxTextWidth = 0;
        pop.showAtLocation(selfInfo_sex, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
    }

    // 设置年月日三个滚轮，并按月份和闰年调整日的范围
    private void showTime(int year, int month, int day) {
        // Months with 31 and 30 days, held as strings and matched against String.valueOf of a
        // 1-based month. February is in neither list and takes the leap-year branch.
        final String months_big[] = {"1", "3", "5", "7", "8", "10", "12"};
        final String months_little[] = {"4", "6", "9", "11"};

        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        // Rebuilds the day range when the year wheel moves, since February's length depends on the
        // year. The month comes from wheelview2's current item.
        OnItemSelectedListener wheelListener_year = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int data) {

                int year_num = data + START_YEAR;
                int month_num = wheelview2.getCurrentItem() + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                int maxItem = 28;
                if (list_big.contains(String.valueOf(month_num))) {
                    wheelview3.setAdapter(new NumericWheelAdapter(1, 31));
                    maxItem = 31;
                } else if (list_little.contains(String.valueOf(month_num))) {
                    wheelview3.setAdapter(new NumericWheelAdapter(1, 30));
                    maxItem = 30;
                } else {
                    // Gregorian leap rule: 2000 gives 29 days, while 1900 and 2001 give 28.
                    if ((year_num % 4 == 0 && year_num % 100 != 0)
                            || year_num % 400 == 0)
                        maxItem = 29;
                    else
                        maxItem = 28;
                    wheelview3.setAdapter(new NumericWheelAdapter(1, maxItem));

                }
                // Clamps a day that no longer exists: index 30 (the 31st) in February 2001 drops
                // to index 27, the 28th.
                if (wheelview3.getCurrentItem() > (maxItem - 1)) {
                    wheelview3.setCurrentItem((maxItem - 1));
                }
            }
        };

        // Same day-range rule as the year listener, driven by the month wheel, with the year read
        // from wheelview1.
        OnItemSelectedListener wheelListener_month = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int data) {

                int month_num = data + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                int maxItem = 28;
                if (list_big.contains(String.valueOf(month_num))) {
                    wheelview3.setAdapter(new NumericWheelAdapter(1, 31));
                    maxItem = 31;
                } else if (list_little.contains(String.valueOf(month_num))) {
                    wheelview3.setAdapter(new NumericWheelAdapter(1, 30));
                    maxItem = 30;
                } else {
                    if (((wheelview1.getCurrentItem() + START_YEAR) % 4 == 0 && (wheelview1
                            .getCurrentItem() + START_YEAR) % 100 != 0)
                            || (wheelview1.getCurrentItem() + START_YEAR) % 400 == 0) {
                        wheelview3.setAdapter(new NumericWheelAdapter(1, 29));
                        maxItem = 29;
                    } else {
                        wheelview3.setAdapter(new NumericWheelAdapter(1, 28));
                        maxItem = 28;
                    }
                }
                if (wheelview3.getCurrentItem() > (maxItem - 1)) {
                    wheelview3.setCurrentItem((maxItem - 1));
                }
            }
        };
        // The year and month wheels are set first, then the day adapter is chosen from the given
        // month and year. The starting day is not clamped here, so it relies on the caller passing
        // a real date.
        wheelview1.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
        wheelview1.setOnItemSelectedListener(wheelListener_year);
        wheelview1.setCurrentItem(year - START_YEAR);
        // The date wheels wrap around; setWhellData turns wraparound off again only on the wheels
        // it is given.
        wheelview1.setCyclic(true);
        wheelview2.setAdapter(new NumericWheelAdapter(1, 12));
        wheelview2.setOnItemSelectedListener(wheelListener_month);
        wheelview2.setCurrentItem(month - 1);
        wheelview2.setCyclic(true);
        if (list_big.contains(String.valueOf(month))) {
            wheelview3.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (list_little.contains(String.valueOf(month))) {
            wheelview3.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                wheelview3.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                wheelview3.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
        wheelview3.setCyclic(true);
        // 设置是否循环滚动
        wheelview3.setCurrentItem(day - 1);
    }

    /**
     * Turns the dotted date into dashes and parses it as yyyy-MM-dd, which also accepts
     * single-digit month and day such as 1989-2-1. It throws for malformed text and
     * IllegalArgumentException for a date after now, and both callers catch every exception.
     */
    public int getAge(String str) throws Exception {
        str = str.replaceAll("\\.", "-");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date birthday = format.parse(str);
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        cal.setTime(birthday);
        if (cal.after(now)) {
            throw new IllegalArgumentException(
                    "Can't be born in the future");
        }
        // A year counts only once its month and day are reached. Born 1989.2.1 and checked on 15
        // Jan 2020: 2020 - 1989 = 31, and 15 Jan is before 1 Feb, so the age is 30.
        int age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))) {
            age -= 1;
        }
        return age;
    }

    /**
     * Runs on every exit, whether or not sure saved anything: it posts EventGoalData, then builds
     * HomeUtils with app and calls uploadBody.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new EventGoalData());

        HomeUtils homeUtils = new HomeUtils(this, app);
        homeUtils.uploadBody();

    }
}
