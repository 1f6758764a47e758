/*
 * Captures the subject, issuer and serial number of an X.509 certificate for diagnostics text;
 * toString joins them with semicolons.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/** The parts of a signing certificate reported with a CERTIFICATE_MISMATCH diagnostic. */
final class CertificateDetails {
    final String subject;
    final String issuer;
    final String serialNumber;

    CertificateDetails(X509Certificate certificate) {
        this.subject = certificate.getSubjectX500Principal().getName();
        this.issuer = certificate.getIssuerX500Principal().getName();
        // The serial is written in lowercase hex without a prefix, so serial 255 becomes ff.
        this.serialNumber = certificate.getSerialNumber().toString(16);
    }

    @Override
    public String toString() {
        return subject + "; " + issuer + "; " + serialNumber;
    }
}
