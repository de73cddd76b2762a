/*
 * Shows a paged intro of three images with a row of gray dots and a red marker that slides with
 * the swipe, plus a button shown only on the last page. The button stores the current app version
 * code under the key StartActivity checks, so the intro is skipped on later launches until the
 * version changes; it then opens login. The marker's travel per page is measured once after layout
 * from the gap between the first two dots.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.utils.AppUtils;
import com.alvenix.fiyta.utils.DensityUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/*
* 欢迎界面
*
* */
public class WelcomeActivity extends BaseActivity {
	private ViewPager vp_pics;
	private List<ImageView> mDatas = new ArrayList<ImageView>();
	private LinearLayout ll_graypoints;
	private View v_redpoint;
	private Button bt_exp;
	/**
	 * Pixel distance between neighbouring dots. It stays 0 until the first layout pass, so the
	 * marker does not move before then.
	 */
	private int grayPoints_dis = 0;

	int [] resources ={R.drawable.welcome_1,R.drawable.welcome_2,R.drawable.welcome_3};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces the shared profile holder with an empty one before anything else runs.
		PersionUtis.persionData = new PersonalData();
		super.onCreate(savedInstanceState);
		initView();
		initData();
		initEvent();
	}
	private void initView(){
		setContentView(R.layout.activity_welcome);
		vp_pics = (ViewPager) findViewById(R.id.vp_guid_pics);
		ll_graypoints = (LinearLayout) findViewById(R.id.ll_guid_graypoints);
        v_redpoint = findViewById(R.id.v_guid_redpoint);
        bt_exp= (Button) findViewById(R.id.bt_guid_exp);
	}
	private void initData(){
		//准备图片 
		 for (int i = 0; i < resources.length; i++) {
			 ImageView iv = new ImageView(this);
	            iv.setScaleType(ImageView.ScaleType.FIT_XY);// 填充Imageview
	            iv.setImageResource(resources[i]);
	            mDatas.add(iv);  
	            //准备灰色点
	            View v_graypoint = new View(this);
	            v_graypoint.setBackgroundResource(R.drawable.graypoint);
	            // Each dot is 10dp square, and every dot after the first gets a 10dp left margin,
	            // so the dots start 20dp apart.
	            int dip = 10;
	            int pix = DensityUtils.dp2px(getApplicationContext(), dip);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pix, pix);
	            if (i != 0) {
					lp.leftMargin = pix;
				}
	            v_graypoint.setLayoutParams(lp);
	            ll_graypoints.addView(v_graypoint);
	        }
		 MyAdapter mAdapter = new MyAdapter();
		 vp_pics.setAdapter(mAdapter);
	}
	private void initEvent(){
		bt_exp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SPUtils.put(WelcomeActivity.this, "SP_FRIST_INSTALL", AppUtils.getVersionCode(WelcomeActivity.this));//付给最新版本
					startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
               WelcomeActivity.this.finish();

			}
		});
		// 获取移动的距离，须在 layout 完成之后才能取到
		v_redpoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Needs at least two dots. The listener removes itself, so the gap is measured
                // only once.
                grayPoints_dis = ll_graypoints.getChildAt(1).getLeft()-ll_graypoints.getChildAt(0).getLeft();
                v_redpoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
		 vp_pics.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	                // The cast requires the red point to sit inside a FrameLayout.
	                FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) v_redpoint.getLayoutParams();
	                //两个点之间距离是变量
	                layoutParams.leftMargin = Math.round(grayPoints_dis*(position+positionOffset));
	                v_redpoint.setLayoutParams(layoutParams);
	            }
	            public void onPageScrollStateChanged(int state) {
	            }
	            public void onPageSelected(int position) {
	                // With three images the button appears only at index 2, and it hides again
	                // when the user swipes back.
	                if(position == (mDatas.size()-1)){
	                    bt_exp.setVisibility(View.VISIBLE);
	                }else{
	                    bt_exp.setVisibility(View.GONE);
	                }
	            }
	        });
	}
		/**
		 * Serves the prebuilt ImageViews from mDatas instead of creating new views, so each page
		 * is the same object every time.
		 */
		private class MyAdapter extends PagerAdapter{
			
			@Override
			public int getCount() {
				return mDatas.size();
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself, so identity is enough to match a page
				// to its key.
				return view == object;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = mDatas.get(position);
				// Overrides the FIT_XY set in initData each time the page is attached.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				container.addView(imageView);
				return imageView;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view stays in mDatas, so it can be added back when the page returns.
				container.removeView((View) object);
			}
		}



}
