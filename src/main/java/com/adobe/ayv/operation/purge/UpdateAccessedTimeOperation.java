/*
 * Records that a purgeable was accessed at a given time. doWork logs the change, sets the new time
 * on the purgeable using the operation's _key, and then calls persist on it. The thread
 * description is the purgeable's id.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.operation.Operation;

/**
 * Updates the last accessed time of a purgeable and persists it.
 */
public class UpdateAccessedTimeOperation extends Operation<Void> {

    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime){
        super(true);

        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of purgeable (%s) to time %d", _purgeable.getId(), _lastAccessedTime);
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        return _purgeable.getId();
    }
}
