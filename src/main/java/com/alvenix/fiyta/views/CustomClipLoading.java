/*
 * Animates a ClipDrawable inside an inflated layout to show progress on a 0–8000 scale.
 * goToProgress converts a percentage to that scale. Without cycling it jumps straight to the
 * target. With cycling, a fresh Handler runs tickRunnable, which raises the level by 150 every 50
 * ms up to the maximum and then restarts from the target. Every level change is posted through
 * handler, which only copies mProgress into the drawable. Attaching to a window restarts a cycle,
 * and detaching stops the ticks.
 */
package com.alvenix.fiyta.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvenix.fiyta.R;

public class CustomClipLoading extends FrameLayout {

	private ImageView imageView;

	private static final int MAX_PROGRESS = 8000;
	private static final int SPAN_PROGRESS = 150;

	private int mProgress = 0;

	private ClipDrawable mClipDrawable;

	private Thread mThread;

	private boolean running = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mClipDrawable.setLevel(mProgress);
		}
	};

	int progress;
	
	boolean isCycle=false;
	
	Handler tickHandler;
	
	 /**
	  * In cycle mode with a 50% target, progress = 4000. From 0 the level climbs 150 per tick, and
	  * the 8100 that follows 7950 is clamped to 8000. The next tick resets it to 4000 and waits
	  * 100 ms, then it climbs again. Without cycling it stops once it passes progress.
	  */
	 private Runnable tickRunnable = new Runnable() {   
		   
	        @Override  
	        public void run() {  
	        	if(mProgress==MAX_PROGRESS){
	        		if(isCycle){
	        			mProgress=progress;
	        			handler.sendEmptyMessage(291);
	        			tickHandler.postDelayed(tickRunnable,100);
	        		}	        		
	        	}else{
	        		   mProgress += SPAN_PROGRESS;
	               if(isCycle){
            		   if (mProgress > MAX_PROGRESS) {
     					mProgress = MAX_PROGRESS;
     				}
            		   handler.sendEmptyMessage(291);
            		   tickHandler.postDelayed(tickRunnable, 50);
            	}else{
                if (mProgress > progress) {
                		mProgress = progress;
             	}else{
             		 handler.sendEmptyMessage(291);
                	   tickHandler.postDelayed(tickRunnable, 50);
             	}
            }
	        	}     
	        }  
	    }; 

	public CustomClipLoading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomClipLoading(Context context) {
		this(context, null, 0);
	}

	public CustomClipLoading(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	private void init(Context context) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.custom_loading, null);

		addView(view);

		imageView = (ImageView) findViewById(R.id.iv_progress);

		// The cast requires the iv_progress image in custom_loading to hold a ClipDrawable.
		mClipDrawable = (ClipDrawable) imageView.getDrawable();

	}


	public void setBg(int resId) {

		if (imageView != null)
			imageView.setBackgroundResource(resId);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isCycle && tickHandler != null) {
			tickHandler.removeCallbacks(tickRunnable);
			tickHandler.post(tickRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (tickHandler != null) {
			tickHandler.removeCallbacks(tickRunnable);
		}
		super.onDetachedFromWindow();
	}
	
	public void goToProgress(int progres,boolean isCycle) {
		this.isCycle=isCycle;
		if(tickHandler!=null){
			tickHandler.removeCallbacks(tickRunnable);
		}
		// Converts a percentage to the scale: 50 gives 4000 and 100 gives 8000.
		progress=(progres*MAX_PROGRESS)/100;
		if (isCycle) {
			mProgress=0;
			tickHandler=new Handler();
	        tickHandler.post(tickRunnable);
		}else{
			mProgress=progress;
			handler.sendEmptyMessage(291);
		}
		
		
	}
}
