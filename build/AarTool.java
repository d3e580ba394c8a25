// Build step run by exec-maven-plugin in generate-sources (java AarTool.java <basedir> <framework-res.apk> <build dir>).
// Maven puts no AAR on a class path: this unpacks each AAR that maven-dependency-plugin listed, copies its classes into
// the build's classes (test-only AARs into test-classes), runs Debian's aapt over the app's and the AARs' resources
// (R classes and the resource APK), and writes the config through which Robolectric finds them.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Main order matters: every AAR is unpacked before aapt runs, because unpack both fills the
 * classes directories and collects the resource directories and packages that aapt needs.
 * Arguments are the project base directory, the framework resource APK that aapt links against
 * with -I, and the build directory.
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[2]).toAbsolutePath();
        List<String> main = list(target.resolve("aars-main.txt"));
        List<String> test = list(target.resolve("aars-test.txt"));
        // An AAR listed for both scopes is kept only in main, so it is unpacked once, into
        // classes, and its resources still reach aapt.
        test.removeAll(main);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // The app's own res directory goes first. aapt gives the first matching -S directory
        // precedence, so the app's resources win over any AAR resources appended after it.
        resDirs.add(base.resolve("src/main/res").toString());
        for (String aar : main) unpack(aar, target, target.resolve("classes"), resDirs, packages);
        // Test AARs pass null lists, so unpack copies only their code into test-classes and adds
        // no resources or packages.
        for (String aar : test) unpack(aar, target, target.resolve("test-classes"), null, null);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m writes R classes into package folders under -J and -f overwrites earlier output.
        // --auto-add-overlay lets a later -S directory add resources that the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Each AAR package gets its own R class from the same resource table, joined with ':' as
        // in com.a:com.b.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit from aapt fails the Maven step; inheritIO shows aapt's messages in the
        // build log.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest is the app's own, not a merged one. The custom package makes the app's R
        // class the one that is read.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.smart.android.smartcus\n");
    }

    /**
     * Reads a path-separator list such as "a.aar:b.aar\n" on Unix as [a.aar, b.aar]. A missing
     * file gives an empty list, and blank pieces are dropped.
     */
    static List<String> list(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(s);
        return out;
    }

    // unpack folder named <groupId>.<artifactId>-<version>, read from the file's place in the local repository
    static void unpack(String aar, Path target, Path classes, List<String> resDirs, List<String> packages) throws Exception {
        Path file = Paths.get(aar);
        // For ~/.m2/repository/com/foo/bar/1.0/bar-1.0.aar, versionDir is 1.0 and artifactDir is
        // bar. The text after "/repository/" (12 characters) is com/foo; otherwise the path
        // relative to maven.repo or the default repository is used. Both give com.foo, so the AAR
        // unpacks to aar/com.foo.bar-1.0.
        Path versionDir = file.getParent(), artifactDir = versionDir.getParent();
        Path repo = Paths.get(System.getProperty("maven.repo", System.getProperty("user.home") + "/.m2/repository"));
        String group = artifactDir.getParent().toString();
        int at = group.indexOf("/repository/");
        group = (at >= 0 ? group.substring(at + 12) : repo.relativize(artifactDir.getParent()).toString()).replace('/', '.');
        Path dir = target.resolve("aar").resolve(group + "." + artifactDir.getFileName() + "-" + versionDir.getFileName());
        unzip(file, dir);
        Files.createDirectories(classes);
        Path jar = dir.resolve("classes.jar");
        // Path.endsWith compares whole name elements, so unzip skips META-INF entries only when
        // the destination's last element is exactly "classes".
        if (Files.exists(jar)) unzip(jar, classes);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) {
            for (Path l : s) unzip(l, classes);
        }
        // Only main AARs go on to the resource steps.
        if (resDirs == null) return;
        Path res = dir.resolve("res");
        // An empty or absent res directory is left out, together with the AAR's package.
        if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
            // aapt v1 reads <item type="id" name="x"/> where newer AARs write <id name="x"/>
            try (var walk = Files.walk(res)) {
                for (Path x : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    String s = Files.readString(x);
                    String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Files are rewritten only when the pattern changed something, so <id
                    // name="x"/> becomes <item type="id" name="x"/> and other files keep their
                    // timestamps.
                    if (!t.equals(s)) Files.writeString(x, t);
                }
            }
            resDirs.add(res.toString());
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Only the first package="..." in the manifest counts; with no match the resources are
            // still added but no extra R class is requested.
            if (m.find()) packages.add(m.group(1));
        }
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names are resolved and normalized under the destination, and any entry
                // that ends up outside it, such as "../x", is skipped.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                if (e.getName().startsWith("META-INF/") && into.endsWith("classes")) continue;
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a later archive overwrite a file of the same name written
                // by an earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
