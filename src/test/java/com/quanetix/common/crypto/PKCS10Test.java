package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashSet;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PKCS10Test {

    @ParameterizedTest
    @CsvSource({ "RSA,2048", "EC,384" })
    void requestSurvivesExportParseAndVerify(String alg, int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        generator.initialize(bits);
        KeyPair pair = generator.generateKeyPair();
        PKCS10 request = new PKCS10(pair.getPublic());
        request.setSubjectName("CN", "client one");
        request.setSubjectName("O", "Zürich Ünits");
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
        Set<Rdn> subject = Set.of(new Rdn("CN", "client one"), new Rdn("O", "Zürich Ünits"),
                new Rdn("C", "CH"), new Rdn("DC", "example"));
        assertEquals(subject, new HashSet<>(new LdapName(parsed.getSubject().getName()).getRdns()));
        // Alt names and challenge password must survive parsing for the re-export to match.
        assertArrayEquals(der, parsed.exportDer());

        byte[] pem = PEM.create(PEM.PKCS10, der);
        assertArrayEquals(der, PEM.get(PEM.PKCS10, pem));
    }
}
