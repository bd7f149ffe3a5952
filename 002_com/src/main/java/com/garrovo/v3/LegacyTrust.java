/*
 * Builds one trust manager that accepts a server chain if either the platform's default trust
 * store or a store holding one embedded certificate accepts it. Two TrustManagerFactory instances
 * are made, one on the system anchors and one on a keystore filled only with the decoded
 * certificate. Their first X509 managers are wrapped in a single anonymous manager. Server checks
 * try the system manager first and fall back to the embedded one, client checks use the system
 * manager alone, and the issuer list joins both.
 */
package com.garrovo.v3;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class LegacyTrust {
    static TrustManager[] managers() throws Exception {
        TrustManagerFactory delegate = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the platform's default trust anchors.
        delegate.init((KeyStore) null);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, which setCertificateEntry needs before it can
        // add an entry.
        store.load(null, null);
        String certificate = "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAn" +
            "BgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEw" +
            "HhcNMTUwNjA0MTEwNDM4WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu" +
            "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMTCCAiIwDQYJKoZIhvcN" +
            "AQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygch77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miG" +
            "bESTtrFj/RQSa78f0uoxmyF+0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3" +
            "mX6UA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sWT8KOEUt+zwvo/7V3" +
            "LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyHB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tuk" +
            "mi8mxdAQ4Q7e2RCOFvu396j3x+UCB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf" +
            "1b0SHzUvKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWnOlFuhjuefXKn" +
            "EgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTnjh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9" +
            "YIqioymCzLq9gwQbooMDQaHWBfEbwrbwqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQ" +
            "J13hef4Y53CIrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8E" +
            "BTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkqhkiG9w0BAQsFAAOCAgEAVR9Yqbyy" +
            "qFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZLubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJ" +
            "Fe+GnY+EgPbk6ZGQ3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KKNFtY" +
            "2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5ORAzI4JMPJ+GslWYHb4phowi" +
            "m57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7UrTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7" +
            "u+Nxe5AW0wdeRlN8NwdCjNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc" +
            "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq4RgqsahDYVvTH9w7jXby" +
            "LeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPAmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR" +
            "4Xq37Z0j4r7g1SgEEzwxA57demyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItre" +
            "GCc=";
        // Base64 text is decoded to DER bytes and parsed as a single X.509 certificate.
        byte[] encoded = Base64.decode(certificate, Base64.DEFAULT);
        X509Certificate root = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
        // Throws if the device clock lies outside the certificate's validity window, so managers()
        // fails as a whole and the caller gets no managers.
        root.checkValidity();
        store.setCertificateEntry("isrg-root-x1", root);
        TrustManagerFactory fallback = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        fallback.init(store);
        // Takes the first manager from each factory and casts it, which relies on the default
        // algorithm yielding an X509TrustManager there.
        final X509TrustManager normal = (X509TrustManager) delegate.getTrustManagers()[0];
        final X509TrustManager letsEncrypt = (X509TrustManager) fallback.getTrustManagers()[0];
        return new TrustManager[] {
            new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    normal.checkClientTrusted(chain, type);
                }
                public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    // When both reject the chain, only the fallback's exception reaches the
                    // caller; the system manager's error is dropped.
                    try { normal.checkServerTrusted(chain, type); }
                    catch (CertificateException error) { letsEncrypt.checkServerTrusted(chain, type); }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] left = normal.getAcceptedIssuers();
                    X509Certificate[] right = letsEncrypt.getAcceptedIssuers();
                    // With n system issuers and one embedded, the array has n+1 entries, system
                    // issuers first.
                    X509Certificate[] joined = new X509Certificate[left.length + right.length];
                    System.arraycopy(left, 0, joined, 0, left.length);
                    System.arraycopy(right, 0, joined, left.length, right.length);
                    return joined;
                }
            }
        };
    }
}
