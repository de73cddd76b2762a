/*
 * Sends APDU commands over a device connection as JSON payloads and blocks the caller until the
 * asynchronous callback answers. Each instance reserves a category from SnowballCateUtils when it
 * is constructed, passes it with every sendData call, and gives a slot back in close. openChannel
 * selects an applet either on the basic channel or after asking the card for a logical channel,
 * and records that channel in channelType. transmit then stamps that channel into each command's
 * class byte. The fields latch, result and isSuccess are shared by every request, so requests on
 * one instance go one after another, and each call replaces latch before sending.
 */
package com.yunos.cloudkit.devices.device.bluetoothdevice;

import android.util.Log;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class SnowballAPDU{
	DeviceConnection conn;
    int channelType = 0;//0 基本信道 逻辑信道 >1
    /**
     * Counted down by the current request's callback or error path; each public method awaits it
     * before returning result.
     */
    CountDownLatch latch;
    CountDownLatch latchLogic;
    /**
     * Holds the last response: the decoded response bytes on success, the ASCII digits of the
     * error code after onFail, or null when sending threw.
     */
    byte[] result = null;
    Boolean isSuccess = true;
    /**
     * Uses the first bound device's default connection, and falls back to device 0 from
     * DeviceManager when no device is bound.
     */
    public SnowballAPDU(){
    	List<Device> bindeddevices = DeviceManager.instance().getBindedDevices();
    	if(bindeddevices.isEmpty()){
    		conn = DeviceManager.instance().getDevice(0).getDefaultDeviceConnection();  
    	}else{
    		Log.e("apdu","bindeddevices:"+bindeddevices.toString());
    		conn = bindeddevices.get(0).getDefaultDeviceConnection();
    	}
    	// cate is -1 when all sixteen category slots are already taken.
    	cate = SnowballCateUtils.open();
    }
    
    public SnowballAPDU(DeviceConnection connection){
    	conn = connection;
    	cate = SnowballCateUtils.open();
    }
    
    /**
     * A value of 0 for i selects aid on the basic channel; any other value first opens a logical
     * channel and then selects aid on it. The card's response bytes are returned, or whatever the
     * failure path stored in result.
     */
    public byte[] openChannel(byte[] aid,int i) throws Exception {
    	channelType = i;
    	instance_id = aid;
    	latch = new CountDownLatch(1);
    	String APDU;
    	if(i == 0){
    		// SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc as two hex digits, the AID in
    		// hex and Le 00; for a 7-byte AID, Lc is "07".
    		APDU = "00A40400"+String.format("%02X", aid.length)+new String(ByteHelperUtil.toHexString(aid))+"00";
    	    // The request is sent from a new thread while this thread blocks on latch below.
    	    new Thread(){
    			@Override
				public void run() {
    				try{
    	    			JSONObject jObj = new JSONObject();
    	    			jObj.put("apdu", APDU);    			
    	    			conn.sendData(jObj, cate, new SendDataCallback(cate) {
        					public void onSuccess(String mContent) {
        						isSuccess = true;
        						try {
        							JSONObject json = new JSONObject(mContent);
            						if(json.has("content")){
            							// The reply carries the response as a hex string under
            							// content.apdu, and it is decoded here into bytes.
            							result = ByteHelperUtil.hexStringToByteArray(json.getJSONObject("content").getString("apdu"));
            							
            						}
            						StringBuilder stringBuilders = new StringBuilder();
            						for (byte byteChar : result)
            						    stringBuilders.append(String.format("%02X", byteChar));
								} catch (Exception e) {
									e.printStackTrace();
								}
    			    			latch.countDown();
        						}
        					
        					@Override
        					public void onFail(int code) {
        						isSuccess = false;
        						// On failure, result holds the decimal error code as text bytes,
        						// so code 12 gives the two bytes of "12".
        						result = ("" + code).getBytes();
        						latch.countDown();
        					}
        				});
    			}catch(Exception e){
    				e.printStackTrace();
    				isSuccess = false;
    				result = null;
    				latch.countDown();
    			}
    		}}.start();
    		
    		try{
    			latch.await();
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			// Both outcomes return result, so the caller can tell success from failure only by
    			// its content.
    			return (isSuccess)?result:result;
    		}
    	}else{
    		//获取逻辑信道
    		APDU = "0070000001";
    		try{
    			JSONObject jObj = new JSONObject();
    			jObj.put("apdu", APDU);    			
    			conn.sendData(jObj, cate, new SendDataCallback(cate) {
					public void onSuccess(String mContent) {					
						byte[] bb = null;
						try {
							JSONObject json = new JSONObject(mContent);
							if(json.has("content")){
								// This reply is kept as the ASCII characters of the hex string
								// rather than decoded, so the checks below index characters.
								bb=json.getJSONObject("content").getString("apdu").getBytes();								
							}
						}catch(Exception e){
							e.printStackTrace();
						}										
						// Characters 2 to 5 must read 9000, the status word after the two-digit
						// channel number. A reply of "019000" passes, while any other reply with
						// content ends the request with its raw text as result.
						if(bb!=null&&bb.length>=6&&new String(bb,2,4).equalsIgnoreCase("9000")){
							Log.e("apdu","SendDataCallback logic Callback onSuccess OK");			
						}else if(bb!=null){
							isSuccess = false;
							result = bb;
							latch.countDown();
							return;
						}
						// The channel comes from the second character, so "019000" gives channel
						// 1; with no content, the channel stays at the value passed in i.
						if(bb!=null&&bb.length>=2)
							channelType = bb[1]-'0';
						//打开
						String APDU = "0"+channelType+"A40400"+String.format("%02X", instance_id.length)+new String(ByteHelperUtil.toHexString(instance_id))+"00";
						try{
		    			JSONObject jObj = new JSONObject();
		    			jObj.put("apdu", APDU);    			
		    			// The nested send reuses this instance's category, and only its callbacks
		    			// or a send failure release latch.
		    			conn.sendData(jObj, SnowballAPDU.this.cate, new SendDataCallback(SnowballAPDU.this.cate) {
        					public void onSuccess(String mContent) {
        						isSuccess = true;
        						try {
        							JSONObject json = new JSONObject(mContent);
            						if(json.has("content")){
            							result = ByteHelperUtil.hexStringToByteArray(json.getJSONObject("content").getString("apdu"));
            							
            						}
            						StringBuilder stringBuilders = new StringBuilder();
            						for (byte byteChar : result)
            						    stringBuilders.append(String.format("%02X", byteChar));
								} catch (Exception e) {
									e.printStackTrace();
								}
    			    			latch.countDown();
        						}
        					
        					@Override
        					public void onFail(int code) {
        						isSuccess = false;
        						result = ("" + code).getBytes();
        						latch.countDown();
        					}
        				});
    			}catch(Exception e){
    				e.printStackTrace();
    				isSuccess = false;
    				result = null;
    				latch.countDown();
    			}
		}

		@Override
		public void onFail(int code) {
			Log.e("apdu","SendDataCallback logicCallback onFail:"+code);
			isSuccess = false;
			result = (""+code).getBytes();
			latch.countDown();
			}
		});
    		}catch(Exception e){
    			e.printStackTrace();
    			isSuccess = false;
    			result = null;
    			latch.countDown();
    		}
    					
    		try{
    			latch.await();
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			return (isSuccess)?result:result;
    		}
    	}
    }

    /**
     * The open channel is written into the class byte of apdu in place, so the caller's array
     * changes. The command is then sent as hex, and the call blocks for the reply.
     */
    public byte[] transmit(byte[] apdu) throws Exception{
    	latch = new CountDownLatch(1);
        apdu[0] = setChannelToClassByte(apdu[0], channelType);  		
    	try{
			JSONObject jObj = new JSONObject();
			jObj.put("apdu", ByteHelperUtil.toHexString(apdu));    			
			conn.sendData(jObj, cate, new SendDataCallback(cate) {
			public void onSuccess(String mContent) {
				isSuccess = true;
				try {
					JSONObject json = new JSONObject(mContent);
					if(json.has("content")){
						result = ByteHelperUtil.hexStringToByteArray(json.getJSONObject("content").getString("apdu"));			
					}
					StringBuilder stringBuilders = new StringBuilder();
					for (byte byteChar : result)
						stringBuilders.append(String.format("%02X", byteChar));
				} catch (Exception e) {
					e.printStackTrace();
				}
				latch.countDown();
    			}

			@Override
			public void onFail(int code) {
				isSuccess = false;
				result = ("" + code).getBytes();
				latch.countDown();
			}
		});
	}catch(Exception e){
		e.printStackTrace();
		// A send error is logged and rethrown before latch is awaited.
		throw e;
	}
				
	try{
		latch.await();
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		return (isSuccess)?result:result;
	}
    }
    
    /**
     * Encodes the channel number into CLA. With mMaxChannelType at its initial 4, the number must
     * be below 4 and replaces the low two bits, so CLA 0x80 with channel 2 gives 0x82.
     */
    private byte setChannelToClassByte(byte cla, int channelNumber) {
        byte newCla;
        if (4 == mMaxChannelType) {
            if (channelNumber >= 4 ) {
                throw new IllegalArgumentException("Channel number must be within [0..19]");
            }
            // b1 and b2 define the channel number
            newCla = (byte) ((cla & 0xFC) | channelNumber);
        } else if (20 == mMaxChannelType) {
            // maxChannel is 20
            if (channelNumber < 4) {
                // b1 and b2 define the channel number
                newCla = (byte) ((cla & 0xBC) | channelNumber);
            } else if (channelNumber < 20) {
                // Channels 4 to 19 set bit 0x40 and put the number minus 4 in the low four bits,
                // so CLA 0x00 with channel 5 gives 0x41.
                newCla = (byte) (((cla & 0xB0) | 0x40) | (channelNumber - 4));
                // If the original CLA had either bit of 0x0C set, 0x20 is added, so CLA 0x0C with
                // channel 5 gives 0x61.
                if ((cla & 0x0C) != 0) {
                    newCla |= 0x20;
                }
            } else {
                throw new IllegalArgumentException("Channel number must be within [0..19]");
            }
        } else {
            throw new IllegalArgumentException("Max Channel number Type is neither 4 nor 20");
        }

        return newCla;
    }
    
    /**
     * On the basic channel this sends a fixed SELECT command, and otherwise sends MANAGE CHANNEL
     * close for channelType. It then waits for the reply and releases a category slot.
     */
    public void close() throws Exception{
    	latch = new CountDownLatch(1);
    	String APDU;
    	if(channelType == 0){
    		APDU = "00A4040008A00000015100000000";
    	}else{
    		// Channel 2 gives "02708002": CLA carries the channel, and P2 names the channel to
    		// close as two hex digits.
    		APDU = "0"+channelType+"7080"+String.format("%02X", channelType);
    	}
    	try{
			JSONObject jObj = new JSONObject();
			jObj.put("apdu", APDU);    			
			conn.sendData(jObj, cate, new SendDataCallback(cate) {
			public void onSuccess(String mContent) {
				isSuccess = true;
				try {
					JSONObject json = new JSONObject(mContent);
					if(json.has("content")){
						result = ByteHelperUtil.hexStringToByteArray(json.getJSONObject("content").getString("apdu"));			
					}
					StringBuilder stringBuilders = new StringBuilder();
					for (byte byteChar : result)
						stringBuilders.append(String.format("%02X", byteChar));
				} catch (Exception e) {
					e.printStackTrace();
				}
				latch.countDown();
    		}

			@Override
			public void onFail(int code) {
				Log.e("apdu","SendDataCallback onFail:"+code);
				isSuccess = false;
				result = (""+code).getBytes();
				latch.countDown();
			}
		});
	}catch(Exception e){
		e.printStackTrace();
		throw e;
	}	
    // The slot is freed only after the reply arrives; an interrupt here propagates out of close.
    latch.await();
    // SnowballCateUtils.close frees the first occupied slot in its table.
    SnowballCateUtils.close();
    }
    /**
     * The AID that openChannel stores for the SELECT sent once a logical channel is granted.
     */
    byte[] instance_id;
	int cate = 0;
	/**
	 * Chooses which CLA encoding setChannelToClassByte uses; only 4 and 20 are accepted.
	 */
	private int mMaxChannelType = 4;
	private static final String TAG = SnowballAPDU.class.getSimpleName();
	private final boolean DEBUG = false;

}
