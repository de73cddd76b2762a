/*
 * Runs a four-step add-bank-card wizard inside one layout, showing one step container at a time
 * and swapping the step image to match. The field state records the current step. The sure button
 * calls next(), which runs that step's check and, on success, calls the next showLL method, while
 * back moves state down and redraws the previous step. The card type in cardNum, set by tapping
 * one of the two card labels, decides which input rows step 2 shows and which fields it requires.
 */
package com.alvenix.fiyta.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.fiyta.R;

public class AddBankCardActivity extends Activity implements View.OnClickListener{
	private TextView tvTitle,addBank_cardName1,addBank_cardName2,addBank_yzm_tv,sureBtn;
	private ImageView ivBack,stepImageView;
	private LinearLayout step1Layout,step2Layout,step3Layout,step4Layout;
	private LinearLayout inputInfo_LL1,inputInfo_LL2,inputInfo_LL3;
	/**
	 * Current wizard step, 1 to 4 as set by the showLL methods; next() and onBackPressed() both
	 * branch on it.
	 */
	private int state = 1;
	private EditText addBank_cardNum_et,addBank_expiryDate_et,addBank_CVN2_et,addBank_pass_et,addBank_phone_et,addBank_yzm_et;
	/**
	 * Stays -1 until a card label is tapped, which is what isNext1 checks before leaving step 1.
	 */
	private int cardNum = -1; //卡1：1，卡2：2，默认：-1
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bank_card);
		
		// Views must be looked up first, because initValue and bindEvents dereference the fields
		// findViews fills and would throw NullPointerException otherwise.
		findViews();
		initValue();
		bindEvents();
	}

	
	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		stepImageView = (ImageView) findViewById(R.id.stepImageView);
		
		step1Layout = (LinearLayout) findViewById(R.id.step1Layout);
		addBank_cardName1 = (TextView) findViewById(R.id.addBank_cardName1);
		addBank_cardName2 = (TextView) findViewById(R.id.addBank_cardName2);
		
		step2Layout = (LinearLayout) findViewById(R.id.step2Layout);
		inputInfo_LL1 = (LinearLayout) findViewById(R.id.inputInfo_LL1);
		inputInfo_LL2 = (LinearLayout) findViewById(R.id.inputInfo_LL2);
		inputInfo_LL3 = (LinearLayout) findViewById(R.id.inputInfo_LL3);
		addBank_cardNum_et = (EditText) findViewById(R.id.addBank_cardNum_et);
		addBank_expiryDate_et = (EditText) findViewById(R.id.addBank_expiryDate_et);
		addBank_CVN2_et = (EditText) findViewById(R.id.addBank_CVN2_et);
		addBank_pass_et = (EditText) findViewById(R.id.addBank_pass_et);
		addBank_phone_et = (EditText) findViewById(R.id.addBank_phone_et);
		addBank_yzm_et = (EditText) findViewById(R.id.addBank_yzm_et);
		addBank_yzm_tv = (TextView) findViewById(R.id.addBank_yzm_tv);
		
		step3Layout = (LinearLayout) findViewById(R.id.step3Layout);
		step4Layout = (LinearLayout) findViewById(R.id.step4Layout);
		sureBtn = (TextView) findViewById(R.id.sureBtn);
		
	}


	private void initValue() {
		tvTitle.setText(getString(R.string.addBank_title));
		showStep(1); //显示状态容器1
	}
	
	private void bindEvents() {
		ivBack.setOnClickListener(this);
		addBank_cardName1.setOnClickListener(this);
		addBank_cardName2.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBank_cardName1:
			clickCard1();
			break;
		case R.id.addBank_cardName2:
			clickCard2();
			break;
		case R.id.sureBtn:
			next();
			break;
		case R.id.ivBack:
			onBackPressed();
			break;
		}
	}

	/**
	 * Each isNext method advances only by calling the next showLL, so a failed check shows a toast
	 * and leaves state unchanged; step 4 has no check and closes the activity.
	 */
	private void next(){
		switch (state) {
		case 1:
			isNext1();
			break;
		case 2:
			isNext2();
			break;
		case 3:
			isNext3();
			break;
		case 4:
			isNext4();
			break;
		case 5:
			showBigL4();
			state++;
			break;
		case 6:
			finish();
			break;
		}
	}
	
	
	
	/**
	 * Each showLL method also sets state to its own number; values outside 1 to 4 do nothing.
	 */
	private void showStep(int step){
		switch (step) {
		case 1:
			showLL1();
			break;
		case 2:
			showLL2();
			break;
		case 3:
			showLL3();
			break;
		case 4:
			showLL4();
			break;
		}
	}
	
	private void showLL1(){
		state = 1;
		stepImageView.setImageResource(R.drawable.icon_bank_1);
		step1Layout.setVisibility(View.VISIBLE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.GONE);
		step4Layout.setVisibility(View.GONE);
	}
	
	private void isNext1(){
		// With no card chosen, a toast asks for one and the wizard stays on step 1.
		if(-1 == cardNum){
			Toast.makeText(AddBankCardActivity.this, "请选择卡",Toast.LENGTH_SHORT).show();
		}else{
			showLL2(); //显示状态容器2
		}
	}
	
	private void showLL2(){
		state = 2;
		stepImageView.setImageResource(R.drawable.icon_bank_2);
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.VISIBLE);
		step3Layout.setVisibility(View.GONE);
		step4Layout.setVisibility(View.GONE);
		
		//根据卡显示布局
		if(1 == cardNum){
			inputInfo_LL1.setVisibility(View.VISIBLE);
			inputInfo_LL2.setVisibility(View.GONE);
			inputInfo_LL3.setVisibility(View.VISIBLE);
		}else{
			inputInfo_LL1.setVisibility(View.VISIBLE);
			inputInfo_LL2.setVisibility(View.VISIBLE);
			inputInfo_LL3.setVisibility(View.GONE);
		}
	}

	private void isNext2(){
		String cardNumber = addBank_cardNum_et.getText().toString().trim();
		String expiryDate = addBank_expiryDate_et.getText().toString().trim();
		String CVN2 = addBank_CVN2_et.getText().toString().trim();
		String pass = addBank_pass_et.getText().toString().trim();
		if(TextUtils.isEmpty(cardNumber)){
			Toast.makeText(AddBankCardActivity.this, "卡号不能为空", Toast.LENGTH_SHORT).show();
		}else{
			// Each empty field returns early with its own toast, so only the first is reported;
			// for example, card 2 with a card number but empty expiry date and CVN2 reports only
			// the expiry date.
			if(1 == cardNum){
				if(TextUtils.isEmpty(pass)){
					Toast.makeText(AddBankCardActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				if(TextUtils.isEmpty(expiryDate)){
					Toast.makeText(AddBankCardActivity.this, "有效期不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(CVN2)){
					Toast.makeText(AddBankCardActivity.this, "CVN2不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			showLL3(); //显示状态容器3
		}
	}
	
	private void showLL3(){
		state = 3;
		stepImageView.setImageResource(R.drawable.icon_bank_3);
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.VISIBLE);
		step4Layout.setVisibility(View.GONE);
	}

	private void isNext3(){
		// Re-reads the card number entered on step 2; hidden views keep their text, so it is still
		// there. The fields are checked in the order card number, phone, code.
		String cardNumber = addBank_cardNum_et.getText().toString().trim();
		String phone = addBank_phone_et.getText().toString().trim();
		String yzm = addBank_yzm_et.getText().toString().trim();
		if(TextUtils.isEmpty(cardNumber)){
			Toast.makeText(AddBankCardActivity.this, "卡号不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(phone)){
			Toast.makeText(AddBankCardActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(yzm)){
			Toast.makeText(AddBankCardActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		}else{
			showLL4(); //显示状态容器4
		}
	}
	
	private void showLL4(){
		state = 4;
		stepImageView.setImageResource(R.drawable.icon_bank_4);
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.GONE);
		step4Layout.setVisibility(View.VISIBLE);
	}
	
	private void isNext4(){
		finish();
	}
	
	private void showBigL3(){
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.VISIBLE);
		step4Layout.setVisibility(View.GONE);
		sureBtn.setText(getString(R.string.addBank_text4));
		stepImageView.setImageResource(R.drawable.icon_bank_3);
	}
	
	private void showBigL4(){
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.GONE);
		step4Layout.setVisibility(View.VISIBLE);
		sureBtn.setText(getString(R.string.addBank_text4));
		stepImageView.setImageResource(R.drawable.icon_bank_4);
	}
	
	
	private void clickCard1(){
		addBank_cardName1.setTextColor(getResources().getColor(R.color.orange));
		// A disabled label takes no further clicks, and re-enabling the other lets the user
		// switch; clickCard2 mirrors this, so after any tap exactly one label is disabled.
		addBank_cardName1.setEnabled(false);
		addBank_cardName2.setTextColor(getResources().getColor(R.color.white));
		addBank_cardName2.setEnabled(true);
		cardNum = 1;
	}
	
	private void clickCard2(){
		addBank_cardName2.setTextColor(getResources().getColor(R.color.orange));
		addBank_cardName2.setEnabled(false);
		addBank_cardName1.setTextColor(getResources().getColor(R.color.white));
		addBank_cardName1.setEnabled(true);
		cardNum = 2;
	}
	
	@Override
	public void onBackPressed() {
		// Back moves the wizard one step down instead of leaving, except on step 1; for example,
		// back on step 3 sets state to 2, and showStep(2) redraws step 2 with the rows for the
		// card already chosen and the entered text kept.
		if(state == 1)
			finish();
		else{
			state--;
			showStep(state); //显示上1单位数量状态容器
		}
	}
}
