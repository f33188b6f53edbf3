/*
 * Describes one manifest file with its href, MD5, length and priority, and sorts files by
 * priority.
 */
package com.adobe.ayv.model.vo;

/**
 * One file listed in a manifest. The natural order is the download order: lower priority values
 * first. Equality is identity, since each manifest entry is one object.
 */
public class Resource implements Comparable<Resource> {
    public String href;
    public String md5;
    public long length;
    public int priority;

    @Override
    public int compareTo(Resource other) {
        // Compares rather than subtracts, so extreme priorities cannot overflow; for example
        // priority 1 against 3 gives -1.
        return priority < other.priority ? -1 : (priority == other.priority ? 0 : 1);
    }
}
