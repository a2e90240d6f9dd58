/*
 * A build step that turns the dependency lists Maven wrote into inputs for aapt, the app and
 * Robolectric. main reads both AAR lists and unpacks each AAR. Each main AAR that has resources
 * adds its res folder and its manifest package to a single aapt command. The question database is
 * rebuilt before that command runs, because aapt packs the generated assets folder. The last step
 * writes the properties file that points Robolectric at the manifest and at the packaged
 * resources.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (java tools/Prepare.java, from the project root).
 * Unpacks the AARs listed by dependency:build-classpath into target/aars/NAME and their classes
 * into target/classes (test-only AARs: target/test-classes), builds the question database asset
 * from src/main/sql with the sqlite3 CLI, runs aapt for R and the linked resources, and writes the
 * config Robolectric reads.
 */
public class Prepare {

    /**
     * Relative, so every path resolves against the working directory, which must be the project
     * root.
     */
    static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        List<String> mainAars = readList(TARGET.resolve("aars-main.txt"));
        List<String> testAars = readList(TARGET.resolve("aars-test.txt"));
        // An AAR on both lists is unpacked only once, into target/classes; with main [a, b] and
        // test [b, c], only c goes to test-classes.
        testAars.removeAll(mainAars);

        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        // aapt uses each added package in --extra-packages to generate an R class in that package,
        // besides the app's own.
        for (String aar : mainAars) {
            Path dir = unpack(aar, TARGET.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                aapt.add("-S");
                aapt.add(dir.resolve("res").toString());
                packages.add(manifestPackage(dir));
            }
        }
        for (String aar : testAars) {
            unpack(aar, TARGET.resolve("test-classes"));
        }

        Path assets = TARGET.resolve("generated-assets");
        Files.createDirectories(assets);
        Path database = assets.resolve("tatabahasa");
        // sqlite3 would run the SQL on top of the previous run's tables, so the file is removed
        // and each build starts empty.
        Files.deleteIfExists(database);
        run(new ProcessBuilder("sqlite3", database.toString())
                .redirectInput(new File("src/main/sql/tatabahasa.sql")));

        Path r = TARGET.resolve("generated-sources/r");
        Files.createDirectories(r);
        aapt.addAll(Arrays.asList("-A", "src/main/assets", "-A", assets.toString(),
                "-J", r.toString(), "-F", TARGET.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        run(new ProcessBuilder(aapt));

        // Absolute paths keep these entries valid whatever directory the tests run from.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + absolute("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + absolute("target/resources.ap_"),
                "android_custom_package=info.test.kpp"), StandardCharsets.UTF_8);
    }

    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // The list is one line joined by the path separator; "x.aar:y.aar\n" gives [x.aar, y.aar],
        // and trim and the empty check make an empty file give an empty list.
        for (String entry : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim()
                .split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                list.add(entry);
            }
        }
        return list;
    }

    /** Unzips the AAR into target/aars/NAME and the classes of its jars into classesDir. */
    static Path unpack(String aar, Path classesDir) throws IOException {
        // For /repo/lib-1.0.aar the folder is target/aars/lib-1.0.
        String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = TARGET.resolve("aars").resolve(name);
        unzip(Files.newInputStream(Paths.get(aar)), dir);
        // A second pass over the AAR finds its jar entries, such as classes.jar. Each jar is read
        // from the copy the first pass wrote, so that pass must come first.
        try (ZipInputStream jars = new ZipInputStream(Files.newInputStream(Paths.get(aar)))) {
            for (ZipEntry entry; (entry = jars.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".jar")) {
                    unzip(Files.newInputStream(dir.resolve(entry.getName())), classesDir);
                }
            }
        }
        return dir;
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dest, such as ../x, are skipped. Directory
                // entries are skipped too, because each file's parent folders are created here.
                Path out = dest.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !out.startsWith(dest)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // The copy reads only the current entry's bytes. A file written earlier, by a
                // previous run or another AAR, is overwritten.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path aarDir) throws IOException {
        String manifest = new String(Files.readAllBytes(aarDir.resolve("AndroidManifest.xml")),
                StandardCharsets.UTF_8);
        // The XML is not parsed: the first package="..." in the text wins. A manifest without one
        // stops the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) {
            throw new IOException("no package in " + aarDir);
        }
        return m.group(1);
    }

    static void run(ProcessBuilder process) throws Exception {
        // The tool's output goes to the Maven log. The call blocks until the tool exits, and a
        // nonzero exit code throws, which fails the build step.
        int code = process.redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
        if (code != 0) {
            throw new IllegalStateException(process.command() + " exited with " + code);
        }
    }

    /**
     * The path is resolved against the working directory, which is the project root.
     */
    static String absolute(String path) {
        return Paths.get(path).toAbsolutePath().toString();
    }
}
