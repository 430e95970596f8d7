/*
 * Builds a throwaway PKI and a set of JARs once per class with the JDK's keytool and jarsigner,
 * then checks the result codes from NCJarVerify.doVerify and its command line against them. setUp
 * must finish first, because every test reads files under the shared static dir through path().
 * verify points java.home at a chosen temp folder so the verifier reads that folder's
 * lib/security/cacerts, then restores it. Any failing tool call fails setup through run's
 * assertion, whose message holds the command and its output.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class NCJarVerifyTest {

    /**
     * Tools are launched from the running JVM's own java.home, so keytool, jarsigner and java all
     * come from the same JDK.
     */
    private static final String BIN = System.getProperty("java.home") + "/bin/";
    /**
     * Set once in setUp and read by every test through path().
     */
    private static File dir;

    // Makes a test CA, signers issued by it (one expired), a self-signed signer,
    // trust stores holding the CA, and JARs signed by each signer.
    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("ncjarverify").toFile();
        // The CA gets the basic-constraints CA extension and starts 1000 days back with 3650 days
        // of validity, so it covers both the expired signer's window and today. Like every keytool
        // call, this one writes to ks.p12 with password secret.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c",
                "-startdate", "-1000d", "-validity", "3650");
        issue("signer", "CN=Good Signer,O=Test", "-1d", "365");
        // The certificate starts 400 days ago and lasts 30 days, so it expired about 370 days ago
        // while its CA is still valid.
        issue("old", "CN=Old Signer", "-400d", "30");
        // Has the same CN as the good signer but no CA issuer, so only the chain check can tell
        // them apart.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "self", "-dname", "CN=Good Signer");
        keytool("-exportcert", "-alias", "ca", "-file", path("ca.crt"));
        // Makes two fake java.home folders whose cacerts use different store passwords; no "none"
        // folder is made, which leaves that home without a trust store.
        trustStore("home", "changeit");
        trustStore("changeme", "changeme");

        try (ZipOutputStream out = new JarOutputStream(new FileOutputStream(path("plain.jar")))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("signed".getBytes());
        }
        for (String alias : new String[] {"signer", "old", "self"})
            run(BIN + "jarsigner", "-keystore", path("ks.p12"), "-storepass", "secret",
                    "-signedjar", path(alias + ".jar"), path("plain.jar"), alias);

        // signer.jar with a.txt changed after signing and an unsigned b.txt added
        try (ZipFile in = new ZipFile(path("signer.jar"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path("changed.jar")))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                // Manifest and signature entries are copied byte for byte while a.txt gets new
                // content, so its recorded digest no longer matches.
                out.write(e.getName().equals("a.txt") ? "changed".getBytes() : in.getInputStream(e).readAllBytes());
            }
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("unsigned".getBytes());
        }
    }

    /**
     * Generates a key pair, has the CA sign its CSR with the given start offset and validity in
     * days, then imports the reply under the same alias. The CA is already in ks.p12, so the reply
     * can be chained to it.
     */
    private static void issue(String alias, String dname, String startdate, String days) throws Exception {
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", dname);
        keytool("-certreq", "-alias", alias, "-file", path(alias + ".csr"));
        keytool("-gencert", "-alias", "ca", "-infile", path(alias + ".csr"), "-outfile", path(alias + ".crt"),
                "-startdate", startdate, "-validity", days);
        keytool("-importcert", "-alias", alias, "-file", path(alias + ".crt"));
    }

    private static void trustStore(String home, String storepass) throws Exception {
        // Creates the folder before keytool writes cacerts there; -noprompt skips the trust
        // question for the imported certificate.
        new File(dir, home + "/lib/security").mkdirs();
        run(BIN + "keytool", "-importcert", "-noprompt", "-alias", "ca", "-file", path("ca.crt"),
                "-keystore", path(home + "/lib/security/cacerts"), "-storepass", storepass);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(BIN + "keytool"));
        cmd.addAll(List.of(args));
        // The keystore options go last, after the caller's arguments.
        cmd.addAll(List.of("-keystore", path("ks.p12"), "-storepass", "secret"));
        run(cmd.toArray(new String[0]));
    }

    private static void run(String... cmd) throws Exception {
        // Stderr is merged and all output is read before waitFor, so the child cannot stall on a
        // full pipe. The output is also shown in the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.waitFor());
    }

    private static String path(String name) {
        return new File(dir, name).getPath();
    }

    // Runs doVerify with java.home pointed at a temp folder holding lib/security/cacerts.
    private static int verify(String home, String jar, String entry, String cns, boolean ignoreExpired) {
        String javaHome = System.getProperty("java.home");
        // Restored in finally, so a throwing doVerify does not leave the next test on the wrong
        // home.
        System.setProperty("java.home", path(home));
        try {
            // The CN list is colon-separated: "Other:Good Signer" becomes ["Other", "Good
            // Signer"].
            return NCJarVerify.doVerify(path(jar), entry, cns.split(":"), ignoreExpired);
        } finally {
            System.setProperty("java.home", javaHome);
        }
    }

    @Test
    public void signerIssuedByTrustedCaIsValid() {
        assertEquals(NCJarVerify.CERT_VALID, verify("home", "signer.jar", "a.txt", "Good Signer", false));
        assertEquals(NCJarVerify.CERT_VALID, verify("home", "signer.jar", "a.txt", "Other:Good Signer", false));
    }

    @Test
    public void signerCnNotInListIsMismatch() {
        // "Good" is only a prefix of the CN "Good Signer", so a prefix is expected not to count as
        // a match.
        assertEquals(NCJarVerify.CN_MISMATCH, verify("home", "signer.jar", "a.txt", "Other:Good", false));
    }

    @Test
    public void selfSignedSignerIsInvalid() {
        assertEquals(NCJarVerify.CERT_INVALID, verify("home", "self.jar", "a.txt", "Good Signer", false));
    }

    @Test
    public void expiredSigner() {
        assertEquals(NCJarVerify.CERT_VALID, verify("home", "old.jar", "a.txt", "Old Signer", true));
        assertEquals(NCJarVerify.CERT_EXPIRED, verify("home", "old.jar", "a.txt", "Old Signer", false));
    }

    @Test
    public void badInput() {
        assertEquals(NCJarVerify.BAD_INPUT, verify("home", "missing.jar", "a.txt", "Good Signer", false));
        assertEquals(NCJarVerify.BAD_INPUT, verify("home", "signer.jar", "missing.txt", "Good Signer", false));
        // b.txt was added after signing and is unsigned; the next line checks a.txt, which was
        // changed after signing.
        assertEquals(NCJarVerify.BAD_INPUT, verify("home", "changed.jar", "b.txt", "Good Signer", false));
        assertEquals(NCJarVerify.BAD_INPUT, verify("home", "changed.jar", "a.txt", "Good Signer", false));
    }

    @Test
    public void trustStore() {
        assertEquals(NCJarVerify.CERT_VALID, verify("changeme", "signer.jar", "a.txt", "Good Signer", false));
        // No folder named none was created, so no cacerts can be found.
        assertEquals(NCJarVerify.PKIX_ERR, verify("none", "signer.jar", "a.txt", "Good Signer", false));
    }

    @Test
    public void commandLineExitsWithTheResult() throws Exception {
        Process p = new ProcessBuilder(BIN + "java", "-cp", System.getProperty("java.class.path"), "NCJarVerify",
                path("missing.jar"), "a.txt", "Good Signer").redirectErrorStream(true).start();
        // Drains the child's output so it can run to exit.
        p.getInputStream().readAllBytes();
        assertEquals(NCJarVerify.BAD_INPUT, p.waitFor());
    }

    @Test
    public void wrongArgumentsPrintUsage() {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            // Calls with two arguments and then four; each call is expected to print the usage
            // text once.
            NCJarVerify.main(new String[] {"a.jar", "a.txt"});
            NCJarVerify.main(new String[] {path("signer.jar"), "a.txt", "Good Signer", "x"});
        } finally {
            System.setErr(err);
        }
        // The limit -1 keeps trailing empty pieces, so two occurrences of the usage text split
        // into 3 pieces, and 3 - 1 = 2.
        assertEquals(2, buffer.toString().split("usage: NCJarVerify", -1).length - 1);
    }
}
