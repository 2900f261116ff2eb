package com.solrirel.BxrWYo7NPw0jSeh.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class LicenseSignatureVerifier {

    public static boolean verifySignature(byte[] data, String signature) {
        try {
            X509Certificate certificate = loadCertificate();
            PublicKey publicKey = certificate.getPublicKey();
            Signature sig =  Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(Base64.getUrlDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static X509Certificate loadCertificate() throws CertificateException, IOException {
        try (ByteArrayInputStream certIn = new ByteArrayInputStream((
                      "-----BEGIN CERTIFICATE-----\n" +
                      "MIIDOzCCAiOgAwIBAgIESB7NMzANBgkqhkiG9w0BAQsFADBOMRYwFAYDVQQGEw1T\n" +
                      "bWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtub3duMRAwDgYDVQQLEwdVbmtub3du\n" +
                      "MRAwDgYDVQQDEwdVbmtub3duMB4XDTIyMDMwNjE4MDAyMFoXDTIyMDYwNDE4MDAy\n" +
                      "MFowTjEWMBQGA1UEBhMNU21hcnRQTFMgR21iSDEQMA4GA1UEChMHVW5rbm93bjEQ\n" +
                      "MA4GA1UECxMHVW5rbm93bjEQMA4GA1UEAxMHVW5rbm93bjCCASIwDQYJKoZIhvcN\n" +
                      "AQEBBQADggEPADCCAQoCggEBAKTz8HvToCmJz3UOMekPcNVJVxTcYoi42BZkZ9yU\n" +
                      "uarPdvGjRrtABomEWI3Yb67kyaSVNbzJMpD/iJyr0f4ZhCEvfkHQ6Yg/rxCydOQj\n" +
                      "mCEmdX1U6absZSMoGlpXOS/cGK2bQbJUgaga2oN8jJDgG9j9ANxVD9C1a9D+kc7x\n" +
                      "qY80HoNHL/nd8YW4DQm5B9OaQZqK+tqK2SvSVBytQ1Z5egLEvJ8z45gBtllBlkvR\n" +
                      "/5RTeMUd2xa5BsLvyGJykzWOhyLtr+9j5idKd/oyJfxtZOruQjx34XTB9iInnRWP\n" +
                      "L05GW8WPo9MhwI6rlOgusiea8SOekvHTof0h6CZLTA1a3QcCAwEAAaMhMB8wHQYD\n" +
                      "VR0OBBYEFFTch1qNV/SxfTBfAiU41txYLGTLMA0GCSqGSIb3DQEBCwUAA4IBAQBe\n" +
                      "WtnbpQnoewVgos6vtSZfszg/QwmhBYJ8jvke1aJg8zCFcYfw18EtH6xKqxYmk8zE\n" +
                      "2IXTYv8WzQLoMtfWWxEIFBjw6tlmaIaQHeX1j7/+wDeJCbgqiUPBFGp2fDD3yeZT\n" +
                      "iLhZoU/pgmr7wMhomDbs5cKh2HdfGvNb0drllqlS2KojWClQvArtudbVDtkG8C/O\n" +
                      "VbDyp335fMF8DehP/AR328o5irBdLWJViJqTlw3vBFj74jS2213AWq5rV9ZJVMv4\n" +
                      "6la3CSSpJbPQQilHSP1LVetUDPERomDPLCbD8MAOtDgYLBYXjbCtt8ERQsAXBgl9\n" +
                      "Seb0OrkRHyrFDZrcdKTC\n" +
                      "-----END CERTIFICATE-----").getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(certIn);
            return certificate;
        }
    }

    private LicenseSignatureVerifier() {

    }
}
