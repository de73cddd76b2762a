/*
 * Sends group operations to the cloud: each method builds a JSON parameter object and passes it,
 * with a method string, to CloudDataCenter.instance().PushMessageToIdc. Every request goes through
 * the CallCloudCallback overload of callCloudCenter, which adds the cuuid given at construction.
 * OnResultCallback operations go through a second overload that reduces the reply to a result
 * code. getGroupMembers parses the reply into GroupMember objects, and the request methods pass
 * the raw reply string on.
 */
package com.yunos.cloudkit.group;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.group.api.GetGroupMembersCallback;
import com.yunos.cloudkit.group.api.GroupManager;
import com.yunos.cloudkit.group.api.GroupMember;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManagerImpl extends GroupManager {
	private static String TAG = GroupManagerImpl.class.getSimpleName();
	/**
	 * Group identifier written as "cuuid" into every request; set only by the constructor.
	 */
	private String mCuuid;
	public GroupManagerImpl(String cuuid) {
		mCuuid = cuuid;
	}
	
	@Override
	public void createGroup(String groupName, String groupDesc,
			String cardName, String phoneNumber, String headImgUrl,final OnResultCallback callback) {
		// groupType is always the string "100"; card name, phone number and head image URL are
		// nested inside "attr" rather than sent at top level.
		JSONObject params = new JSONObject();
		try {
			params
			.put("name", groupName)
			.put("groupType", "100")
			.put("description", groupDesc)
			.put("attr", 
					new JSONObject()
					.put("cardName", cardName)
					.put("phoneNumber", phoneNumber)
					.put("headImgUrl", headImgUrl));
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(ResponseCode.FAIL_PARAM);
		}
		
		callCloudCenter("idc.group.add", params, callback);
	}

	@Override
	public void addGroupMember(String userPhone,String cardName,final OnResultCallback callback) {
		JSONObject params = new JSONObject();
		try {
			// callCloudCenter puts cuuid again, replacing this entry with the same value.
			params.put("cuuid", mCuuid);
			params
			.put("phone", userPhone)
			.put("attr", 
					new JSONObject()
					.put("cardName", cardName));
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(ResponseCode.FAIL_PARAM);
		}
		 
		callCloudCenter("idc.group.adminAdduser", params, callback);
	}

	@Override
	public void deleteGroupMember(int menberId,final OnResultCallback callback) {
		JSONObject params = new JSONObject();
		try {
			// The member is identified by the server's "userId", the same value getGroupMembers
			// reads into mMemberId.
			params.put("userId", menberId);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(ResponseCode.FAIL_PARAM);
		}
		 
		callCloudCenter("idc.group.userDelete", params, callback);
	}

	@Override
	public void exitGroup(final OnResultCallback callback) {
		// No parameters of its own: the request carries only the cuuid added by callCloudCenter.
		JSONObject params = new JSONObject();
		callCloudCenter("idc.group.userExit", params, callback);
	}

	@Override
	public void getGroupMembers(final GetGroupMembersCallback callback) {
		JSONObject params = new JSONObject();
		try {
			callCloudCenter("idc.group.userList", params, new CallCloudCallback() {
				@Override
				public void onSuccess(String data) {
					ArrayList<GroupMember> members = new ArrayList<GroupMember>();

					try {
						// The reply must be a JSON array; if any element fails to parse, the whole
						// call fails with FAIL_PARAM and no partial list is delivered.
						JSONArray mArray = new JSONArray(data);
						for (int i = 0; i < mArray.length(); i++) {
							JSONObject mObject = mArray.getJSONObject(i);
							// attr is read as a string and parsed again. cardName and headImgUrl
							// come from it, and the other fields come from the member object
							// itself.
							JSONObject memberAttr = new JSONObject(mObject.getString("attr"));

							// Missing keys fall back to the opt defaults: 0 for userId, false for
							// both flags, and an empty string for text.
							GroupMember groupMember = new GroupMember(
									mObject.optInt("userId"),
									memberAttr.optString("cardName"),
									mObject.optBoolean("isManager"),
									mObject.optBoolean("isCurrentUser"),
									mObject.optString("phoneNumber"),
									memberAttr.optString("headImgUrl"));
							members.add(groupMember);
						}
						callback.onSuccess(members);

					} catch (JSONException e) {
						callback.onFail(ResponseCode.FAIL_PARAM);
					}
				}
				
				@Override
				public void onFail(int reponseCode) {
					callback.onFail(reponseCode);
				}
			});
		} catch (JSONException e) {
			callback.onFail(ResponseCode.FAIL_PARAM);
		}
	}

	@Override
	public void updateMemberInfo(int memberId, JSONObject userAttr,final OnResultCallback callback) {
		// A null attribute object is rejected with FAIL_PARAM and no request is sent.
		if (userAttr == null) {
			callback.onResult(ResponseCode.FAIL_PARAM);
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("attr", userAttr)
					.put("userId", memberId);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onResult(ResponseCode.FAIL_PARAM);
			}
			
			callCloudCenter("idc.group.userEdit", params, callback);
		}
	}

	@Override
	public void changeAdministrator(int newAdminId,final OnResultCallback callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("userId", newAdminId);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(ResponseCode.FAIL_PARAM);
		}
		
		callCloudCenter("idc.group.adminChange", params, callback);
	}
	
	/**
	 * Adds cuuid to the caller's params object itself and forwards the cloud reply unchanged to
	 * listener.
	 */
	private void callCloudCenter(String method, JSONObject params, final CallCloudCallback listener) throws JSONException {
		params.put("cuuid", mCuuid);
		CloudDataCenter.instance().PushMessageToIdc(method, params, new CallCloudCallback() {
			@Override
			public void onSuccess(String data) {
				listener.onSuccess(data);
			}
			
			@Override
			public void onFail(int reponseCode) {
				listener.onFail(reponseCode);
			}
		});
		
	}
	
/**
 * A successful reply is reported only as ResponseCode.SUCCESS, with its data dropped. A failure
 * passes its code through, and a JSONException while adding cuuid becomes FAIL_PARAM.
 */
private void callCloudCenter(String method, JSONObject params, final OnResultCallback callback) {
		
		try {
			callCloudCenter(method, params, new CallCloudCallback() {
				@Override
				public void onSuccess(String data) {
					 callback.onResult(ResponseCode.SUCCESS);
				}
				
				@Override
				public void onFail(int reponseCode) {
					callback.onResult(reponseCode);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(ResponseCode.FAIL_PARAM);
		}
		
	}

	 /**
	  * Not declared in GroupManager, so it is reachable only through a GroupManagerImpl reference;
	  * callback receives the raw reply string.
	  */
	 public void getGroupList(CallCloudCallback callback){
		 JSONObject object = new JSONObject();
		try {
			callCloudCenter("idc.group.groupList",object,callback);
		} catch (JSONException e) {
			
		}
	 }
	 

	 @Override
	 public void requestAddMember(JSONObject userAttr, CallCloudCallback listener){
		 try {
			JSONObject object = new JSONObject();
			object.put("attr", userAttr);
			callCloudCenter("idc.request.add",object,listener);
		} catch (JSONException e) {
			
		}
			
	 }
	 
	 @Override
	 public void responseAddRequest(long requestId,int requestState,CallCloudCallback listener){
		 try {
			JSONObject object = new JSONObject();
			object.put("requestId", requestId);
			object.put("requestState", requestState);
			callCloudCenter("idc.request.edit",object,listener);

		} catch (JSONException e) {
			
		}
	}
}
