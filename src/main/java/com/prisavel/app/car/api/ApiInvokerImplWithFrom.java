package com.prisavel.app.car.api;

import android.content.Context;

import com.prisavel.app.car.service.AccountService;

import java.util.Map;

/**
 * Invoker of the CRM API: the same protocol as ApiInvokerImpl with "from":"app" added to every
 * request. Pictures of both upload calls go to the CRM upload URL. It lists ApiInvoker itself
 * because the application's proxy takes only the interfaces this class declares.
 */
public class ApiInvokerImplWithFrom extends ApiInvokerImpl implements ApiInvoker {

	public ApiInvokerImplWithFrom(String yncrmUrl, String appId, String appKey, String yncrmUploadUrl,
			AccountService accountService, Context ctx) {
		super(yncrmUrl, appId, appKey, yncrmUploadUrl, yncrmUploadUrl, null, accountService, ctx);
	}

	@Override
	protected void fillEnvelope(Map<String, Object> envelope) {
		envelope.put("from", "app");
	}
}
