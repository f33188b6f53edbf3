/*
 * An injectable singleton with no fields and no behaviour, so a dependency on it can be met
 * without doing anything.
 */
package com.adobe.ayv.placeholder.peekaboo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Placeholder for a feature that is not part of this app: the collection view controller asks
 * for it, but nothing uses it.
 */
@Singleton
public class PeekabooManager
{
    @Inject
    public PeekabooManager()
    {
    }
}
