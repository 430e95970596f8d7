/*
 * Checks that one entry of a signed JAR was signed by a certificate whose subject CN matches one
 * of several names. It then validates the signer's certificate chain with PKIX against the JDK's
 * cacerts trust store, with revocation checking off. main parses the arguments and exits with the
 * status code from doVerify. doVerify reads the entry's certificates through extractEntryCerts and
 * matches the first one with certHasCN. It then builds the CertPath and PKIXParameters and can
 * shift the validation date so that expiry is ignored, mapping each failing stage to one of the
 * status constants.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class NCJarVerify {

    /**
     * Status codes returned by doVerify and passed to System.exit by main; only 0 means the chain
     * validated.
     */
    public static final int CERT_VALID = 0;
    public static final int BAD_INPUT = 1;
    public static final int CN_MISMATCH = 2;
    public static final int PKIX_ERR = 3;
    public static final int CERT_INVALID = 4;
    public static final int CERT_EXPIRED = 5;

    public static void main( String[] args ) {
        if (args.length < 3) {
            System.err.println("usage: NCJarVerify <jar_filename> <jar_entry> <match_cns> [ignoreexpired]");
            return;
        }
        String jarFileName = args[0];
        String jarEntryName = args[1];
        // Colon-separated list, so "A:B" becomes {"A","B"}; the signer needs to match just one of
        // them.
        String[] cns = args[2].split(":");
        boolean ignoreExpiry = false;
        if (args.length > 3) {
            // Only the exact word "ignoreexpired" is accepted as a fourth argument; anything else
            // prints usage and ends main without calling System.exit.
            if (! args[3].equals("ignoreexpired")) {
                System.err.println("usage: NCJarVerify <jar_filename> <jar_entry> <match_cns> [ignoreexpired]");
                return;
            }
            ignoreExpiry  = true;
        }
        System.exit(doVerify(jarFileName, jarEntryName, cns, ignoreExpiry));
    }

    public static int doVerify(String jarFileName, String jarEntryName, String[] cns, boolean ignoreCertExpiry) {

        Object[] jarCerts = extractEntryCerts(jarFileName, jarEntryName);

        if (jarCerts == null) {
            System.err.println("jarCerts is null");
            return BAD_INPUT;
        }

        // Only jarCerts[0], the first certificate in the entry's array, is compared; the loop ends
        // with i == cns.length when no name matches.
        int i=0;
        while ((i < cns.length) && (! certHasCN((X509Certificate)jarCerts[0], cns[i])))
            i++;
        if (i == cns.length) {
            System.err.println("Object is not signed by given CN");
            return CN_MISMATCH;
        }

        CertPathValidator validator = null;
        try {
            validator = CertPathValidator.getInstance("PKIX");
        } catch (NoSuchAlgorithmException ex) {
            System.err.println("Invalid algorithm for the validator: " + ex.getMessage());
            return PKIX_ERR;
        }

        CertPath certPath = createCertPath(jarCerts);
        if (certPath == null)
            return PKIX_ERR;

        PKIXParameters pkixParams = createPKIXParams();
        if (pkixParams == null)
            return PKIX_ERR;

        // The whole chain is then checked at the midpoint of the signer certificate's validity
        // instead of now, so an expired signer passes the time checks.
        if (ignoreCertExpiry)
            pkixParams.setDate(certGetValidDate((X509Certificate)jarCerts[0]));

        try {
            validator.validate(certPath, pkixParams);
            System.out.println("Certificate is valid");
            return CERT_VALID;
        } catch (CertPathValidatorException ex) {
            String msg = ex.getMessage();
            int certIdx = ex.getIndex(); // cert that caused exception
            System.out.println("Validation failure, cert[" + certIdx + "] :" + msg);
            // The failure is classified by message text: these three substrings yield CERT_EXPIRED
            // and any other validation failure yields CERT_INVALID.
            if ((msg.indexOf("timestamp check failed") >= 0) ||
                (msg.indexOf("validity check failed") >= 0) ||
                (msg.indexOf("subject/issuer name chaining check failed") >= 0)) {
                return CERT_EXPIRED;
            } else {
                return CERT_INVALID;
            }
        } catch (InvalidAlgorithmParameterException ex) {
            System.out.println("Invalid algorithm: " + ex.getMessage());
            return PKIX_ERR;
        }

    }

    /**
     * Takes the first CN= value from the RFC 2253 form of the subject and compares it exactly and
     * case-sensitively; for "CN=Foo\, Inc,O=Bar" the value compared is "Foo\, Inc", backslash
     * included.
     */
    private static boolean certHasCN(X509Certificate cert, String toMatch) {
        String dn = cert.getSubjectX500Principal().getName();
        int from = dn.indexOf("CN=");
        if (from < 0) 
            return false;
        else
            from += 3;
        int to = dn.indexOf(',', from);
        // A comma preceded by a backslash is escaped inside the value, not a separator, so the
        // search moves on to the next comma.
        while (to > 0 && dn.charAt(to - 1) == '\\') {
            to = dn.indexOf(',', to + 1);
        }
        // CN is the last attribute of the DN
        if (to < 0)
            to = dn.length();
        return dn.substring(from, to).equals(toMatch);
    }

    /**
     * Halving the difference before adding avoids summing two large millisecond values; notBefore
     * 1000 and notAfter 3000 give 2000.
     */
    private static Date certGetValidDate(X509Certificate cert) {
        Date notAfter = cert.getNotAfter();
        Date notBefore = cert.getNotBefore();

        //return the midpoint of the cert valid time range
        long mid = notBefore.getTime() + (notAfter.getTime() - notBefore.getTime()) / 2;
        return new Date(mid);
    }

    private static Object[] extractEntryCerts(String jarFileName, String jarEntryName) {
        
        JarFile jar = null;
        try {
            // Opening with verification on makes JarFile check signatures as entries are read.
            jar = new JarFile(jarFileName, true/* need to verify */);
        } catch (Exception ex) {
            System.err.println("Failed to open the JAR file: " + ex);
            return null;
        }
        try {
            JarEntry jarEntry = jar.getJarEntry(jarEntryName);

            InputStream stream = null;
            try {
                stream = jar.getInputStream(jarEntry);
            } catch (Exception ex) {
                System.err.println("Failed to get the input stream for the JAR entry: " + ex);
                return null;
            }

            //Reading the whole entry makes the JarFile verify it,
            //so its certificates become available.
            byte[] buffer = new byte[256];
            try {
                while (stream.read(buffer) >= 0);
            } catch (Exception ex) {
                System.err.println("Error while reading the JAR entry: " + ex);
                return null;
            }

            // Returns null for an unsigned entry, and it is only meaningful after the full read
            // above.
            Certificate[] certs = jarEntry.getCertificates();
            if (certs == null) {
                System.err.println("The JAR entry is not signed");
                return null;
            }

            return certs;
        } finally {
            //closing the JarFile also closes the entry stream
            try {
                // A failure while closing is ignored, and the certificate array already obtained
                // is still returned.
                jar.close();
            } catch (IOException ex) {
            }
        }
    }

    private static CertPath createCertPath(Object[] certs) {

        CertPath certPath = null;
        try {
            // Array order becomes path order, with the signer certificate first.
            List certList = Arrays.asList(certs);
            certPath = CertificateFactory.getInstance("X.509").generateCertPath(certList);
        } catch(Exception ex) {
            System.err.println("Exception while creating the certificate path: " + ex);
            return null;
        }

        return certPath;
    }

    private static PKIXParameters createPKIXParams() {

        PKIXParameters pkixParams = null;
        try {
            String javaHome = System.getProperty("java.home");
            // Builds <java.home>/lib/security/cacerts; the separator replacement applies only to
            // the literal suffix, not to javaHome.
            String keyStoreLocation = javaHome + "/lib/security/cacerts".replace('/', File.separatorChar);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String storepass = "changeit";

            // First tries the password "changeit"; an IOException, which includes a wrong
            // password, leads to a retry with "changeme", and a second failure falls to the outer
            // catch so that null is returned.
            boolean notLoaded = true;

            try (FileInputStream in = new FileInputStream(keyStoreLocation)) {
                keyStore.load(in, storepass.toCharArray());
                notLoaded = false;
            } catch (IOException ex) {
            }

            if (notLoaded) {
                try (FileInputStream in = new FileInputStream(keyStoreLocation)) {
                    keyStore.load(in, "changeme".toCharArray());
                }
            }

            // Each trusted certificate entry in the store becomes a trust anchor; a store with
            // none makes this throw, which the outer catch handles.
            pkixParams = new PKIXParameters(keyStore);
            // Revocation checking is off, so no CRL or OCSP lookups take place during validation.
            pkixParams.setRevocationEnabled(false);

        } catch(Exception ex){
            System.err.println("Exception occurred while setting up the validation parameters: " + ex);
            return null;
        }

        return pkixParams;
    }

}
