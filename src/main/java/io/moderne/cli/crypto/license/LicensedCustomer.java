/*
 * Holds a licensee name with an optional expiry date and an optional lease expiry, and converts
 * between that and the pipe-separated text that license keys sign. toString writes the text and
 * fromString reads it back. print gives a readable message that also shows the lease expiry.
 */
package io.moderne.cli.crypto.license;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import org.openrewrite.internal.lang.Nullable;

public class LicensedCustomer {
    /**
     * BASIC_ISO_DATE uses the yyyyMMdd form for both signing and parsing.
     */
    static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.BASIC_ISO_DATE;

    /**
     * Built-in customers with no expiry, created without any key text.
     */
    public static LicensedCustomer SAAS_CUSTOMER = new LicensedCustomer("Moderne SaaS", null);
    public static LicensedCustomer OSS_CUSTOMER = new LicensedCustomer("Free for Open Source", null);

    /**
     * The name of the licensed customer.
     */
    private final String name;
    /**
     * May be null in the case of an unlimited license
     */
    @Nullable
    private final LocalDate expiry;

    @Nullable
    private final Instant leaseExpiry;

    @Override
    public String toString() {
        // The leading "1" is the format version that fromString requires. For example, a name with
        // no expiry gives "1|Some Name".
        String s = "1|" + name;
        if (expiry != null) {
            return s + "|" + DATE_TIME_FORMATTER.format(expiry);
        }
        return s;
    }

    /**
     * The expiry uses a short date style in the default locale. The lease expiry is printed by
     * Instant.toString in ISO-8601 form.
     */
    public String print() {
        String licenseMsg = "Licensed to " + name;
        if (expiry != null) {
            licenseMsg += " until " + DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).format(expiry);
        }
        if (leaseExpiry != null) {
            licenseMsg += " (lease valid until " + leaseExpiry + ")";
        }
        return licenseMsg;
    }

    public static LicensedCustomer fromString(String customer) {
        // Fields after the third are ignored. Input with only "1" has no name field, so reading
        // fields[1] throws ArrayIndexOutOfBoundsException.
        String[] fields = customer.split("\\|");
        String version = fields[0];
        if (!version.equals("1")) {
            throw new IllegalArgumentException("Unexpected license format with version " + version + ". Please update to the latest CLI version.");
        }
        return new LicensedCustomer(
                fields[1],
                fields.length > 2 ? LocalDate.from(DATE_TIME_FORMATTER.parse(fields[2])) : null);
    }

    public LicensedCustomer(final String name, final LocalDate expiry) {
        this(name, expiry, null);
    }

    /**
     * A customer whose right to run comes from a lease, valid until {@code leaseExpiry}; the lease
     * expiry is not part of the signed text.
     */
    public LicensedCustomer(final String name, final @Nullable LocalDate expiry, final @Nullable Instant leaseExpiry) {
        this.name = name;
        this.expiry = expiry;
        this.leaseExpiry = leaseExpiry;
    }

    public String getName() {
        return this.name;
    }

    public LocalDate getExpiry() {
        return this.expiry;
    }
}
