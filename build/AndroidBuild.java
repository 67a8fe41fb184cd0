/*
 * Unpacking, resource rewriting, linking and R-class writing run in a fixed order, and each step
 * reads what the one before it wrote. main unpacks every main AAR and keeps the returned folders
 * as the library list. Test-only AARs get their classes only. The macro map is filled from all
 * libraries before any file is rewritten, so a reference can use a macro that another library
 * defines. aapt must succeed before writeLibraryRClasses reads the R.txt it writes, and the
 * properties file points Robolectric at the manifest and the resource APK.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources, in place of the Android Gradle
 * plugin: unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test} (classes
 * into target/classes or target/test-classes, resources into target/aar-res), rewrites the library
 * resources into the form Debian's aapt v1 accepts, links everything with aapt against
 * framework-res.apk, writes one R class per library package from that library's R.txt with the
 * app's ids, and writes the test_config.properties that Robolectric reads.
 *
 * Usage: java build/AndroidBuild.java BASEDIR TARGETDIR
 */
public class AndroidBuild {
    /**
     * Given to aapt with -I, so references to platform resources resolve against it without being
     * packaged into the output.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Written as android_custom_package, and skipped when writing library R classes, because aapt
     * -J already writes the R class for this package.
     */
    static final String APP_PACKAGE = "com.alvinor.kakuro";

    /**
     * args[0] is the project directory and args[1] the build output directory; with fewer
     * arguments the first access throws.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        Path mainAars = target.resolve("aar/main");
        Path testAars = target.resolve("aar/test");
        Path resRoot = target.resolve("aar-res");
        Path rDir = target.resolve("generated-sources/r");

        // File names of the main AARs. A test AAR with the same file name is skipped, because its
        // classes are already unpacked into classes.
        Set<String> mainNames = new HashSet<>();
        List<Path> libraries = new ArrayList<>();
        for (Path aar : list(mainAars)) {
            mainNames.add(aar.getFileName().toString());
            // Only main libraries are returned, so only they take part in macro collection, the
            // aapt link and the R classes.
            libraries.add(unpack(aar, target.resolve("classes"), resRoot));
        }
        for (Path aar : list(testAars)) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                // A null resRoot sends the unpack folder to aar-test beside test-classes, and that
                // folder is never passed to aapt.
                unpack(aar, target.resolve("test-classes"), null);
            }
        }

        // Insertion-ordered. When two libraries define the same macro name, the one unpacked later
        // (sorted by file name) overwrites the earlier value.
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path lib : libraries) {
            collectMacros(lib.resolve("res"), macros);
        }
        // This second loop runs only after every library's macros are collected, so an @macro
        // reference in the first library can use a definition from the last.
        for (Path lib : libraries) {
            fixResources(lib.resolve("res"), macros);
        }

        // Cleared before aapt writes into it, so R.java files for libraries that are no longer
        // present do not survive into compilation.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path symbols = target.resolve("symbols");
        Files.createDirectories(symbols);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -m makes aapt create package directories under the -J folder. The app's own res is the
        // first -S, so the app's values take precedence over library values. --auto-add-overlay
        // lets later directories add resources the app does not declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", "29", "-M", manifest.toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (Path lib : libraries) {
            // Only libraries whose AAR contained res/ files have a res folder, so only those get
            // an -S argument.
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        // -F writes the resource APK that the test config names. --output-text-symbols writes
        // R.txt into symbols, and writeLibraryRClasses reads that file.
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        // inheritIO sends aapt's messages to the build output. A nonzero exit stops the build
        // before the stale or missing R.txt is read.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        writeLibraryRClasses(libraries, symbols.resolve("R.txt"), rDir);

        // Placed under test-classes so the test classpath carries the file at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Returns the .aar files sorted by path, so unpacking and macro override order are the same on
     * every run. A missing directory yields an empty list, for example when there are no test
     * AARs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Puts the AAR's classes.jar and libs/*.jar contents into classesDir; returns its unpacked folder. */
    static Path unpack(Path aar, Path classesDir, Path resRoot) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        // Main AARs unpack under resRoot. All test-only AARs share an aar-test folder placed next
        // to their classes directory.
        Path out = (resRoot == null ? classesDir.getParent().resolve("aar-test") : resRoot).resolve(name);
        // The stamp is written only after a full unpack, so an interrupted run has no stamp and is
        // redone from scratch.
        Path stamp = out.resolve(".unpacked");
        // Fast path: classes are left as they are, but res is always extracted again. The rewrite
        // pass edits files in place, so this makes each build start from the AAR's own resources.
        // If classesDir is missing, everything is extracted again.
        if (Files.exists(stamp) && Files.exists(classesDir)) {
            deleteTree(out.resolve("res"));
            unzipRes(aar, out);
            return out;
        }
        deleteTree(out);
        Files.createDirectories(out);
        Files.createDirectories(classesDir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                // Reads classes.jar and any jar under libs/ as nested streams, without writing the
                // inner jar to disk.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry c;
                        while ((c = jar.getNextEntry()) != null) {
                            // Skips directory entries, module descriptors and META-INF. These
                            // describe a single jar, and copies from several jars would overwrite
                            // one another in the shared folder.
                            if (c.isDirectory() || c.getName().equals("module-info.class")
                                    || c.getName().startsWith("META-INF/")) {
                                continue;
                            }
                            Path dest = classesDir.resolve(c.getName()).normalize();
                            Files.createDirectories(dest.getParent());
                            // On a duplicate class name the jar read last wins, following the
                            // AAR's entry order.
                            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out.resolve(n), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        unzipRes(aar, out);
        Files.writeString(stamp, "");
        return out;
    }

    /**
     * Copies only files under res/, keeping their relative paths, so out/res mirrors the AAR's
     * layout.
     */
    static void unzipRes(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                if (e.getName().startsWith("res/") && !e.isDirectory()) {
                    Path dest = out.resolve(e.getName()).normalize();
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Matches only a single-line-free-text macro whose body contains no '<'. Group 1 is the name
     * and group 2 is the body.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) {
                // The body is trimmed; a repeated name overwrites the previous value.
                macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    /** The rewrites aapt v1 needs, each one the smallest that keeps the resource's meaning. */
    static void fixResources(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f);
            // Macro definitions are removed from each file, because aapt v1 does not accept the
            // macro element.
            String t = MACRO.matcher(s).replaceAll("");
            // Each @macro/name reference becomes the macro's body; for example, a macro m with
            // body @string/x turns @macro/m into @string/x. Unknown names are left exactly as
            // found. quoteReplacement keeps any $ or \ in a body literal.
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
            }
            m.appendTail(sb);
            t = sb.toString();
            // Both the self-closing and the empty-pair forms of an id declaration become the item
            // type="id" form.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // Drops the format attribute from redeclared android: attributes, whether format comes
            // after or before the name.
            t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            // Renames the bare lStar declaration to a local float attribute, then removes every
            // android:lStar="…" attribute use.
            t = t.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            t = t.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            // A dimension whose value ends in %, such as 50%, becomes an item of type dimen with
            // the same text.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // Applies only in folders whose name starts with layout. A double-quoted @id/
            // reference becomes @+id/, so aapt creates ids that are only referenced there.
            if (f.getParent().getFileName().toString().startsWith("layout")) {
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Files are written back only when a rewrite changed something.
            if (!t.equals(s)) {
                Files.writeString(f, t);
            }
        }
    }

    /**
     * Walks the whole tree, so XML files at any depth are included. A missing res folder gives an
     * empty list.
     */
    static List<Path> xmlFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
    }

    /** One R class per library package: that library's R.txt names, with the values aapt gave the app. */
    static void writeLibraryRClasses(List<Path> libraries, Path appSymbols, Path rDir) throws IOException {
        // App symbols keyed by "type name". Splitting with a limit of 4 keeps an int[] value such
        // as "{ 0x…, 0x… }" whole in the fourth part, spaces and all.
        Map<String, String> values = new TreeMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) {
                values.put(p[1] + " " + p[2], p[3]);
            }
        }
        // Package to type to name to field line; the TreeMaps give each R.java a sorted,
        // repeatable order.
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libraries) {
            Path rTxt = lib.resolve("R.txt");
            // Libraries without both R.txt and a manifest get no R class.
            if (!Files.exists(rTxt) || !Files.exists(lib.resolve("AndroidManifest.xml"))) {
                continue;
            }
            Matcher m = pkg.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            // Uses the first package="…" in the manifest. Libraries with no package attribute, or
            // with the app's package, are skipped.
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) {
                continue;
            }
            // Two libraries with the same package share one map, so their names merge into a
            // single R class.
            Map<String, Map<String, String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                // Lines with fewer than three parts, such as blank lines, are skipped.
                if (p.length < 3) {
                    continue;
                }
                boolean array = p[0].equals("int[]");
                // Each library name takes the app's value for the same type and name. If the app
                // has none, it gets 0, or "{ }" for an int[] entry.
                String value = values.getOrDefault(p[1] + " " + p[2], array ? "{ }" : "0");
                types.computeIfAbsent(p[1], k -> new TreeMap<>())
                        .put(p[2], "public static " + (array ? "int[] " : "int ") + p[2] + " = " + value + ";");
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> e : packages.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : e.getValue().entrySet()) {
                sb.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) {
                    sb.append("        ").append(field).append("\n");
                }
                sb.append("    }\n");
            }
            sb.append("}\n");
            Path file = rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Deletes in reverse path order, so files go before their directories. A missing path is a
     * no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.delete(f);
            }
        }
    }
}
