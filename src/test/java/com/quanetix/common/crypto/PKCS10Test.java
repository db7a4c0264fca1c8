/*
 * Builds certification requests, exports them as DER, parses them back, and checks the signature,
 * subject, key and a byte-exact re-export. It then wraps the DER in PEM and unwraps it. A second
 * test builds a request by hand with the DER builder, in a form PKCS10 does not write itself, and
 * checks that it still parses and verifies.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PKCS10Test {

    @ParameterizedTest
    @CsvSource({ "RSA,2048", "EC,384" })
    void requestSurvivesExportParseAndVerify(String alg, int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        // For EC, initialize(384) lets the platform pick its 384-bit curve.
        generator.initialize(bits);
        KeyPair pair = generator.generateKeyPair();
        PKCS10 request = new PKCS10(pair.getPublic());
        request.setSubjectName("CN", "client one");
        // The comma and plus in this value must be escaped in the subject's string form, or
        // LdapName would split it into more RDNs.
        request.setSubjectName("O", "Zürich Ünits, AG + Co");
        request.setSubjectName("C", "CH");
        request.setSubjectName("DC", "example");
        request.setAlternativeSubjectName(new String[] { "a.example.com", "b.example.com" },
                new InetAddress[] { InetAddress.getByName("10.1.2.3"), InetAddress.getByName("::1") });
        request.setChallengePassword("pass word");
        request.sign(pair.getPrivate(), "SHA256");
        byte[] der = request.exportDer();

        PKCS10 parsed = new PKCS10(der);
        parsed.verifySignature();
        assertEquals(pair.getPublic(), parsed.getPublicKey());
        // A set is compared, so the order of the RDNs does not matter, only their types and
        // values.
        Set<Rdn> subject = Set.of(new Rdn("CN", "client one"), new Rdn("O", "Zürich Ünits, AG + Co"),
                new Rdn("C", "CH"), new Rdn("DC", "example"));
        assertEquals(subject, new HashSet<>(new LdapName(parsed.getSubject().getName()).getRdns()));
        // Alt names and challenge password must survive parsing for the re-export to match.
        assertArrayEquals(der, parsed.exportDer());

        byte[] pem = PEM.create(PEM.PKCS10, der);
        assertArrayEquals(der, PEM.get(PEM.PKCS10, pem));
    }

    /**
     * A request as other tools write it (one type in two RDNs, PrintableStrings, an empty
     * attribute block), and one with a challenge password alone.
     */
    @Test
    void otherRequestFormsParseAndVerify() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // The request info is built by hand: version 0, then the subject name sequence.
        DER.Builder info = new DER.Builder().beginSequence().addInteger(0L).beginSequence();
        for (String unit : new String[] { "two", "one" }) {
            info.beginSet().beginSequence().addOid("2.5.4.11").add((byte) 0x13, unit).end().end();
        }
        // Closes the name and adds the platform's SubjectPublicKeyInfo as it is. Then it adds an
        // empty [0] attribute block under tag 0xA0 and closes the outer sequence.
        byte[] tbs = info.end().add(pair.getPublic().getEncoded()).begin((byte) 0xA0).end().end().toByteArray();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        // The outer request holds the signed info, an algorithm sequence with only the OID, and
        // the signature as a BIT STRING.
        new PKCS10(new DER.Builder().beginSequence().add(tbs).beginSequence().addOid(X509.OID_ECDSA_WITH_SHA256).end()
                .addBitString(signer.sign()).end().toByteArray()).verifySignature();

        PKCS10 request = new PKCS10(pair.getPublic());
        request.setSubjectName("CN", "client two");
        // There are no alternative names here, so the attribute block holds the challenge password
        // alone.
        request.setChallengePassword("pass word");
        request.sign(pair.getPrivate(), "SHA256");
        new PKCS10(request.exportDer()).verifySignature();
    }
}
