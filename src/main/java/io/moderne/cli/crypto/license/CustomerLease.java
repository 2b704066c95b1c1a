package io.moderne.cli.crypto.license;

import java.time.Instant;

import lombok.Value;

/**
 * A license lease granted by a tenant: the customer it names, and until when it may be used.
 */
@Value
public class CustomerLease {
    String name;

    Instant leaseExpiry;

    public String print() {
        return "Licensed to " + name + " (lease valid until " + leaseExpiry + ")";
    }

    public LicensedCustomer toLicensedCustomer() {
        // A lease has nothing for the middle argument, so null is passed. The lease expiry carries
        // over.
        return new LicensedCustomer(name, null, leaseExpiry);
    }
}
