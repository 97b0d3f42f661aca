package com.zaltelio.tms.common.security;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * APNs 인증서(.p12)가 운영(production)용인지 개발(sandbox)용인지 subject CN 으로 판단한다.
 */
public final class SSLChecker {

    private SSLChecker() {
    }

    /**
     * Opens the PKCS12 keystore (the stream is closed here) and reads the CN of the first key
     * entry's certificate. A CN that starts with productionCN gives true, one that starts with
     * developmentCN gives false; when it matches neither, defaultProduction is returned.
     */
    public static boolean isProduction(InputStream pkcs12, String password, String productionCN,
            String developmentCN, boolean defaultProduction) throws Exception {
        String cn;
        // The caller's stream is closed here, even when loading fails.
        try (InputStream in = pkcs12) {
            // A null password is used as an empty password.
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, pwd);
            cn = getSubjectCN(keyStore);
        }
        // A keystore with no X.509 certificate, or a subject without CN, gives defaultProduction.
        if (cn == null) {
            return defaultProduction;
        }
        // The production prefix is checked first, so a CN starting with both prefixes counts as
        // production. A null or empty prefix never matches.
        if (productionCN != null && !productionCN.isEmpty() && cn.startsWith(productionCN)) {
            return true;
        }
        if (developmentCN != null && !developmentCN.isEmpty() && cn.startsWith(developmentCN)) {
            return false;
        }
        return defaultProduction;
    }

    private static String getSubjectCN(KeyStore keyStore) throws Exception {
        X509Certificate found = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);
            // The first key entry's certificate wins. Without one, the first certificate in alias
            // enumeration order is used, and that order depends on the keystore.
            if (cert instanceof X509Certificate) {
                if (keyStore.isKeyEntry(alias)) {
                    found = (X509Certificate) cert;
                    break;
                }
                if (found == null) {
                    found = (X509Certificate) cert;
                }
            }
        }
        if (found == null) {
            return null;
        }
        // getRdns lists the rightmost RDN first, so if the subject has several CN values, the one
        // written last in the RFC 2253 name is returned.
        LdapName name = new LdapName(found.getSubjectX500Principal().getName(X500Principal.RFC2253));
        for (Rdn rdn : name.getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }
}
