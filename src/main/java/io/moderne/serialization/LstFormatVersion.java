package io.moderne.serialization;

/**
 * The layouts an LST can be written in. V2 writes each Java type once and refers to later
 * occurrences by back reference, so reading it needs the back references substituted again.
 */
public enum LstFormatVersion {
    V1(1),
    V2(2),
    V3(3);

    private final int version;

    LstFormatVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public boolean requiresBackReferenceSubstitution() {
        // Only V2 needs substitution. V1 and V3 give false.
        return this == V2;
    }

    /**
     * @param version the number used in settings and file names, e.g. 3
     */
    public static LstFormatVersion fromVersion(int version) {
        for (LstFormatVersion v : values()) {
            if (v.version == version) {
                return v;
            }
        }
        // Unknown numbers, e.g. 4, fail rather than falling back to some other layout.
        throw new IllegalArgumentException("Unsupported LST format version " + version);
    }
}
