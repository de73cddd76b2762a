/*
 * Data holder for one member parsed by getGroupMembers; mPhotoUrl is filled from the member's
 * headImgUrl attribute, and every field is public and mutable.
 */
package com.yunos.cloudkit.group.api;

public class GroupMember {
	public int mMemberId;
	public String mCardName;
	public boolean mIsManager;
	public boolean mIsCurrentUser;
	public String mPhoneNumber;
	public String mPhotoUrl;

	public GroupMember(int id, String cardName, boolean isManager,
			boolean isCurrentUser, String phoneNumber, String photoUrl) {
		mMemberId = id;
		mCardName = cardName;
		mIsManager = isManager;
		mIsCurrentUser = isCurrentUser;
		mPhoneNumber = phoneNumber;
		mPhotoUrl = photoUrl;
	}
}
