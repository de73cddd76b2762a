/*
 * Public contract for group management; newInstance is the factory and returns a GroupManagerImpl
 * bound to one cuuid. Most operations report only a result code through OnResultCallback.
 * getGroupMembers delivers parsed GroupMember objects, and the two join-request methods hand the
 * raw reply string to a CallCloudCallback.
 */
package com.yunos.cloudkit.group.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.group.GroupManagerImpl;

import org.json.JSONObject;

public abstract class GroupManager {
	public static GroupManager newInstance(String cuuid) {
		return new GroupManagerImpl(cuuid);
	}
	
	public abstract void createGroup(String groupName,String groupDesc,String cardName,String phoneNumber,String headImgUrl,OnResultCallback callback);
	public abstract void addGroupMember(String userPhone,String cardName,OnResultCallback listener);
	public abstract void deleteGroupMember(int menberId,OnResultCallback listener);
	public abstract void exitGroup(OnResultCallback listener);
	
	public abstract void getGroupMembers(GetGroupMembersCallback listener);
	public abstract void updateMemberInfo(int memberId,JSONObject userAttr,OnResultCallback listener);
	public abstract void changeAdministrator(int newAdminId,OnResultCallback listener);
	
	public abstract void requestAddMember(JSONObject userAttr,CallCloudCallback listener);
	public abstract void responseAddRequest(long requestId,int requestState,CallCloudCallback listener);
	
}
