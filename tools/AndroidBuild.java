// Android resource step of the Maven build (run by exec-maven-plugin in generate-sources as
// `java tools/AndroidBuild.java --key=value ...`, JDK 11+ single-file source launch).
//
// 1. extracts the AARs Maven resolved (lists written by dependency:build-classpath) and unzips their
//    classes.jar (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only AARs),
//    so kotlinc, javac and surefire see them (Maven itself never puts an .aar on a class path);
// 2. merges the library manifests into the app manifest (simple merge: permissions, components,
//    meta-data, ${applicationId});
// 3. aapt2 compile (app res + every AAR res) and aapt2 link into the resource apk Robolectric reads,
//    with --stable-ids derived from the shipped R.java so that every id in it is kept;
// 4. checks every id of the shipped R.java against the linked table (R.txt) and fails on a mismatch;
// 5. writes R.java for each library package (fields of the AAR's R.txt, values of the linked table).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All state is static. main parses the arguments into opt and sets work, aapt2 and verbose before
 * calling any helper, and the helpers read those fields directly.
 */
public class AndroidBuild {
  /**
   * Used to read android:name and the application attributes during the manifest merge.
   */
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  /**
   * Attributes in this namespace, and the xmlns declaration bound to it, are removed from the
   * merged manifest by cleanManifest.
   */
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  /**
   * Keys are the text between "--" and the first "=", and values are the rest. For example,
   * "--res=a=b" maps res to "a=b". A repeated key keeps its last value.
   */
  static Map<String, String> opt = new HashMap<>();
  static Path work;
  static String aapt2;
  static boolean verbose;

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int eq = a.indexOf('=');
      // An argument without "--" or without "=" stops the run, so a bare "--verbose" is rejected
      // and must be written as "--verbose=true".
      if (!a.startsWith("--") || eq < 0) throw new IllegalArgumentException("bad argument " + a);
      opt.put(a.substring(2, eq), a.substring(eq + 1));
    }
    long t0 = System.nanoTime();
    Path project = Paths.get(req("project"));
    work = Paths.get(req("work"));
    // A plain "aapt2" is looked up on the PATH when ProcessBuilder starts it.
    aapt2 = opt.getOrDefault("aapt2", "aapt2");
    verbose = Boolean.parseBoolean(opt.getOrDefault("verbose", "false"));
    Files.createDirectories(work);

    // ---- 1. AARs -----------------------------------------------------------------------------
    List<Path> mainAarFiles = readPathList(Paths.get(req("aars")));
    List<Path> testAarFiles = readPathList(Paths.get(req("test-aars")));
    // An AAR listed for both main and test is kept as main only, so its classes are unpacked into
    // the main output and not again into test-classes. Matching is by Path equality.
    testAarFiles.removeAll(mainAarFiles);
    List<Aar> aars = new ArrayList<>();
    for (Path f : mainAarFiles) aars.add(extractAar(f, work.resolve("aar")));
    List<Aar> testAars = new ArrayList<>();
    for (Path f : testAarFiles) testAars.add(extractAar(f, work.resolve("aar")));
    // Only the main AARs feed the manifest, assets, resources and library R classes. The test-only
    // AARs contribute class files alone.
    aars = dependencyOrder(aars); // dependencies first, dependents last (= aapt2 -R overlay order)
    // Each destination has its own record file, so the stale-file cleanup of one output directory
    // never touches the other.
    int nClasses = unpackClasses(aars, Paths.get(req("classes")), work.resolve("unpacked-main.txt"))
        + unpackClasses(testAars, Paths.get(req("test-classes")), work.resolve("unpacked-test.txt"));
    log("AARs: %d main, %d test-only; %d class files unpacked", aars.size(), testAars.size(), nClasses);

    // ---- 2. manifest ---------------------------------------------------------------------------
    Path appManifest = project.resolve(opt.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
    Path mergedManifest = work.resolve("AndroidManifest.xml");
    // The app's package attribute returned here becomes the stable-id package and the
    // ${applicationId} value. It is also the package excluded from library R generation.
    String appPackage = mergeManifests(appManifest, aars, mergedManifest);

    // ---- 3. assets -----------------------------------------------------------------------------
    Path assets = work.resolve("assets");
    // The assets directory is rebuilt on every run. Copies go in dependency order and then the
    // app, with replace-existing, so for one relative path the app's file wins, then a dependent's
    // file over its dependency's.
    deleteTree(assets);
    Files.createDirectories(assets);
    for (Aar a : aars) copyTree(a.dir.resolve("assets"), assets);
    copyTree(project.resolve(opt.getOrDefault("assets", "src/main/assets")), assets);

    // ---- 4. framework ---------------------------------------------------------------
    Path framework = Paths.get(opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
    // The framework apk is passed to aapt2 link with -I, so references to the android: attributes
    // and framework resources resolve.
    if (!Files.isRegularFile(framework))
      throw new IllegalStateException(framework + " is missing: apt-get install -y aapt android-framework-res");
    List<String> includes = List.of("-I", framework.toString());

    // ---- 5. aapt2 compile ----------------------------------------------------------------------
    Path flat = work.resolve("flat");
    Files.createDirectories(flat);
    List<Path> resDirs = new ArrayList<>();
    List<String> linkInputs = new ArrayList<>();
    for (Aar a : aars) {
      Path res = a.dir.resolve("res");
      // An AAR whose res directory is absent, or holds no regular files at all, adds no -R input
      // to the link.
      if (!Files.isDirectory(res) || isEmptyDir(res)) continue;
      resDirs.add(res);
      Path out = flat.resolve(a.name + ".zip");
      // An AAR is compiled again only when its archive is missing or older than its .extracted
      // stamp. extractAar rewrites that stamp on every fresh extraction, so an unchanged AAR
      // reuses its archive across runs.
      if (!Files.exists(out) || Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(a.stamp)) < 0)
        run(List.of(aapt2, "compile", "--dir", res.toString(), "-o", out.toString()));
      linkInputs.addAll(List.of("-R", out.toString()));
    }
    Path appRes = project.resolve(opt.getOrDefault("res", "src/main/res"));
    if (Files.isDirectory(appRes)) {
      resDirs.add(appRes);
      Path out = flat.resolve("app.zip");
      // The app resources are always recompiled into a freshly deleted archive.
      Files.deleteIfExists(out);
      run(List.of(aapt2, "compile", "--dir", appRes.toString(), "-o", out.toString()));
      linkInputs.addAll(List.of("-R", out.toString())); // last = highest priority
    }

    // ---- 6. stable ids from the shipped R.java ------------------------------------------------
    Path rJava = opt.containsKey("r-java") ? project.resolve(opt.get("r-java")) : null;
    // Without --r-java, or with no file at that path, the stable-ids file ends up empty and step 8
    // checks nothing.
    Map<String, Integer> shipped = rJava != null && Files.exists(rJava) ? parseRJava(rJava) : Map.of();
    Map<String, String> realNames = resourceNames(resDirs); // "type/sanitized" -> real name
    Path stableIds = work.resolve("stable-ids.txt");
    try (BufferedWriter w = Files.newBufferedWriter(stableIds)) {
      for (var e : shipped.entrySet()) {
        String type = e.getKey().substring(0, e.getKey().indexOf('/'));
        // The sanitized field name is mapped back to the declared name, so "style/Theme_Foo" is
        // written as Theme.Foo. Without a values declaration, the field name is used as it is. The
        // %08x format pads the id, so 255 becomes 0x000000ff.
        String real = realNames.getOrDefault(e.getKey(), e.getKey().substring(type.length() + 1));
        w.write(String.format("%s:%s/%s = 0x%08x%n", appPackage, type, real, e.getValue()));
      }
    }

    // ---- 7. aapt2 link -------------------------------------------------------------------------
    Path apk = work.resolve("resources.ap_");
    List<String> link = new ArrayList<>(List.of(aapt2, "link", "-o", apk.toString()));
    link.addAll(includes);
    link.addAll(List.of("--manifest", mergedManifest.toString(), "-A", assets.toString(),
        "--auto-add-overlay", "--stable-ids", stableIds.toString(),
        "--output-text-symbols", work.resolve("R.txt").toString()));
    link.addAll(linkInputs);
    // The exact link command is written to the work directory before it runs, so it is there even
    // when the link fails.
    Files.writeString(work.resolve("aapt2-link-command.txt"), String.join(" ", link) + "\n");
    run(link);

    // ---- 8. verify the shipped R.java ---------------------------------------------------------
    Map<String, String> table = parseRTxt(work.resolve("R.txt"));
    List<String> mismatches = new ArrayList<>(), missing = new ArrayList<>();
    for (var e : shipped.entrySet()) {
      // Table keys start with "int " because parseRJava keeps only int fields and skips styleable.
      String v = table.get("int " + e.getKey());
      if (v == null) missing.add(e.getKey());
      else if (Integer.decode(v).intValue() != e.getValue())
        mismatches.add(String.format("%s: R.java 0x%08x, table %s", e.getKey(), e.getValue(), v));
    }
    // A shipped field that the linked table lacks only produces a warning. A differing value fails
    // the build on the next check.
    if (!missing.isEmpty())
      log("WARNING: %d R.java fields have no resource: %s", missing.size(), missing);
    if (!mismatches.isEmpty())
      throw new IllegalStateException("R.java ids differ from the linked resource table:\n  " + String.join("\n  ", mismatches));
    log("R.java: %d ids checked against the resource table", shipped.size() - missing.size());

    // ---- 9. library R classes ------------------------------------------------------------------
    Path gen = Paths.get(req("gen-src"));
    // The generated-source directory is wiped, so R classes of AARs that are gone do not remain.
    deleteTree(gen);
    int nR = 0;
    // Seeding with the app package means no library R is written for the app's own package.
    // Packages shared by several AARs get one class, taken from the first AAR in dependency order.
    Set<String> done = new HashSet<>(Set.of(appPackage));
    for (Aar a : aars) {
      if (a.pkg == null || !done.add(a.pkg)) continue;
      Path rtxt = a.dir.resolve("R.txt");
      // AARs without an R.txt, or with an empty one, get no generated R class.
      if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      writeLibraryR(a.pkg, rtxt, table, gen);
      nR++;
    }
    log("resource apk %s (%d KB), %d library R classes, %.1f s", apk, Files.size(apk) / 1024, nR,
        (System.nanoTime() - t0) / 1e9);
  }

  // ============================================================================================
  static class Aar {
    Path file, dir, stamp;
    String name, pkg, groupId, artifactId;
    List<String> deps = new ArrayList<>();
  }

  /**
   * A previous extraction is reused when its stamp holds the same size-and-mtime signature.
   * Otherwise the directory is wiped, the whole AAR is unzipped, and the stamp is written last.
   */
  static Aar extractAar(Path file, Path root) throws Exception {
    Aar a = new Aar();
    a.file = file;
    a.name = file.getFileName().toString().replaceAll("\\.aar$", "");
    a.dir = root.resolve(a.name);
    a.stamp = a.dir.resolve(".extracted");
    // The signature is the file size and the modification time in milliseconds, joined by ":".
    String sig = Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis();
    if (!Files.exists(a.stamp) || !Files.readString(a.stamp).equals(sig)) {
      deleteTree(a.dir);
      unzip(file, a.dir, n -> true, null);
      Files.writeString(a.stamp, sig);
    }
    Path manifest = a.dir.resolve("AndroidManifest.xml");
    if (Files.exists(manifest)) {
      // getAttribute returns "" when the package attribute is absent. That is stored as null, so
      // step 9 skips the AAR.
      String pkg = parseXml(manifest).getDocumentElement().getAttribute("package");
      a.pkg = pkg.isEmpty() ? null : pkg;
    }
    // the POM next to the AAR in the local repository gives the dependency order
    Path pom = file.resolveSibling(a.name + ".pom");
    // Without a POM, groupId and artifactId stay null and deps stays empty, so the AAR keeps its
    // input position in the dependency order.
    if (Files.exists(pom)) {
      Element p = parseXml(pom).getDocumentElement();
      a.groupId = childText(p, "groupId");
      // A groupId missing from the POM is taken from its parent element.
      if (a.groupId == null) {
        Element parent = child(p, "parent");
        if (parent != null) a.groupId = childText(parent, "groupId");
      }
      a.artifactId = childText(p, "artifactId");
      Element deps = child(p, "dependencies");
      if (deps != null)
        for (Element d : children(deps, "dependency")) {
          String g = childText(d, "groupId");
          // A groupId written with a property placeholder, such as one containing "${", is taken
          // to be the AAR's own groupId.
          if (g != null && g.contains("${")) g = a.groupId;
          a.deps.add(g + ":" + childText(d, "artifactId"));
        }
    }
    return a;
  }

  /**
   * Depth-first post-order: each AAR is placed after those of its POM dependencies that are in the
   * list, and other dependencies are ignored. For example, the input [B, A] with B depending on A
   * gives [A, B]. Unrelated AARs keep their input order.
   */
  static List<Aar> dependencyOrder(List<Aar> aars) {
    Map<String, Aar> byKey = new LinkedHashMap<>();
    for (Aar a : aars) byKey.put(a.groupId + ":" + a.artifactId, a);
    List<Aar> out = new ArrayList<>();
    Set<Aar> seen = new HashSet<>();
    for (Aar a : aars) visit(a, byKey, seen, out);
    return out;
  }

  static void visit(Aar a, Map<String, Aar> byKey, Set<Aar> seen, List<Aar> out) {
    // The AAR is marked before its dependencies are visited, so a dependency cycle ends here
    // instead of recursing forever.
    if (!seen.add(a)) return;
    for (String d : a.deps) {
      Aar dep = byKey.get(d);
      if (dep != null) visit(dep, byKey, seen, out);
    }
    out.add(a);
  }

  // Unzips the AARs' jars into dest and deletes files a previous run unpacked there that no AAR
  // brings any more (e.g. after a version change), so no "mvn clean" is needed.
  static int unpackClasses(List<Aar> aars, Path dest, Path record) throws IOException {
    // Collects the entry names written this run. Being a TreeSet, it keeps the record file sorted.
    Set<String> now = new TreeSet<>();
    int n = 0;
    for (Aar a : aars) n += unzipJars(a, dest, now);
    // The record from the last run lists the names unpacked into dest. Any name no longer produced
    // is deleted. On the first run there is no record and nothing is deleted.
    if (Files.exists(record))
      for (String old : Files.readAllLines(record))
        if (!now.contains(old)) Files.deleteIfExists(dest.resolve(old));
    Files.write(record, now);
    return n;
  }

  static int unzipJars(Aar a, Path dest, Set<String> written) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
    Path libs = a.dir.resolve("libs");
    if (Files.isDirectory(libs))
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    int n = 0;
    for (Path j : jars)
      n += unzip(j, dest, e -> !e.equals("META-INF/MANIFEST.MF") && !e.endsWith("module-info.class")
          && !e.matches("META-INF/[^/]+\\.(SF|RSA|DSA)"), written);
    return n;
  }

  // ============================================================================================
  // Manifest merge: app manifest + library manifests (permissions, application attributes,
  // components and their meta-data), ${applicationId} replaced, tools:* attributes dropped.
  static String mergeManifests(Path appManifest, List<Aar> aars, Path out) throws Exception {
    Document doc = parseXml(appManifest);
    Element manifest = doc.getDocumentElement();
    String pkg = manifest.getAttribute("package");
    Element app = child(manifest, "application");
    // A missing application element is created, so library components always have a parent to
    // merge into.
    if (app == null) {
      app = doc.createElement("application");
      manifest.appendChild(app);
    }
    // The reversed order merges dependents before their dependencies. Since an element that
    // already exists is not replaced, the app's elements win, then the dependent library's.
    List<Aar> byPriority = new ArrayList<>(aars);
    Collections.reverse(byPriority);
    for (Aar a : byPriority) {
      Path m = a.dir.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      Element lib = parseXml(m).getDocumentElement();
      for (Element e : children(lib, null)) {
        switch (e.getTagName()) {
          // Library uses-sdk elements are dropped.
          case "uses-sdk":
            break;
          case "application":
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
              Attr at = (Attr) attrs.item(i);
              // An android:* application attribute from a library is copied only when the app, or
              // a library merged earlier, has not set it. Attributes in other namespaces are not
              // copied.
              if (ANDROID_NS.equals(at.getNamespaceURI()) && !app.hasAttributeNS(ANDROID_NS, at.getLocalName()))
                app.setAttributeNS(ANDROID_NS, "android:" + at.getLocalName(), at.getValue());
            }
            for (Element c : children(e, null)) mergeInto(app, c, doc);
            break;
          default:
            // Top-level elements such as permissions are inserted before the application element,
            // which is a child of manifest in both branches above.
            mergeInto(manifest, e, doc, app);
        }
      }
    }
    cleanManifest(manifest, pkg);
    // Whitespace-only text nodes from the parsed files are removed, so that only the transformer's
    // 4-space indentation sets the layout.
    stripBlankText(manifest);
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    return pkg;
  }

  static void mergeInto(Element parent, Element e, Document doc) {
    mergeInto(parent, e, doc, null);
  }

  /**
   * Matching is by tag and android:name, with the last match kept. A new element is deep-copied
   * in. For a match with a non-empty name, only its meta-data children are merged, recursively. A
   * nameless element that meets another nameless element of the same tag is not added.
   */
  static void mergeInto(Element parent, Element e, Document doc, Node before) {
    String name = e.getAttributeNS(ANDROID_NS, "name");
    Element existing = null;
    for (Element c : children(parent, e.getTagName()))
      if (c.getAttributeNS(ANDROID_NS, "name").equals(name)) existing = c;
    if (existing == null) {
      Node n = doc.importNode(e, true);
      // importNode is required because a node parsed from the library file belongs to another
      // Document and cannot be inserted into this one directly.
      if (before != null) parent.insertBefore(n, before);
      else parent.appendChild(n);
    } else if (!name.isEmpty()) {
      for (Element c : children(e, "meta-data")) mergeInto(existing, c, doc);
    }
  }

  static void stripBlankText(Node n) {
    for (Node c = n.getFirstChild(); c != null; ) {
      // The next sibling is read first because removing c clears its sibling link.
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) n.removeChild(c);
      else stripBlankText(c);
      c = next;
    }
  }

  static void cleanManifest(Element e, String pkg) {
    NamedNodeMap attrs = e.getAttributes();
    // The loop runs backwards because removing an attribute shifts the indexes of the live
    // attribute map.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      // Since && binds tighter than ||, this removes tools-namespace attributes and the xmlns
      // declaration whose value is the tools URI. Other attributes get every ${applicationId}
      // replaced, so "${applicationId}.provider" becomes "com.app.provider" for package com.app.
      if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue()) && "xmlns".equals(a.getPrefix()))
        e.removeAttributeNode(a);
      else if (a.getValue().contains("${applicationId}"))
        a.setValue(a.getValue().replace("${applicationId}", pkg));
    }
    for (Element c : children(e, null)) cleanManifest(c, pkg);
  }

  /**
   * Reads line by line. A class declaration other than R sets the current type, and each later
   * "int name = value;" is stored as "type/name". int[] lines don't match the pattern, styleable
   * is skipped, and fields before any nested class are ignored.
   */
  static Map<String, Integer> parseRJava(Path f) throws IOException {
    Map<String, Integer> out = new TreeMap<>();
    Pattern cls = Pattern.compile("\\bclass\\s+(\\w+)");
    Pattern fld = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+)\\s*;");
    String type = null;
    for (String line : Files.readAllLines(f)) {
      Matcher m = cls.matcher(line);
      if (m.find() && !m.group(1).equals("R")) type = m.group(1);
      m = fld.matcher(line);
      // Decoding through long and casting lets hex values above 0x7fffffff, such as 0xffffffff,
      // turn into negative ints like -1.
      while (m.find() && type != null && !type.equals("styleable"))
        out.put(type + "/" + m.group(1), (int) Long.decode(m.group(2)).longValue());
    }
    return out;
  }

  // "int type name" / "int[] styleable name" -> value text
  static Map<String, String> parseRTxt(Path f) throws IOException {
    // Keys look like "int string/app_name" or "int[] styleable/Foo". Lines with fewer than four
    // parts are skipped, and a repeated key keeps its last value.
    Map<String, String> out = new LinkedHashMap<>();
    for (String line : Files.readAllLines(f)) {
      // The limit of 4 keeps an array value such as "{ 0x1, 0x2 }" whole in the last part.
      String[] parts = line.split(" ", 4);
      if (parts.length < 4) continue;
      out.put(parts[0] + " " + parts[1] + "/" + parts[2], parts[3]);
    }
    return out;
  }

  /**
   * Writes the library's own symbol names with the values from the linked app table. Symbols the
   * table lacks are counted and left out.
   */
  static void writeLibraryR(String pkg, Path libRTxt, Map<String, String> table, Path gen) throws IOException {
    Map<String, List<String>> byType = new TreeMap<>();
    int missing = 0;
    for (String line : Files.readAllLines(libRTxt)) {
      String[] parts = line.split(" ", 4);
      if (parts.length < 4) continue;
      String key = parts[0] + " " + parts[1] + "/" + parts[2];
      String v = table.get(key);
      if (v == null) {
        missing++;
        continue;
      }
      // The value text is used verbatim, and an int[] value in braces is a valid Java array
      // initializer in a declaration.
      String decl = parts[0].equals("int[]") ? "public static int[] " + parts[2] + " = " + v + ";"
          : "public static int " + parts[2] + " = " + v + ";";
      byType.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(decl);
    }
    if (missing > 0) log("WARNING: %s: %d symbols of its R.txt are not in the resource table", pkg, missing);
    // Nested classes are sorted by type name through the TreeMap, while the fields inside each
    // keep their R.txt order.
    StringBuilder sb = new StringBuilder("/* Generated by tools/AndroidBuild.java from R.txt. */\npackage " + pkg + ";\n\npublic final class R {\n");
    for (var e : byType.entrySet()) {
      sb.append("  public static final class ").append(e.getKey()).append(" {\n");
      for (String d : e.getValue()) sb.append("    ").append(d).append('\n');
      sb.append("  }\n");
    }
    sb.append("}\n");
    // The package path becomes directories, so androidx.core is written to
    // gen/androidx/core/R.java.
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb);
  }

  // "type/sanitized_name" -> real name (style Theme.Foo has R field Theme_Foo) for all res dirs
  static Map<String, String> resourceNames(List<Path> resDirs) throws Exception {
    // Only XML files directly inside values or values-<qualifier> directories are read. Files that
    // fail to parse are skipped. A later directory overwrites an earlier one for the same key, and
    // the app's res comes last.
    Map<String, String> out = new HashMap<>();
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    for (Path res : resDirs) {
      List<Path> valueFiles;
      try (Stream<Path> s = Files.walk(res)) {
        valueFiles = s.filter(p -> p.getParent().getFileName().toString().matches("values(-.*)?")
            && p.toString().endsWith(".xml")).collect(Collectors.toList());
      }
      for (Path v : valueFiles) {
        Element root;
        try {
          root = f.newDocumentBuilder().parse(v.toFile()).getDocumentElement();
        } catch (Exception e) {
          continue;
        }
        for (Element e : children(root, null)) {
          String name = e.getAttribute("name");
          if (name.isEmpty()) continue;
          String type = e.getTagName();
          // An item tag with a type attribute counts as that type. Both string-array and
          // integer-array count as array, matching their R class.
          if (type.equals("item") && e.hasAttribute("type")) type = e.getAttribute("type");
          if (type.equals("string-array") || type.equals("integer-array")) type = "array";
          // The characters ".", ":" and "-" all become "_", so the key for Theme.Foo is
          // "style/Theme_Foo".
          out.put(type + "/" + name.replaceAll("[.:-]", "_"), name);
        }
      }
    }
    return out;
  }

  // ============================================================================================
  static void run(List<String> cmd) throws IOException, InterruptedException {
    // Stderr is merged into stdout, and all output is read before waitFor, so a full pipe cannot
    // stall the tool. The output is printed only on failure or in verbose mode.
    if (verbose) log("$ %s", String.join(" ", cmd));
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IOException(cmd.get(0) + " not found: apt-get install -y aapt android-framework-res", e);
    }
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // A non-zero exit prints the captured output and then fails the build with the command line.
    if (!out.isBlank() && (rc != 0 || verbose)) System.out.print(out);
    if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
  }

  /**
   * Like run, but returns the merged output as lines, prints nothing, and fails on a non-zero
   * exit.
   */
  static List<String> runOutput(List<String> cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    List<String> lines;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      lines = r.lines().collect(Collectors.toList());
    }
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    return lines;
  }

  static int unzip(Path zip, Path dest, java.util.function.Predicate<String> filter, Set<String> written) throws IOException {
    int n = 0;
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // Directory entries are skipped, because parent directories are created as files arrive.
        if (e.isDirectory() || !filter.test(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // Each entry name is normalized against dest, and one that resolves outside it, such as
        // "../x", aborts the unzip.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        // The raw entry name is recorded, which is the form unpackClasses later resolves against
        // dest when deleting.
        if (written != null) written.add(e.getName());
        n++;
      }
    }
    return n;
  }

  static List<Path> readPathList(Path f) throws IOException {
    // A missing list file gives an empty list. Trimming keeps a trailing newline out of the last
    // path.
    String s = Files.exists(f) ? Files.readString(f).trim() : "";
    List<Path> out = new ArrayList<>();
    // The split uses the platform path separator, ":" on Unix and ";" on Windows, which is the
    // separator dependency:build-classpath writes.
    if (!s.isEmpty()) for (String p : s.split(File.pathSeparator)) out.add(Paths.get(p));
    return out;
  }

  static Document parseXml(Path f) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the getAttributeNS, hasAttributeNS and getNamespaceURI
    // calls used in the merge and cleanup.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(f.toFile());
  }

  /**
   * Returns only direct element children in document order. A null tag means every child element,
   * and tags are compared by qualified name.
   */
  static List<Element> children(Element e, String tag) {
    List<Element> out = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) out.add((Element) n);
    return out;
  }

  static Element child(Element e, String tag) {
    List<Element> c = children(e, tag);
    return c.isEmpty() ? null : c.get(0);
  }

  static String childText(Element e, String tag) {
    Element c = child(e, tag);
    return c == null ? null : c.getTextContent().trim();
  }

  /**
   * Also returns true for a directory that contains only subdirectories.
   */
  static boolean isEmptyDir(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) {
      return s.noneMatch(Files::isRegularFile);
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    if (!Files.isDirectory(from)) return;
    try (Stream<Path> s = Files.walk(from)) {
      // The walk yields a directory before its contents, so target directories exist before files
      // are copied into them.
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      // The reverse sort puts each path's children before the path itself, so every directory is
      // already empty when it is deleted.
      for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }

  /**
   * A missing or empty value stops the run with the flag's name.
   */
  static String req(String k) {
    String v = opt.get(k);
    if (v == null || v.isEmpty()) throw new IllegalArgumentException("--" + k + "= is required");
    return v;
  }

  static void log(String fmt, Object... args) {
    System.out.println("[android] " + String.format(fmt, args));
  }
}
