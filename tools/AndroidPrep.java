// Build step run by Maven (exec-maven-plugin, generate-sources): puts the AARs' classes on the class
// path, links the app's and the AARs' resources with Debian's aapt 1, writes R for the app and for
// each library package, and the test_config.properties that Robolectric reads.
// Usage: java tools/AndroidPrep.java <basedir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The steps in main run in a fixed order: unpack the AARs, rewrite their resources, run aapt over
 * the app's and the libraries' resources, then write R classes for each library package and the
 * Robolectric properties file.
 */
public class AndroidPrep {
    static final String APP = "com.solrezo.compass";
    // Written by hand in the first commit; no R is generated for it.
    static final Set<String> KEEP_R = Set.of(APP, "androidx.recyclerview");

    public static void main(String[] args) throws Exception {
        // Everything is written under target; the AARs are expected already copied into
        // target/aars.
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path classes = target.resolve("classes"), resDir = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        // A TreeMap keyed by package, so library R classes are written in package order; if two
        // AARs declare the same package, the later one's R.txt wins.
        Map<String, Path> rTxt = new TreeMap<>();
        List<Path> libRes = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        List<Path> aars;
        // AARs are handled in file-name order, which also decides which jar's class file and which
        // macro definition win on duplicate names.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = resDir.resolve(name);
            // An existing output folder marks an AAR as unpacked by an earlier run; only its
            // manifest is read again, so macros are collected from newly unpacked AARs alone.
            boolean fresh = !Files.exists(out);
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        // The package is taken from the manifest's package attribute read as text;
                        // if none matches, pkg stays null and no R class is written for this AAR.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    }
                    if (!fresh) continue;
                    // classes.jar and any jars under libs/ are merged straight into target/classes
                    // rather than kept under the AAR's folder.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") || n.equals("R.txt")) {
                        Path p = out.resolve(n);
                        Files.createDirectories(p.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            // Created even for an AAR without res or R.txt, so the next run treats it as already
            // unpacked.
            if (fresh) Files.createDirectories(out);
            if (pkg != null && Files.exists(out.resolve("R.txt"))) rTxt.put(pkg, out.resolve("R.txt"));
            if (Files.isDirectory(out.resolve("res"))) {
                libRes.add(out.resolve("res"));
                if (fresh) collectMacros(out.resolve("res"), macros);
            }
        }
        // Rewriting waits until every AAR's macros are in the map, so a reference resolves
        // whichever library defines it.
        for (Path res : libRes) rewrite(res, macros);

        // The app's manifest and res folder come first; --auto-add-overlay lets the library
        // folders add resources the app does not declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : libRes) { cmd.add("-S"); cmd.add(res.toString()); }
        // args[1] is the framework-res.apk to link against; -J receives R.java and -F the linked
        // resource package.
        cmd.addAll(List.of("-I", args[1], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts the build before any R class or properties file is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's R.java holds the ids aapt actually assigned; library R classes copy these
        // values so both refer to the same resources.
        Map<String, String> appR = parseR(gen.resolve(APP.replace('.', '/') + "/R.java"));
        for (Map.Entry<String, Path> e : rTxt.entrySet()) {
            if (KEEP_R.contains(e.getKey())) continue;
            writeLibR(e.getKey(), e.getValue(), appR, gen);
        }

        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        // Placed in test-classes under com/android/tools so it sits on the test class path.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP + "\n");
    }

    static String read(InputStream in) throws IOException {
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void unjar(InputStream jar, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Each jar carries its own MANIFEST.MF; skipping it stops the merged jars overwriting
            // one another's.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path p = dest.resolve(e.getName()).normalize();
            // An entry whose normalized path falls outside dest, for example one starting with
            // "../", is skipped.
            if (!p.startsWith(dest)) continue;
            Files.createDirectories(p.getParent());
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> files(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) { return s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    }

    /**
     * Only macros whose body is plain text on the same element are matched; group 1 is the name,
     * group 2 the body.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : files(res)) {
            // Only XML in folders whose name starts with "values" (values, values-v21,
            // values-night…) is scanned.
            if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
    }

    /**
     * Reads the -vNN qualifier: "values-v31" gives 31, "layout-sw600dp-v13" gives 13, a folder
     * without one gives 0.
     */
    static int apiLevel(String folder) {
        Matcher m = Pattern.compile("-v(\\d+)(-|$)").matcher(folder);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The rewrites that let aapt 1 read newer library resources (see BUILD.md). */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path d : dirs.collect(Collectors.toList())) {
                // Folders for API 30 and up are removed whole; reverse path order deletes files
                // before their parent folders.
                if (apiLevel(d.getFileName().toString()) >= 30) {
                    try (Stream<Path> s = Files.walk(d)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
                }
            }
        }
        for (Path f : files(res)) {
            if (!f.toString().endsWith(".xml")) continue;
            String s = Files.readString(f), o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (s.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "")));
                s = m.appendTail(sb).toString();
            }
            if (values) {
                // Macro definitions are dropped once their references are inlined.
                s = MACRO.matcher(s).replaceAll("");
                // Both the self-closing and the empty-body forms of an id tag become an item of
                // type id.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Format is stripped from android: attribute references: <attr format="color"
                // name="android:textColor"/> becomes <attr name="android:textColor"/>.
                s = s.replaceAll("<attr (format=\"[^\"]*\" )?name=\"(android:[^\"]+)\"( format=\"[^\"]*\")?", "<attr name=\"$2\"");
                s = s.replace("<attr name=\"android:lStar\"/>", "");
                // A dimen ending in % becomes a fraction item: <dimen name="x">50%</dimen> turns
                // into <item type="dimen" format="fraction" name="x">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Outside values folders, every @id/ reference becomes @+id/ so the id is declared
                // where it is used.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // Files are only written when a rewrite changed them.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    /**
     * Group 1 marks an array, group 2 is the field name, group 3 the value text up to the
     * semicolon.
     */
    static final Pattern FIELD = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=\\s*([^;]+);");
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");

    /** "type.name" to the value's source text, from the R.java that aapt wrote. */
    static Map<String, String> parseR(Path r) throws IOException {
        Map<String, String> map = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = CLASS.matcher(line);
            // type holds the nested class last seen, so each field is keyed by that class, e.g.
            // "string.app_name".
            if (c.find()) { type = c.group(1); continue; }
            Matcher m = FIELD.matcher(line);
            if (m.find()) map.put(type + "." + m.group(2), m.group(3).trim());
        }
        // Arrays span several lines in aapt's output: read them from the whole text.
        Matcher a = Pattern.compile("public static final int\\[\\] (\\w+) = (\\{[^}]*\\});", Pattern.DOTALL).matcher(Files.readString(r));
        while (a.find()) map.put("styleable." + a.group(1), a.group(2).replaceAll("\\s+", " "));
        return map;
    }

    static void writeLibR(String pkg, Path rTxt, Map<String, String> appR, Path gen) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // R.txt lines read "int color name 0x7f…" or "int[] styleable Name { … }"; the limit
            // of 4 keeps the array text in one piece.
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String key = p[1] + "." + p[2], value;
            if (p[0].equals("int[]")) {
                // Counts elements by commas: "{ 0x7f010001, 0x7f010002 }" gives 2, "{ }" gives 0.
                int n = p[3].isBlank() || p[3].replaceAll("[{} ]", "").isEmpty() ? 0 : p[3].split(",").length;
                // Without a matching app array, a zero-filled array of the same length is written.
                value = appR.getOrDefault(key, "new int[" + n + "]");
                byType.computeIfAbsent(p[1], k -> new ArrayList<>()).add("public static final int[] " + p[2] + " = " + value + ";");
            } else {
                value = appR.get(key);
                // rewrite drops the android:lStar attribute, so the app's R has no such index; the
                // one for ColorStateListItem_lStar is used instead.
                if (key.equals("styleable.ColorStateListItem_android_lStar")) value = appR.get("styleable.ColorStateListItem_lStar");
                // Unmatched styleable entries keep R.txt's index; any other unmatched resource
                // gets 0.
                if (value == null) value = p[1].equals("styleable") ? p[3] : "0";
                byType.computeIfAbsent(p[1], k -> new ArrayList<>()).add("public static final int " + p[2] + " = " + value + ";");
            }
        }
        // Nested classes come out in type order; fields keep their R.txt order.
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String f : t.getValue()) sb.append("    ").append(f).append('\n');
            sb.append("  }\n");
        }
        Path out = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }
}
