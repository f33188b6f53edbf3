/*
 * Keeps analytics values in a concurrent map whose keys are the subclass prefix plus a short key,
 * so each subclass writes into its own namespace. Subclasses fill it through setData and hand the
 * whole map out through getMapForObject.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {
    protected Map<String, Object> _metrics = new ConcurrentHashMap<String, Object>();

    abstract public String getPrefix();

    public Object getData(@NonNull String key) {
        return _metrics.get(getPrefix() + key);
    }

    protected void setData(@NonNull String key, @Nullable Object value) {
        // A null value or a whitespace-only String removes the key instead, which also keeps nulls
        // out of the ConcurrentHashMap, since it rejects them.
        if (value != null && (!(value instanceof String) || !((String) value).trim().isEmpty())) {
            _metrics.put(getPrefix() + key, value);
        } else {
            _metrics.remove(getPrefix() + key);
        }
    }

    protected void clearMetrics() {
        _metrics.clear();
    }

    public Map<String, Object> getMapForObject() {
        return _metrics;
    }

    public String getPageName() {
        Object obj = getData("name");
        return (obj instanceof String ? (String) obj : null);
    }
}
