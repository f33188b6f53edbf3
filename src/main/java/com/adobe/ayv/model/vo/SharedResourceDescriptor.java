package com.adobe.ayv.model.vo;

/**
 * A set of files shared across articles; selfHref is the href of its manifest.json.
 */
public class SharedResourceDescriptor extends EntityDescriptor {
}
