/*
 * Maps model entities to versioned JSON media type strings. getMimeType tests the entity against
 * each model type in a fixed order and returns the matching public static constant. It is an
 * instance method although it reads only static fields, and the class is an injectable singleton.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes {
	public static String PUBLICATION    = "application/vnd.adobe.publication+json; version=1";
	public static String VIEW           = "application/vnd.adobe.view+json; version=1";
	public static String VIEW_ELEMENTS  = "application/vnd.adobe.viewelements+json; version=1";
	public static String LAYOUT         = "application/vnd.adobe.layout+json; version=1";
	public static String ARTICLE        = "application/vnd.adobe.article+json; version=1";
	public static String PRODUCT_IDS    = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER         = "application/vnd.adobe.banner+json; version=1";
    public static String CARD_TEMPLATE  = "application/vnd.adobe.cardtemplate+json; version=1";

	@Inject
	public VersionedEntityMimeTypes() {
	}
	
	/**
	 * The first matching instanceof wins, and a Collection gets the VIEW type. A null entity fails
	 * every test and, like any unlisted type, logs an error and returns null, so callers must
	 * handle a null result.
	 */
	public String getMimeType(Entity entity) {
		String mimeType = null;
		if (entity instanceof Publication) {
			mimeType = PUBLICATION; 
		} else if (entity instanceof Collection) {
			mimeType = VIEW;
		} else if (entity instanceof Layout) {
			mimeType = LAYOUT;
		} else if(entity instanceof Article) {
			mimeType = ARTICLE;
        } else if (entity instanceof Banner) {
            mimeType = BANNER;
        } else if (entity instanceof CardTemplate) {
            mimeType = CARD_TEMPLATE;
        } else {
			DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
		}
		
		return mimeType;
	}
}
