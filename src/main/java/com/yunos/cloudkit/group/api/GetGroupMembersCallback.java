/*
 * Receives either the parsed member list or a failure code from getGroupMembers.
 */
package com.yunos.cloudkit.group.api;

import com.yunos.cloudkit.api.callback.ResponseCode;

import java.util.List;

public interface GetGroupMembersCallback extends ResponseCode {
	void onSuccess(List<GroupMember> members);
	void onFail(final int reponseCode);
}
