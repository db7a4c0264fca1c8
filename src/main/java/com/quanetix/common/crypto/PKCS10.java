/*
 * Builds, signs, parses and checks PKCS#10 certificate signing requests. A request is either built
 * from a public key and the setters for subject, alternative names and challenge password, then
 * signed with sign() and written with exportDer(), or read from DER by the byte-array constructor
 * and checked with verifySignature(). Both paths meet in the info bytes: sign() keeps the encoding
 * it signed, the parser keeps the encoding it read, and verification runs over those stored bytes.
 * encodeCertificationRequestInfo and the parsing constructor must keep the same element order,
 * since the parser reads only that layout.
 */
package com.quanetix.common.crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class PKCS10 {

    private PublicKey publicKey;
    /**
     * Alternative DNS names and IP addresses; null means none of that kind, and a parsed request
     * leaves them null when its list is empty.
     */
    private String[] dns;
    private InetAddress[] ip;
    private String challengePassword;
    private byte[] signature;
    /**
     * Signature algorithm OID, set by parsing or by sign(); verifySignature and exportDer read it,
     * so a request built from a key must be signed first.
     */
    private String signHashOid;
    /**
     * The encoded CertificationRequestInfo that the signature covers, as parsed or signed.
     */
    private byte[] info;

    /**
     * Subject attributes keyed by attribute name; a second value for the same name replaces the
     * first.
     */
    private Map<String,String> subject = new HashMap<>();

    public PKCS10(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Parses a DER request. The layout read here must match encodeCertificationRequestInfo:
     * subject, key, then an optional [0] attribute block with the extension request, the
     * challenge password, or both in that order.
     */
    public PKCS10(byte[] der) throws InvalidKeySpecException, UnknownHostException {
        // The first parser only captures the complete CertificationRequestInfo element, tag and
        // length included, as the exact bytes the signature covers; the second parser walks the
        // same bytes field by field.
        DER.Parser infoParser = new DER.Parser(der);
        infoParser.beginSequence();
        info = infoParser.getFullTag();
        DER.Parser parser = new DER.Parser(der);
        parser.beginSequence();
        parser.beginSequence();
        parser.getBigInteger(); // version;
        parser.beginSequence();
        // Each RDN is a SET holding one SEQUENCE of OID and value, and only that pair is read; the
        // do-while reads one RDN before testing for the end of the name.
        do {
            parser.beginSet();
            parser.beginSequence();
            String oid = parser.getOid();
            String value = parser.getString();
            // Two RDNs of the same type keep only the later value, since the map key comes from
            // X509.getRdnFromOid.
            subject.put(X509.getRdnFromOid(oid), value);
            parser.end();
            parser.end();
        } while (!parser.endOfBlock());
        parser.end();
        // The whole SubjectPublicKeyInfo element is kept, because X509EncodedKeySpec below expects
        // that full encoding.
        byte[] publicKeyEncoded = parser.getFullTag();
        if (parser.isTag((byte) 0xA0)) {
            parser.begin((byte) 0xA0);
            // The extension request is written only with alternative names, so the block may be
            // empty or hold the challenge password alone.
            if (parser.isTag((byte) 0x30) && !parser.isSequenceWithOid("1.2.840.113549.1.9.7")) {
                parser.beginSequence();
                parser.checkOid("1.2.840.113549.1.9.14");
                parser.beginSet();
                parser.beginSequence();
                parser.beginSequence();
                parser.checkOid("2.5.29.17");
                parser.beginOctetString();
                parser.beginSequence();
                ArrayList<String> dnsList = new ArrayList<>();
                // All DNS entries (tag 0x82) are read before all IP entries (tag 0x87), the order
                // in which the encoder writes them.
                while (parser.isTag((byte) 0x82)) {
                    dnsList.add(parser.getString((byte) 0x82));
                }
                if (!dnsList.isEmpty()) {
                    dns = new String[dnsList.size()];
                    dnsList.toArray(dns);
                }
                ArrayList<InetAddress> ipList = new ArrayList<>();
                while (parser.isTag((byte) 0x87)) {
                    // InetAddress.getByAddress accepts 4 or 16 bytes and throws
                    // UnknownHostException for other lengths, which this constructor passes on.
                    ipList.add(InetAddress.getByAddress(parser.getTagBytes((byte) 0x87)));
                }
                if (!ipList.isEmpty()) {
                    ip = new InetAddress[ipList.size()];
                    ipList.toArray(ip);
                }
                // Six ends close, innermost first, the name sequence, octet string, two sequences,
                // set and attribute sequence opened above.
                parser.end();
                parser.end();
                parser.end();
                parser.end();
                parser.end();
                parser.end();
            }
            if (parser.isTag((byte) 0x30)) {
                parser.beginSequence();
                parser.checkOid("1.2.840.113549.1.9.7");
                parser.beginSet();
                challengePassword = parser.getString();
                parser.end();
                parser.end();
            }
            parser.end();
        }
        parser.end();
        parser.beginSequence();
        // The signature AlgorithmIdentifier: its OID, then an element skipped with skipNull.
        signHashOid = parser.getOid();
        parser.skipNull();
        parser.end();
        signature = parser.getBitString();
        parser.end();
        // The key type is not recorded, so RSA is tried first and EC second; if both reject the
        // encoding, the EC exception propagates.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyEncoded);
        KeyFactory keyFactory = SystemProvider.KeyFactory.getInstance("RSA");
        try {
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException ex) {
            keyFactory = SystemProvider.KeyFactory.getInstance("EC");
            publicKey = keyFactory.generatePublic(keySpec);
        }
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Pair order follows HashMap iteration, not the order in which the RDNs were parsed or set.
     * Values are escaped as RFC 2253 asks.
     */
    public X500Principal getSubject() {
        // Example: an entry CN with value " a#b" is written as CN=\ a\#b; the regex puts a
        // backslash before each listed character and before a leading or trailing space.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> entry : subject.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue().replaceAll("[,=+<>#;\\\\\"]|^ | $", "\\\\$0"));
        }
        return new X500Principal(sb.toString());
    }

    /**
     * Verifies the CSR's signature.
     */
    public void verifySignature() throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        String sigName;
        // Any key not reported as RSA is treated as EC, and the OID must belong to that family; an
        // RSA OID with an EC key gives IllegalArgumentException.
        if (publicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
            String hashType;
            if (signHashOid.equalsIgnoreCase(X509.OID_RSA_WITH_SHA256)) {
                hashType = "SHA256";
            } else if (signHashOid.equalsIgnoreCase(X509.OID_RSA_WITH_SHA1)) {
                hashType = "SHA1";
            } else {
                throw new IllegalArgumentException("Unsupported hash type");
            }
            sigName = hashType + "withRSA";
        } else {
            String hashType;
            if (signHashOid.equalsIgnoreCase(X509.OID_ECDSA_WITH_SHA256)) {
                hashType = "SHA256";
            } else if (signHashOid.equalsIgnoreCase(X509.OID_ECDSA_WITH_SHA1)) {
                hashType = "SHA1";
            } else {
                throw new IllegalArgumentException("Unsupported hash type");
            }
            sigName = hashType + "withECDSA";
        }
        Signature sig = Signature.getInstance(sigName);
        sig.initVerify(publicKey);
        // The signed bytes are those parsed or signed, whatever their own encoding.
        sig.update(info);
        // A mismatch is raised as SignatureException instead of being returned, so callers only
        // need to catch.
        if (!sig.verify(signature)) {
            throw new SignatureException("Verification failed");
        }
    }
    
    /**
     * The arrays are stored as given; set them before sign(), because later changes reach
     * exportDer but not the signed info bytes.
     */
    public void setAlternativeSubjectName(String[] dns, InetAddress[] ip) {
        this.dns = dns;
        this.ip = ip;
    }

    public void setSubjectName(String type, String name) {
        subject.put(type, name);
    }

    /**
     * Written as a PrintableString (tag 0x13) inside the [0] attribute block.
     */
    public void setChallengePassword(String challengePassword) {
        this.challengePassword = challengePassword;
    }

    /**
     * Signs the request with the given private key.
     *
     * @param key the given private key
     * @param hashType the given hash type ("SHA1", "SHA256")
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public void sign(PrivateKey key, String hashType) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        String sigName;
        // hashType must be exactly "SHA1" or "SHA256", case included; for example an RSA key with
        // "SHA256" records the RSA SHA-256 OID and uses "SHA256withRSA", while non-RSA keys take
        // the ECDSA branch.
        if (key.getAlgorithm().equalsIgnoreCase("RSA")) {
            if (hashType.equals("SHA256")) {
                signHashOid = X509.OID_RSA_WITH_SHA256;
            } else if (hashType.equals("SHA1")) {
                signHashOid = X509.OID_RSA_WITH_SHA1;
            } else {
                throw new IllegalArgumentException("Unsupported hash type");
            }
            sigName = hashType + "withRSA";
        } else {
            if (hashType.equals("SHA256")) {
                signHashOid = X509.OID_ECDSA_WITH_SHA256;
            } else if (hashType.equals("SHA1")) {
                signHashOid = X509.OID_ECDSA_WITH_SHA1;
            } else {
                throw new IllegalArgumentException("Unsupported hash type");
            }
            sigName = hashType + "withECDSA";
        }
        Signature sig = Signature.getInstance(sigName);
        sig.initSign(key);
        // The encoding is kept in info so verifySignature checks the same bytes; exportDer
        // re-encodes the fields, so they must not change after this call.
        info = toBeSigned();
        sig.update(info);
        signature = sig.sign();
    }

    private DER.Builder encodeCertificationRequestInfo(DER.Builder builder) {
        // Version 0 is the only value written; the parser reads and discards it.
        builder .beginSequence()
                .addInteger(0L);
        // X509.encode appends the subject Name and returns the builder, so the key's encoded
        // SubjectPublicKeyInfo follows it directly.
        X509.encode(builder, subject)
                .add(publicKey.getEncoded());
        // The [0] block is written only when some attribute is set, with the extension request
        // before the challenge password, the order the parser expects.
        if (challengePassword != null || dns != null || ip != null) {
            builder.begin((byte) 0xA0);
            if (dns != null || ip != null) {
                    builder.beginSequence()
                           .addOid("1.2.840.113549.1.9.14")
                           .beginSet()
                           .beginSequence()
                           .beginSequence()
                           .addOid("2.5.29.17")
                           .beginOctetString()
                           .beginSequence();
                    if (dns != null) {
                        for (String s : dns) {
                            // 0x82 and 0x87 are the GeneralName tags for a DNS name and an IP
                            // address.
                            builder.add((byte) 0x82, s);
                        }
                    }
                    if (ip != null) {
                        for (InetAddress address : ip) {
                            builder.add((byte) 0x87, address.getAddress());
                        }
                    }
                    builder.end()
                           .end()
                           .end()
                           .end()
                           .end()
                           .end();
            }
            if (challengePassword != null) {
                builder.beginSequence()
                       .addOid("1.2.840.113549.1.9.7")
                       .beginSet()
                       .add((byte) 0x13, challengePassword)
                       .end()
                       .end();
            }
            builder.end();
        }
        // This last end closes CertificationRequestInfo and returns the builder, so exportDer can
        // append the algorithm and signature after it.
        return builder.end();
    }

    private byte[] toBeSigned() {
        // A fresh builder yields only the CertificationRequestInfo bytes, without the outer
        // request sequence.
        return encodeCertificationRequestInfo(new DER.Builder()).toByteArray();
    }

    /**
     * Returns the ASN1-encoded structure of the request.
     *
     * @return the DER encoded data
     */
    public byte[] exportDer() {
        // Outer CertificationRequest sequence: info, AlgorithmIdentifier with NULL parameters,
        // then the signature as a BIT STRING.
        DER.Builder builder = new DER.Builder().beginSequence();
        encodeCertificationRequestInfo(builder)
           .beginSequence()
           .addOid(signHashOid)
           .addNull()
           .end()
           .addBitString(signature)
           .end();
        return builder.toByteArray();
    }
}
