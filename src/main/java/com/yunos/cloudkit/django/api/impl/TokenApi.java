/*
 * Declares token retrieval, as a response object or a string, and a nested callback that receives
 * the server time.
 */
package com.yunos.cloudkit.django.api.impl;

import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.module.resp.TokenResp;

public interface TokenApi {
	TokenResp getToken(boolean bForces);

	interface OnGotServerTimeListener {
		void onGotServerTime(long serverTime);
	}
	public String getTokenString() throws DjangoClientException;
}
