/*
 * Places ParameterFragment in the container and forwards every change of the search text to its
 * textChange, which does the filtering.
 */
package com.alvenix.fiyta.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.fragment.ParameterFragment;

/**
 * The second city's picker: ParameterFragment lists the cities, the search field filters them,
 * and the fragment returns the chosen city with result code 1.
 */
public class SecondCityActivity extends BaseActivity {

    private ParameterFragment parameterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_city);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.city_select);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        parameterFragment = new ParameterFragment();
        // commit is asynchronous, but the field already holds the fragment, so search changes
        // reach the same instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, parameterFragment).commit();
        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, deletions included; clearing the field passes an empty
                // string.
                parameterFragment.textChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
