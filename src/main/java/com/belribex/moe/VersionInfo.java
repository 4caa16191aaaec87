package com.belribex.moe;

/**
 * A version name such as "2.10.1", ordered part by part as numbers ("2.10" is after "2.9");
 * a missing part counts as 0, so "2.1" equals "2.1.0".
 */
public final class VersionInfo implements Comparable<VersionInfo> {

    private final int[] parts;

    public VersionInfo(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Only the digits of a part count, e.g. "3-beta" is 3.
            String digits = texts[i].replaceAll("\\D", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(VersionInfo other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
