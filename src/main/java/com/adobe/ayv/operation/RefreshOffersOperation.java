/*
 * Operation that asks the injected entitlement service to refresh offers for one content element,
 * with performance logging around the call.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress> {
	@Inject
	EntitlementService _entitlementService;

	private final ContentElement<?> _element;

	public RefreshOffersOperation(ContentElement<?> element) {
		super(false);
		_element = element;
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
		// If refreshOffers throws, the "Done" line is skipped and the throwable leaves doWork.
		_entitlementService.refreshOffers(_element);
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
	}
}
