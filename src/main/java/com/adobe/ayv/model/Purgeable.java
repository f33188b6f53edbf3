/*
 * Contract for objects that own operations, record a last-access time under a modification key and
 * can persist themselves.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.utils.ModificationKey;

import java.sql.SQLException;

public interface Purgeable extends OperationOwner {
    void setLastAccessedTime(ModificationKey key, long accessTime);
    long getLastAccessedTime();
    String getId();
    String getLocalStorageId();
    public void persist() throws SQLException;
}
