/*
 * Shows a QR and barcode scanning screen and returns the decoded text to whichever activity
 * started it. onCreate finds the scan fragment in the layout and wraps it in a controller. It then
 * attaches a live-preview decode flow, whose processor returns the text, and an album decode flow,
 * whose processor accepts results without acting on them. The controller is handed to the fragment
 * only after both flows are set. Any exception during this wiring is caught and dropped, so the
 * remaining steps are skipped without notice.
 */
package com.yunos.cloudkit.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.CaptureCodeFragment;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.business.decodeflow.KakaLibAbsDecodeFlow;
import com.cyrarex.kakalib.business.decodeflow.KakaLibDecodeFlowBuilder;
import com.cyrarex.kakalib.business.decodeflow.KakaLibQRCodeFromAlbumDecodeFlow;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibDecodeResultDefaultProcesser;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibDecodeResultQrFromAlbumRawProcesser;
import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.yunos.cloudkit.R;

public class CaptureActivity extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is a static library flag, so turning off user tracking here affects every later use
		// of the library in the process, not just this screen.
		KaKaLibConfig.needUserTrack = false;
        //自定义的activiy需要配置Window属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scan_qr_code);
		getIntent().getExtras();
		try
		{
		    // The cast assumes the layout's fragmentScan is a CaptureCodeFragment. If the fragment
		    // is missing or of another type, an exception is thrown and the catch below abandons
		    // setup.
		    CaptureCodeFragment captureCodeFragment = (CaptureCodeFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentScan);
	        KakaLibScanController scanController = new KakaLibScanController(captureCodeFragment,this);//构造扫码控制器对象
	          //扫码结果处理器，用于处理一维码或者二维码
	        KakaLibAbsDecodeResultProcesser decodeResultProcesser = new CustomDecodeResultRawProcesser(scanController,this);
	        // The same flow object is both registered and made the current preview flow, so camera
	        // frames reach CustomDecodeResultRawProcesser.
	        KakaLibAbsDecodeFlow decodeQrAndBarCodeFlow =  KakaLibDecodeFlowBuilder.buildDecodeQRAndBarCodeFlow(scanController,decodeResultProcesser);
            scanController.registerDecodeResultProcesser(decodeQrAndBarCodeFlow);//注册识别器
            scanController.setCurrentPreviewDecodeFlow(decodeQrAndBarCodeFlow);//set the current decoding decoder
            //从相册获取图片并解析
            KakaLibQRCodeFromAlbumDecodeFlow mAlbumDecodeFlow = KakaLibDecodeFlowBuilder.buildQRCodeFromAlbumDecodeFlow(scanController, new CustomDecodeResultQrFromAlbumRawProcesser(scanController,this));
            // Album images go through CustomDecodeResultQrFromAlbumRawProcesser, which returns
            // true without setting a result, so scanning from the album does not close this
            // screen.
            scanController.setmAlbumDecodeFlow(mAlbumDecodeFlow);
            // This runs after both flows are attached, so the fragment receives a fully configured
            // controller.
            captureCodeFragment.setScanController(scanController);
        }catch(Exception ex){
        
        }
		
		
	}
	
     /**
      * The override does not call super, so nothing, including fragment state, is written to the
      * bundle.
      */
     @Override
     protected void onSaveInstanceState(Bundle outState) {
     }
     
     /**
      * It is an inner, non-static class, so it can reach CaptureActivity.this to set the result
      * and finish.
      */
     public class CustomDecodeResultRawProcesser extends KakaLibDecodeResultDefaultProcesser{
         public CustomDecodeResultRawProcesser(KakaLibScanController scanController,FragmentActivity act) {
             super(scanController,act);
         }

         @Override
         public <T> boolean handleDecodeResult(T aDecodeResult,
                 KakaLibImageWrapper aImageWrapper) {//获得扫描的结果

             // The cast assumes the library passes a DecodeResult here; any other type throws
             // ClassCastException.
             DecodeResult decodeResult = (DecodeResult) aDecodeResult;
             String strCode = decodeResult.strCode;//识别出的字符串
             
             Intent intent = new Intent();
             intent.putExtra("SCANRESULT", strCode);
             // setResult must come before finish so the caller's onActivityResult sees RESULT_OK
             // with the decoded text under "SCANRESULT".
             CaptureActivity.this.setResult(Activity.RESULT_OK, intent);
             CaptureActivity.this.finish();
             return true;
         }
         
     } 
     
     public class CustomDecodeResultQrFromAlbumRawProcesser extends KakaLibDecodeResultQrFromAlbumRawProcesser{

         public CustomDecodeResultQrFromAlbumRawProcesser(
                 KakaLibScanController scanController, FragmentActivity act) {
             super(scanController,act);
         }

         @Override
         public <T> boolean handleDecodeResult(T aDecodeResult,
                 KakaLibImageWrapper aImageWrapper) {
             return true;
         }
         
     }
     
     /**
      * Any exception thrown by the framework's teardown is swallowed here rather than propagated.
      */
     @Override
     public void onDestroy() {
    	 try
    	 {
         super.onDestroy();
    	 }catch(Exception ex){
    		 
    	 }
     }

}
