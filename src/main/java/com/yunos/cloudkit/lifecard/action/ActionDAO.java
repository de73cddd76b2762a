/*
 * Records card view actions as rows in the local action table and updates or deletes those rows by
 * act_id. saveAction fills a ContentValues row with a fresh UUID, the action's integer code, the
 * current time, the content, the owner, the NOWDATAINFO table code and the NowData's data_id. It
 * then passes that row to inserActToDataBase through the CardDBAdapter singleton. All three
 * storage helpers catch exceptions and log them, and outcomes are logged only in debug mode, so
 * callers never learn whether a write succeeded.
 */
package com.yunos.cloudkit.lifecard.action;

import android.content.ContentValues;
import android.content.Context;

import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.lifecard.model.ActionInfo;
import com.yunos.cloudkit.lifecard.now.data.NowData;
import com.yunos.cloudkit.lifecard.storage.ActionField;
import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.UUIDUtils;

public class ActionDAO {

	private static final String TAG = ActionDAO.class.getSimpleName();

	/**
	 * A null data returns without writing anything. action must be non-null because its code is
	 * read unconditionally.
	 */
	public static void saveAction(Context context,ActionType action,NowData data,String ownerid,String actcontent) {
		
		if (data == null ) {
			return;
		}
		
		
		// Wall-clock milliseconds at save time, stored as stime.
		long stime = System.currentTimeMillis();		
		
		
		ContentValues initalValues = new ContentValues();	
		String actid = UUIDUtils.newId();
		initalValues.put(ActionField.act_id.name(), actid);		
		initalValues.put(ActionField.act_type.name(), action.getTypeValue());		
		initalValues.put(ActionField.stime.name(), stime);		
		initalValues.put(ActionField.content.name(), actcontent);		
		initalValues.put(ActionField.ownerid.name(), ownerid);		
		// rel_id holds data_id, and tableid records that this id belongs to NowData (code 4).
		initalValues.put(ActionField.tableid.name(), TableId.NOWDATAINFO.getTypeValue());		
		initalValues.put(ActionField.rel_id.name(), data.data_id);		
		
		
		CardDBAdapter adapter = CardDBAdapter.instance(context);
		inserActToDataBase(adapter, initalValues);
		
		
	}  
 	
	
	  
    /**
     * Deletes rows whose act_id matches, passing the id as a bound argument rather than splicing
     * it into the clause. A count of 0 is only logged, so an unknown id is silently ignored.
     */
    public static void deleteActById(CardDBAdapter dbAdapter,String actId){
    	
    	if (YunOSCloudKit.isDebugModeOn()) {
    		CKLOG.Debug(TAG, "  to  delete act_id:" + actId);
		}
    	
    	 try{   		 	    		 
    		 int countOfDeleted = ActionInfo.delete(ActionField.act_id + "=?",
    				 new String[] { actId }, dbAdapter);

    		 if(countOfDeleted <= 0){
    			 if (YunOSCloudKit.isDebugModeOn()) {
    				 CKLOG.Debug(TAG, "actId:" + actId + " fail  to  delete database"); 
				}   			 
    		 }else{
    			 if (YunOSCloudKit.isDebugModeOn()) {
    				 CKLOG.Debug(TAG, "actId:" + actId + " success  to  delete database");
				}	
    		 }   			 
    		 
    	 }catch(Exception e){
    		 
    		 CKLOG.Error(TAG, "Exception  in  delete database:" + e.getMessage());   	
    		 
    	 }
    	
    	
    } 
	  
	  
	
	/**
	 * A negative row id from ActionInfo.insert is treated as failure. Both outcomes are logged
	 * only in debug mode, and exceptions are logged and swallowed.
	 */
	public static void inserActToDataBase(CardDBAdapter adapter,ContentValues initalValues) {
		
		if ( YunOSCloudKit.isDebugModeOn() ) {
			CKLOG.Debug(TAG, "inserActToDataBase");
		}
		 
		       try {  

		            
				   long row_id = ActionInfo.insert(null,  
						    initalValues, adapter);
						            
				   
				   
				   if(row_id < 0){
					   
					   if ( YunOSCloudKit.isDebugModeOn() ) {
							CKLOG.Debug(TAG, "act fail  to  insert database");
					   }
				   }else{
					   if ( YunOSCloudKit.isDebugModeOn() ) {
							CKLOG.Debug(TAG, "act success  to  insert database");
					   }	   
				   }
				   
				   

		 
		        } catch (Exception e) {  
		   
		            CKLOG.Error(TAG, "Exception  in  insert database:" + e.getMessage()); 
		 
		        }                       
	}
	
	/**
	 * 更新到数据库
	 */
	public static void updateActToDataBase(CardDBAdapter adapter,ContentValues updateValues) {
		
		if ( YunOSCloudKit.isDebugModeOn() ) {
			CKLOG.Debug(TAG, "updateActToDataBase");
		}
		 
		       try {  

		            
				   // updateValues must carry act_id. It both selects the row to update and is
				   // written back with the same value.
				   String act_id = updateValues.getAsString(ActionField.act_id.name());
				   
				   int countOfUpdated =  ActionInfo.update(updateValues, ActionField.act_id + "=?",
		             new String[] {act_id}, adapter);
				            
				   
				   
				   // Zero updated rows, for example an unknown act_id, is logged as failure but
				   // otherwise ignored.
				   if(countOfUpdated <= 0){
					   
					   if ( YunOSCloudKit.isDebugModeOn() ) {
							CKLOG.Debug(TAG, "actId:" + act_id + " fail  to  update database");
					   }
				   }else{
					   if ( YunOSCloudKit.isDebugModeOn() ) {
							CKLOG.Debug(TAG, "actId:" + act_id + " success  to  update database");
					   }	   
				   }
				   
				   

		 
		        } catch (Exception e) {  
		   
		            CKLOG.Error(TAG, "Exception  in  update database:" + e.getMessage()); 
		 
		        }                       
	}
 	
}
