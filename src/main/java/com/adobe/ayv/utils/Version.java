/*
 * An immutable three-part version. Parsing pads missing parts with zero. compareTo, equals and
 * hashCode all use only the three integers, so equal versions compare as 0 and hash alike.
 */
package com.adobe.ayv.utils;

/**
 * A "major.minor.patch" version number, ordered numerically (2015.10.0 comes after 2015.4.0).
 */
public class Version implements Comparable<Version> {

    private final int _major;
    private final int _minor;
    private final int _patch;

    public Version(int major, int minor, int patch) {
        _major = major;
        _minor = minor;
        _patch = patch;
    }

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    /**
     * Parses "2015.4.0"; missing parts count as 0 ("2015" is 2015.0.0).
     *
     * @throws NumberFormatException if a part is not a number or there are more than three
     */
    public static Version fromString(String version) {
        // split drops trailing empty parts, so "2015.4." parses like "2015.4". A leading or inner
        // empty part, as in ".4" or an empty string, fails in parseInt.
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            throw new NumberFormatException("Not a version: " + version);
        }
        int[] numbers = new int[3];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public int compareTo(Version other) {
        if (_major != other._major) {
            // The comparison uses < instead of subtraction, so extreme values cannot overflow the
            // result.
            return _major < other._major ? -1 : 1;
        }
        if (_minor != other._minor) {
            return _minor < other._minor ? -1 : 1;
        }
        return _patch < other._patch ? -1 : (_patch == other._patch ? 0 : 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: 2015.4.0 gives (2015*31+4)*31 = 1,936,539.
        return (_major * 31 + _minor) * 31 + _patch;
    }

    @Override
    public String toString() {
        // Always prints all three parts, so fromString("2015") prints as 2015.0.0.
        return _major + "." + _minor + "." + _patch;
    }
}
