/*
 * Lists the kinds of model entity, each with a lower-camel string value, and maps an Entity
 * instance to its kind by its runtime type.
 */
package com.adobe.ayv.model.enums;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.Publication;

public enum EntityType {

    VIEW("view"),
    CARD_TEMPLATE("cardTemplate"),
    LAYOUT("layout"),
    ARTICLE("article"),
    BANNER("banner"),
    PUBLICATION("publication");

    private String _value;

    private EntityType(String value) {
        _value = value;
    }
    
    public static EntityType parse(Entity entity) {
        // Collection maps to VIEW, not to a COLLECTION constant; a null entity or any type not
        // listed fails every instanceof test and yields null.
        return entity instanceof Article ? ARTICLE 
                : entity instanceof Collection ? VIEW
                : entity instanceof CardTemplate ? CARD_TEMPLATE
                : entity instanceof Layout ? LAYOUT 
                : entity instanceof Banner ? BANNER 
                : entity instanceof Publication ? PUBLICATION 
                : null;
    }
}
