/*
 * Empty singleton with an injectable no-argument constructor and no state or behaviour.
 */
package com.adobe.ayv.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }


}
