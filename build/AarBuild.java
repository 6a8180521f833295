// Build helper run by Maven (exec-maven-plugin, generate-sources) as `java build/AarBuild.java <basedir> <framework-res.apk>`.
// Maven cannot put AAR files on the classpath, so this unpacks each AAR listed by dependency:build-classpath,
// copies its classes into target/classes (test-only AARs into target/test-classes), compiles all resources
// with Debian's aapt (R classes into target/generated-sources/r), writes Robolectric's test config, and makes
// the TLS setting (hosts file, key store, trust store) that points the code's host names at the stand-ins.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs from main in a fixed order: it unpacks and patches the AARs, compiles resources with aapt,
 * writes the Robolectric config and then the TLS files. Any failing step throws, so the Maven
 * build stops there.
 */
public class AarBuild {
    /**
     * The same names go into the hosts file and into the certificate's SAN list, so every name in
     * the hosts file is covered by the certificate.
     */
    static final String[] HOSTS = {"app.payment-host.example", "www.payments.example", "devs.payments.example"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path aars = target.resolve("aars");
        // The loop below walks only the test list, so an AAR in the main list gets unpacked only
        // if it is in the test list too. The main list then decides between target/classes and
        // target/test-classes, and whether its resources are compiled.
        List<String> main = list(target.resolve("aars-main.txt"));
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String aar : list(target.resolve("aars-test.txt"))) {
            // For example, ".../foo-1.2.aar" unpacks to target/aars/foo-1.2.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aars.resolve(name);
            // The marker is created only after unzip and patchResources both finish, so a failed
            // run repeats them and later builds skip them. Jar contents are still copied into the
            // class directory on every run.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Paths.get(aar), dir);
                patchResources(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { libs.forEach(jars::add); }
            for (Path jar : jars) unzip(jar, classes);
            Path res = dir.resolve("res");
            // Only main AARs with a non-empty res directory are passed to aapt; resources of
            // test-only AARs are never compiled.
            if (main.contains(aar) && Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                resDirs.add(res.toString());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                // Each package is added once. aapt writes an extra R class for each, except
                // androidx.recyclerview.
                if (m.find() && !m.group(1).equals("androidx.recyclerview") && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_"), assets = target.resolve("assets");
        Files.createDirectories(gen);
        Files.createDirectories(assets);
        // With several -S directories, aapt prefers the first match, so the app's src/main/res
        // overrides the libraries. --auto-add-overlay lets library directories add resources the
        // app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1], "-J", gen.toString(),
                "-F", apk.toString(), "--custom-package", "com.fenlalio.mobilepaymentssdk", "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        cmd.add("--extra-packages");
        // With no library packages this passes an empty argument.
        cmd.add(String.join(":", packages));
        run(cmd);
        // Robolectric looks for this file at com/android/tools/test_config.properties on the test
        // classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=com.Pririro.FC_App\n");
        makeTls(target.resolve("tls"), args[2]);
    }

    static List<String> list(Path file) throws IOException {
        // A missing or blank file gives an empty, mutable list. Entries are split on the platform
        // path separator, which is how build-classpath joins them.
        String text = Files.exists(file) ? Files.readString(file).trim() : "";
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Normalizing and then checking the prefix skips entries such as "../x" that would
                // resolve outside dir. META-INF/MANIFEST entries are skipped as well.
                if (!out.startsWith(dir) || e.getName().startsWith("META-INF/MANIFEST")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Existing files are overwritten, so reruns and later jars with the same entry
                // name replace earlier copies.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt 10 rejects a few aapt2-only forms in the libraries' resources; the unpacked copies get the old forms.
    static void patchResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (var files = Files.walk(res)) {
            // Casting the method reference to Iterable allows a for-each loop, so Files.readString
            // can throw IOException straight out of the method.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String dir = f.getParent().getFileName().toString(), text = Files.readString(f), patched = text;
                if (dir.startsWith("values")) {
                    patched = patched.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Drops format from attr declarations named android:..., whether the format
                    // attribute comes after the name or before it.
                    patched = patched.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                } else if (dir.startsWith("layout")) {
                    // Each "@id/x" reference in a layout becomes "@+id/x", which also declares the
                    // id.
                    patched = patched.replace("\"@id/", "\"@+id/");
                }
                // Only changed files are rewritten.
                if (!patched.equals(text)) Files.writeString(f, patched);
            }
        }
    }

    static void makeTls(Path tls, String address) throws Exception {
        Files.createDirectories(tls);
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : HOSTS) hosts.append(address).append(' ').append(host).append('\n');
        Files.writeString(tls.resolve("hosts"), hosts);
        // The hosts file is rewritten on every run, because the address argument can change. The
        // key material is made once; an existing trust store means all three keytool steps
        // succeeded before.
        if (Files.exists(tls.resolve("truststore.p12"))) return;
        // For hosts a and b this gives "SAN=dns:a,dns:b".
        String san = "SAN=dns:" + String.join(",dns:", HOSTS);
        // Makes a self-signed 2048-bit RSA pair in stubs.p12, exports its certificate and imports
        // that certificate into truststore.p12.
        run(List.of("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stubs",
                "-ext", san, "-validity", "3650", "-storetype", "PKCS12", "-keystore", tls.resolve("stubs.p12").toString(),
                "-storepass", "changeit", "-keypass", "changeit"));
        run(List.of("keytool", "-exportcert", "-alias", "stubs", "-keystore", tls.resolve("stubs.p12").toString(),
                "-storepass", "changeit", "-file", tls.resolve("stubs.cer").toString()));
        run(List.of("keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", tls.resolve("stubs.cer").toString(),
                "-storetype", "PKCS12", "-keystore", tls.resolve("truststore.p12").toString(), "-storepass", "changeit"));
    }

    static void run(List<String> cmd) throws Exception {
        // The tool's output goes straight to Maven's console. Any non-zero exit aborts the build
        // with the full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
