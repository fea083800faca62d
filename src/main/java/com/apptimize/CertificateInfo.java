/*
 * A map of two report parameters: the subject and issuer distinguished names of an X.509
 * certificate, in their RFC 2253 string form.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

// Report parameters describing a signing certificate.
class CertificateInfo extends HashMap<String, Object> {
    CertificateInfo(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
    }
}
