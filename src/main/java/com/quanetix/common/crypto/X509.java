/*
 * Translates RDN keywords to and from attribute OIDs through one two-column table, and writes a
 * subject Name into a DER builder. lookup and encode share that table: column 0 holds the keyword
 * and column 1 the OID. So lookup(key, 0) gives an OID and lookup(oid, 1) gives a keyword.
 */
package com.quanetix.common.crypto;

import java.util.Map;

/**
 * X.509 names and signature algorithm OIDs, as far as PKCS10 needs them.
 */
public final class X509 {

    public static final String OID_RSA_WITH_SHA256 = "1.2.840.113549.1.1.11";
    public static final String OID_RSA_WITH_SHA1 = "1.2.840.113549.1.1.5";
    public static final String OID_ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2";
    public static final String OID_ECDSA_WITH_SHA1 = "1.2.840.10045.4.1";

    /**
     * RDN keyword and OID pairs; the keywords are the ones X500Principal writes and reads.
     */
    private static final String[][] RDNS = {
        { "CN", "2.5.4.3" },
        { "C", "2.5.4.6" },
        { "L", "2.5.4.7" },
        { "ST", "2.5.4.8" },
        { "STREET", "2.5.4.9" },
        { "O", "2.5.4.10" },
        { "OU", "2.5.4.11" },
        { "DC", "0.9.2342.19200300.100.1.25" },
        { "UID", "0.9.2342.19200300.100.1.1" },
        { "EMAILADDRESS", "1.2.840.113549.1.9.1" },
    };

    private X509() {
    }

    /**
     * Looks key up in column from and answers the other column; an unknown key is answered as is,
     * so an OID without a keyword stays a dotted OID both ways.
     */
    private static String lookup(String key, int from) {
        for (String[] rdn : RDNS) {
            if (rdn[from].equals(key)) {
                return rdn[1 - from];
            }
        }
        return key;
    }

    public static String getRdnFromOid(String oid) {
        return lookup(oid, 1);
    }

    /**
     * Appends the Name: one SET with one type/value pair per map entry, in map order. C is a
     * PrintableString, DC and EMAILADDRESS are IA5Strings, the rest UTF8Strings.
     */
    public static DER.Builder encode(DER.Builder builder, Map<String, String> subject) {
        builder.beginSequence();
        // Each entry becomes its own single-valued RDN, so the Name has as many SETs as the map
        // has entries; an empty map gives an empty SEQUENCE.
        for (Map.Entry<String, String> entry : subject.entrySet()) {
            String type = entry.getKey();
            // The tag depends on the keyword alone, so a type given as a dotted OID is always
            // written as a UTF8String.
            byte tag = type.equals("C") ? (byte) 0x13
                     : (type.equals("DC") || type.equals("EMAILADDRESS")) ? (byte) 0x16 : (byte) 0x0C;
            // A key that isn't in the table reaches addOid unchanged, so it must already be a
            // dotted OID.
            builder.beginSet()
                   .beginSequence()
                   .addOid(lookup(type, 0))
                   .add(tag, entry.getValue())
                   .end()
                   .end();
        }
        // Closes the outer SEQUENCE opened above; every begin on the builder must pair with an
        // end.
        return builder.end();
    }
}
