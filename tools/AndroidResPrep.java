/*
 * Runs as a standalone program: the first argument picks prep or post, and the remaining --key
 * value pairs fill the shared opts map. prep first loads the framework's resource names into
 * fwKnown and unpacks every AAR. It then makes two passes over the unpacked libraries: the first
 * only gathers macros and app-namespace attr formats, and the second sends each res file through
 * rewrite, which reads those maps and fills privateAndroidAttrs and log. This static state is
 * filled as prep goes and never reset, so each launch runs exactly one mode. post reads only its
 * own options and the two R sources.
 */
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
 * Build helper run by Maven (maven-antrun-plugin, single-file source launch, JDK only).
 *
 * prep: unpacks the AAR dependencies, puts their classes.jar (and libs/*.jar) contents into
 *       target/classes (test-only AARs into target/test-classes), and copies each AAR's res/
 *       into target/android/res/NN-name, rewritten so that Debian's aapt (v1, API 29 framework)
 *       accepts it:
 *        - <macro> resources (aapt2 only) are inlined and removed,
 *        - <aapt:attr> inline resources (aapt2 only) are extracted into files of their own,
 *        - android: attributes unknown to the -I framework (e.g. android:lStar, API 31) are
 *          renamed to the library's app-namespace twin when one exists (app:lStar), else dropped;
 *          in a declare-styleable they become a private attr "android_X", so the R field
 *          Styleable_android_X that library code reads still exists,
 *        - references to framework colors unknown to it (@android:color/system_*, API 31+)
 *          become a fixed placeholder color.
 *       Writes the aapt -S list and the --extra-packages list for the aapt call in the POM.
 * post: checks that every field of the checked-in app R.java (and of --module-r, a module R
 *       with ids of the same table) has the very id aapt gave it, then deletes aapt's copy of
 *       the app R.java so that the checked-in one is compiled.
 */
public class AndroidResPrep {
    /**
     * These namespace URIs are compared against getNamespaceURI in rewriteTree and collectInline,
     * which only works because parse turns namespace awareness on.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String AUTO_NS = "http://schemas.android.com/apk/res-auto";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String PLACEHOLDER_COLOR = "#FF808080";

    /**
     * Filled once by main. It is read through opt for required keys and directly where an option
     * is optional (app-res, module-r).
     */
    static Map<String, String> opts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Pairs start at args[1], so 'prep --work w --aars a.txt' gives work=w and aars=a.txt. A
        // trailing key without a value is ignored, and only a leading '--' is stripped.
        for (int i = 1; i + 1 < args.length; i += 2) opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        long t0 = System.currentTimeMillis();
        switch (args[0]) {
            case "prep": prep(); break;
            case "post": post(); break;
            default: throw new IllegalArgumentException("mode prep|post");
        }
        System.out.println("[AndroidResPrep] " + args[0] + " done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    /**
     * A missing required key fails at once and names the option, e.g. 'missing --work'.
     */
    static String opt(String k) {
        String v = opts.get(k);
        if (v == null) throw new IllegalArgumentException("missing --" + k);
        return v;
    }

    // ------------------------------------------------------------------ prep
    static Set<String> fwKnown = new HashSet<>();      // "attr/name", "color/name", ...
    /**
     * Holds the name and format of every library <attr> not named android:, and the first
     * declaration that has a format wins. It decides whether an unknown android: attribute has an
     * app-namespace twin, and it gives a private android_X its format.
     */
    static Map<String, String> appAttrFormats = new HashMap<>(); // library attrs in app namespace
    /**
     * Maps each macro name to its trimmed text. All libraries are gathered before any rewrite, so
     * a reference resolves whichever library defines it; a later definition of the same name
     * overwrites an earlier one.
     */
    static Map<String, String> macros = new HashMap<>();
    /**
     * A TreeMap, so the compat values file lists the entries in a stable, sorted order. It is
     * filled by rewriteValues during step 3, which is why the compat directory can only be written
     * afterwards.
     */
    static Map<String, String> privateAndroidAttrs = new TreeMap<>(); // android_X -> format
    /**
     * Holds one line per rewrite made. It is written to res-rewrite.log at the end of prep, and
     * its size is the rewrite count printed.
     */
    static List<String> log = new ArrayList<>();

    static void prep() throws Exception {
        Path work = Paths.get(opt("work"));
        Path classes = Paths.get(opt("classes"));
        Path testClasses = Paths.get(opt("test-classes"));
        List<Path> aars = readList(Paths.get(opt("aars")));
        List<Path> testAars = readList(Paths.get(opt("test-aars")));
        // An AAR on both lists counts as a main dependency. Test-only AARs put their classes into
        // test-classes but are never added to unpacked, so their res, ids and R packages are left
        // out.
        testAars.removeAll(aars);

        for (String line : Files.readAllLines(Paths.get(opt("framework-dump")))) {
            // A line containing 'spec resource 0x… android:attr/foo:' adds 'attr/foo'. The type
            // part is the same word that needsRewrite and fixRef put in front of the name.
            Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+)/([^:]+):").matcher(line);
            if (m.find()) fwKnown.add(m.group(1) + "/" + m.group(2));
        }
        // Without this check, an empty dump would make every android: attribute and reference look
        // unknown, so files would be stripped or fixRef would fail far from the cause.
        if (fwKnown.isEmpty()) throw new IllegalStateException("no framework resources read from " + opt("framework-dump"));

        Path aarDir = work.resolve("aar");
        Path resOut = work.resolve("res");
        // The res output is rebuilt from nothing on every run, so a removed library leaves no
        // stale directory behind. The unpacked AARs under aar/ are kept and reused by unpack.
        deleteTree(resOut);
        Files.createDirectories(resOut);

        // 1. unpack every AAR, classes into the class output directories
        List<Path> unpacked = new ArrayList<>();
        // unpacked keeps the order of the aars list, and that order becomes the NN prefix and the
        // -S order below.
        for (Path aar : aars) unpacked.add(unpack(aar, aarDir, classes));
        for (Path aar : testAars) unpack(aar, aarDir, testClasses);

        // 2. gather what the rewrite needs: macros and app-namespace attr formats of all libraries
        for (Path lib : unpacked) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            for (Path f : listFiles(res)) {
                // Only XML files in values folders (values, values-night and so on) are searched
                // for macros and attrs.
                if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
                Document d = parse(f);
                for (Element e : elements(d.getDocumentElement())) {
                    // Macros are taken from top-level elements only, while collectAttrFormats also
                    // looks inside declare-styleable.
                    if (e.getTagName().equals("macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
                    collectAttrFormats(e);
                }
            }
        }

        // 3. rewrite each library's res into work/res/NN-name, in priority order
        List<String> sArgs = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        // n counts only directories actually written. With libraries a, b (no res) and c, the
        // directories are 00-a, 01-c and then 02-compat.
        int n = 0;
        for (Path lib : unpacked) {
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            Path rtxt = lib.resolve("R.txt");
            // A library joins the extra-packages list only if its R.txt is non-empty, and each
            // package is added only once. This happens even when the library has no res of its
            // own.
            if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0 && !extraPackages.contains(pkg)) extraPackages.add(pkg);
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res) || listFiles(res).isEmpty()) continue;
            Path out = resOut.resolve(String.format("%02d-%s", n++, lib.getFileName()));
            // Each file keeps its path relative to res, so res/layout/x.xml goes to
            // out/layout/x.xml.
            for (Path f : listFiles(res)) rewrite(f, out.resolve(res.relativize(f).toString()));
            sArgs.add(out.toString());
        }
        // aapt2 knows every @+id of every file before it links; aapt v1 reads the files one by one
        // and fails on an @id/x that a later file (or a later line) creates: declare them all up front
        Set<String> ids = new TreeSet<>();
        List<Path> idSources = new ArrayList<>();
        for (Path lib : unpacked) if (Files.isDirectory(lib.resolve("res"))) idSources.add(lib.resolve("res"));
        if (opts.containsKey("app-res")) idSources.add(Paths.get(opts.get("app-res")));
        // Matches both uses and creations, so '@id/title' and '@+id/title' both add 'title'.
        // Framework ids such as '@android:id/…' do not match, since 'id/' must follow '@' or '@+'
        // directly.
        Pattern idRef = Pattern.compile("@\\+?id/([A-Za-z_][A-Za-z0-9_.]*)");
        for (Path res : idSources) for (Path f : listFiles(res)) {
            if (!f.toString().endsWith(".xml")) continue;
            // Comments are stripped first, so an id that appears only in a commented-out line is
            // not declared.
            String xml = Files.readString(f, StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", "");
            Matcher m = idRef.matcher(xml);
            while (m.find()) ids.add(m.group(1));
        }
        // private stand-ins for android attrs the framework we link against does not know
        if (!privateAndroidAttrs.isEmpty() || !ids.isEmpty()) {
            Path out = resOut.resolve(String.format("%02d-compat", n++));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            privateAndroidAttrs.forEach((k, v) -> sb.append("  <attr name=\"").append(k).append("\" format=\"").append(v).append("\"/>\n"));
            for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            sb.append("</resources>\n");
            Files.createDirectories(out.resolve("values"));
            Files.writeString(out.resolve("values/compat_attrs.xml"), sb.toString());
            sArgs.add(out.toString());
        }

        StringBuilder s = new StringBuilder();
        for (String a : sArgs) s.append(" -S ").append(a);
        // The file holds e.g. '-S work/res/00-a -S work/res/01-c'. It is empty when no library has
        // res.
        Files.writeString(work.resolve("aapt-lib-res-args.txt"), s.toString().trim());
        // The app's own package is never an extra package, even when a library shares it.
        extraPackages.remove(opt("app-package"));
        Files.writeString(work.resolve("aapt-extra-packages.txt"), String.join(":", extraPackages));
        Files.write(work.resolve("res-rewrite.log"), log);
        System.out.println("[AndroidResPrep] " + unpacked.size() + " AARs (+" + testAars.size() + " test), "
                + sArgs.size() + " res dirs, " + extraPackages.size() + " library R packages, "
                + macros.size() + " macros inlined, " + log.size() + " rewrites (see " + work.resolve("res-rewrite.log") + ")");
    }

    /**
     * Only attrs that give a format count, so an attr that merely reuses one does not block a
     * later declaration carrying the format. The recursion goes one level deep, into the attrs of
     * a declare-styleable.
     */
    static void collectAttrFormats(Element e) {
        if (e.getTagName().equals("attr") && !e.getAttribute("name").startsWith("android:")) {
            String fmt = e.getAttribute("format");
            if (!fmt.isEmpty()) appAttrFormats.putIfAbsent(e.getAttribute("name"), fmt);
        }
        if (e.getTagName().equals("declare-styleable")) for (Element c : elements(e)) collectAttrFormats(c);
    }

    static Path unpack(Path aar, Path aarDir, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aarDir.resolve(name);
        Path stamp = dir.resolve(".unpacked");
        // The stamp is written only after the unzip finishes, so an interrupted unzip leaves no
        // stamp and the next run deletes the half-made directory and starts over.
        if (!(Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0)) {
            deleteTree(dir);
            unzip(aar, dir, null);
            Files.writeString(stamp, aar.toString());
        }
        Files.createDirectories(classesDir);
        if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classesDir, classesDir);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) for (Path j : listFiles(libs)) if (j.toString().endsWith(".jar")) unzip(j, classesDir, classesDir);
        return dir;
    }

    /** classesOnly != null: skip META-INF and module-info, the rest of a jar goes to the class path dir */
    static void unzip(Path zip, Path dest, Path classesOnly) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Skipped entries never reach dest. A whole AAR, unzipped with classesOnly null,
                // keeps everything.
                if (classesOnly != null && (n.startsWith("META-INF/") || n.endsWith("module-info.class"))) continue;
                Path p = dest.resolve(n).normalize();
                // Each entry is resolved against dest and normalized. A name such as '../x' that
                // lands outside dest aborts the whole unzip with an IOException.
                if (!p.startsWith(dest)) throw new IOException("bad zip entry " + n);
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                // REPLACE_EXISTING lets a later jar, or a later run, overwrite an earlier copy at
                // the same path.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws Exception {
        return parse(manifest).getDocumentElement().getAttribute("package");
    }

    // --------------------------------------------------------------- rewrite
    static final Pattern FW_REF = Pattern.compile("^@\\*?android:([a-z]+)/(.+)$");

    /**
     * Non-XML files, and XML outside values that needsRewrite clears, are copied byte for byte.
     * Values XML is always parsed, because the id and dimen conversions in rewriteValues are not
     * detected by needsRewrite.
     */
    static void rewrite(Path in, Path out) throws Exception {
        Files.createDirectories(out.getParent());
        String text = in.toString().endsWith(".xml") ? Files.readString(in, StandardCharsets.UTF_8) : null;
        boolean values = in.getParent().getFileName().toString().startsWith("values");
        if (text == null || !(values || needsRewrite(text))) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Document d = parse(in);
        String dirName = in.getParent().getFileName().toString();
        // The resource type is the folder name without qualifiers, so drawable-v24 gives drawable.
        // extractInline uses this type in the @type/name references it writes.
        String type = dirName.replaceFirst("-.*$", "");
        if (type.equals("values")) rewriteValues(d, in);
        else {
            // rewriteTree runs before extractInline, so attributes inside an aapt:attr child are
            // rewritten along with the rest of the tree.
            rewriteTree(d.getDocumentElement(), in);
            extractInline(d, out, type);
        }
        write(d, out);
    }

    static boolean needsRewrite(String t) {
        if (t.contains("<macro") || t.contains("@macro/") || t.contains("aapt:attr") || t.contains(AAPT_NS)) return true;
        // In 'android:lStar="1"' group 1 is lStar, and in '@android:color/x' groups 3 and 4 are
        // color and x.
        Matcher m = Pattern.compile("android:([A-Za-z_]+)\\s*=|name=\"android:([A-Za-z_]+)\"|@\\*?android:([a-z]+)/([A-Za-z0-9_.]+)|\\?android:(?:attr/)?([A-Za-z_]+)").matcher(t);
        while (m.find()) {
            if (m.group(1) != null && !fwKnown.contains("attr/" + m.group(1))) return true;
            if (m.group(2) != null && !fwKnown.contains("attr/" + m.group(2))) return true;
            if (m.group(3) != null && !fwKnown.contains(m.group(3) + "/" + m.group(4))) return true;
            if (m.group(5) != null && !fwKnown.contains("attr/" + m.group(5))) return true;
        }
        return false;
    }

    /**
     * Walks the top-level elements of one values file. elements returns a copy of the child list,
     * so removing or replacing the current element does not disturb the loop.
     */
    static void rewriteValues(Document d, Path src) {
        Element root = d.getDocumentElement();
        for (Element e : elements(root)) {
            String tag = e.getTagName();
            // Only the definition is dropped here; fixRef replaces its uses anywhere with the
            // macro's text.
            if (tag.equals("macro")) { remove(e); log.add(src + ": inlined macro " + e.getAttribute("name")); continue; }
            if (tag.equals("id")) { // aapt2 shorthand; aapt v1 wants <item type="id">
                Element item = d.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(item, e);
                continue;
            }
            // Only a value ending in %, such as 50%, is moved; a plain dimension stays a <dimen>.
            if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                // aapt2 takes a fraction in <dimen>; aapt v1 only in <item type="dimen">
                Element item = d.createElement("item");
                item.setAttribute("type", "dimen");
                item.setAttribute("name", e.getAttribute("name"));
                item.setTextContent(e.getTextContent().trim());
                root.replaceChild(item, e);
                log.add(src + ": <dimen " + e.getAttribute("name") + "> fraction -> <item type=dimen>");
                continue;
            }
            if (tag.equals("declare-styleable")) {
                for (Element a : elements(e)) {
                    String n = a.getAttribute("name");
                    // Both checks can hit the same attr. A framework attr unknown to the dump
                    // first loses its format and children, then is renamed below, and the compat
                    // file supplies its format.
                    if (n.startsWith("android:") && (a.hasAttribute("format") || !elements(a).isEmpty())) {
                        // aapt2 ignores a format given to a framework attr; aapt v1 takes it as a redefinition
                        a.removeAttribute("format");
                        for (Element c : elements(a)) remove(c);
                        log.add(src + ": styleable " + e.getAttribute("name") + " " + n + ": dropped format");
                    }
                    if (n.startsWith("android:") && !fwKnown.contains("attr/" + n.substring(8))) {
                        // android:lStar becomes android_lStar. It takes the format of a library's
                        // own lStar when one was collected, and otherwise the union of all
                        // formats.
                        String priv = "android_" + n.substring(8);
                        privateAndroidAttrs.put(priv, appAttrFormats.getOrDefault(n.substring(8),
                                "reference|string|integer|boolean|color|float|dimension|fraction"));
                        a.setAttribute("name", priv);
                        log.add(src + ": styleable " + e.getAttribute("name") + " " + n + " -> private attr " + priv);
                    }
                }
                continue;
            }
            if (tag.equals("style")) {
                for (Element item : elements(e)) {
                    String n = item.getAttribute("name");
                    // A style item for an attr the framework lacks is dropped outright. Unlike
                    // attributes in rewriteTree, it is not moved to an app-namespace twin.
                    if (n.startsWith("android:") && !fwKnown.contains("attr/" + n.substring(8))) {
                        remove(item);
                        log.add(src + ": style " + e.getAttribute("name") + " dropped item " + n);
                        continue;
                    }
                    fixValueText(item, src);
                }
                continue;
            }
            // Only the items of these containers are fixed, not the container's own text.
            if (tag.equals("array") || tag.equals("string-array") || tag.equals("integer-array") || tag.equals("plurals")) {
                for (Element item : elements(e)) fixValueText(item, src);
                continue;
            }
            // Any other element, such as string, color or dimen, is fixed when its whole text is
            // one reference.
            fixValueText(e, src);
        }
    }

    /** a value element whose whole text is a reference */
    static void fixValueText(Element e, Path src) {
        if (elements(e).size() > 0) return; // formatted strings etc.: leave alone
        String v = e.getTextContent().trim();
        String nv = fixRef(v, src);
        // The text is only replaced when fixRef changed it, so surrounding whitespace survives in
        // values left alone.
        if (!nv.equals(v)) e.setTextContent(nv);
    }

    /**
     * Returns v with macros resolved and unknown framework colors replaced. Any other reference to
     * a framework resource or attr missing from the dump throws an IllegalStateException naming
     * the file. Plain values such as wrap_content or 12dp come back unchanged.
     */
    static String fixRef(String v, Path src) {
        // Follows macros that point at other macros, up to 20 hops. '@macro/a' pointing at
        // '@macro/b', which holds '?attr/x', ends after two lookups with '?attr/x'.
        for (int guard = 0; v.startsWith("@macro/") && guard < 20; guard++) {
            String m = macros.get(v.substring(7));
            if (m == null) throw new IllegalStateException(src + ": unknown macro " + v);
            v = m;
        }
        Matcher m = FW_REF.matcher(v);
        // Private '@*android:…' references are matched too and checked against the same known
        // names.
        if (m.matches() && !fwKnown.contains(m.group(1) + "/" + m.group(2))) {
            if (m.group(1).equals("color")) {
                log.add(src + ": " + v + " -> " + PLACEHOLDER_COLOR);
                return PLACEHOLDER_COLOR;
            }
            throw new IllegalStateException(src + ": framework resource " + v + " is unknown to the framework aapt links against");
        }
        if (v.startsWith("?android:")) {
            // '?android:attr/x' and '?android:x' both reduce to x before the lookup.
            String a = v.substring(9).replaceFirst("^attr/", "");
            if (!fwKnown.contains("attr/" + a))
                throw new IllegalStateException(src + ": framework attr " + v + " is unknown to the framework aapt links against");
        }
        return v;
    }

    /**
     * Recursively rewrites an element and its descendants. android: attributes unknown to the
     * framework are removed, and re-added in res-auto when a library declares an attr of the same
     * name. Every other attribute value goes through fixRef.
     */
    static void rewriteTree(Element e, Path src) {
        NamedNodeMap attrs = e.getAttributes();
        List<Attr> list = new ArrayList<>();
        // The attributes are copied into a list first, because the NamedNodeMap is live and
        // removing one while indexing it would skip the next.
        for (int i = 0; i < attrs.getLength(); i++) list.add((Attr) attrs.item(i));
        for (Attr a : list) {
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !fwKnown.contains("attr/" + a.getLocalName())) {
                String local = a.getLocalName();
                e.removeAttributeNode(a);
                if (appAttrFormats.containsKey(local)) {
                    Element root = e.getOwnerDocument().getDocumentElement();
                    // The prefix already bound to res-auto on the root is reused. Only when none
                    // exists is xmlns:app declared on the root, so every element in the file can
                    // use it.
                    String prefix = root.lookupPrefix(AUTO_NS);
                    if (prefix == null) {
                        prefix = "app";
                        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:app", AUTO_NS);
                    }
                    // The moved value goes through fixRef as well, so a macro or unknown framework
                    // color in it is handled like any other.
                    e.setAttributeNS(AUTO_NS, prefix + ":" + local, fixRef(a.getValue(), src));
                    log.add(src + ": android:" + local + " -> " + prefix + ":" + local);
                } else {
                    log.add(src + ": dropped unknown android:" + local);
                }
                continue;
            }
            if (a.getNamespaceURI() == null && a.getName().startsWith("xmlns")) continue;
            String nv = fixRef(a.getValue(), src);
            if (!nv.equals(a.getValue())) a.setValue(nv);
        }
        for (Element c : elements(e)) rewriteTree(c, src);
    }

    /** aapt2's inline <aapt:attr name="android:x"><child/></aapt:attr> -> android:x="@type/file__aaptN" + file */
    static void extractInline(Document d, Path out, String type) throws Exception {
        String base = out.getFileName().toString().replaceFirst("\\.xml$", "");
        List<Element> inl = new ArrayList<>();
        // collectInline does not descend into an aapt:attr it finds. Inlines nested inside one are
        // handled by the recursive call on the extracted document.
        collectInline(d.getDocumentElement(), inl);
        int i = 0;
        for (Element a : inl) {
            Element parent = (Element) a.getParentNode();
            List<Element> kids = elements(a);
            // An aapt:attr with zero or several element children cannot become one file, so it
            // stops the build.
            if (kids.size() != 1) throw new IllegalStateException(out + ": aapt:attr needs one child");
            // For ic_foo.xml in drawable, the first inline becomes ic_foo__aapt0.xml, referenced
            // as '@drawable/ic_foo__aapt0'. A nested inline is named from its own file, e.g.
            // ic_foo__aapt0__aapt0, so names never collide even though i restarts per document.
            String name = base + "__aapt" + i++;
            Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element child = (Element) nd.importNode(kids.get(0), true);
            nd.appendChild(child);
            // The extracted child no longer sits under the source root, so it receives the root's
            // namespace declarations, except the aapt one.
            copyNsDecls(d.getDocumentElement(), child);
            Path f = out.getParent().resolve(name + ".xml");
            // The child is rewritten and its own inlines are extracted before it is written, so
            // the new file is in final form.
            rewriteTree(child, f);
            extractInline(nd, f, type);
            write(nd, f);
            String an = a.getAttribute("name");
            String[] pn = an.split(":", 2);
            // 'android:x' stays in the android namespace. Any other prefix goes to res-auto under
            // 'app:', and an unprefixed name stays a plain attribute.
            if (pn.length == 2 && pn[0].equals("android")) parent.setAttributeNS(ANDROID_NS, an, "@" + type + "/" + name);
            else if (pn.length == 2) parent.setAttributeNS(AUTO_NS, "app:" + pn[1], "@" + type + "/" + name);
            else parent.setAttribute(an, "@" + type + "/" + name);
            remove(a);
            log.add(out + ": extracted inline " + an + " -> @" + type + "/" + name);
        }
        Element root = d.getDocumentElement();
        // The aapt declaration is removed only after every aapt:attr has left this document.
        if (root.hasAttribute("xmlns:aapt")) root.removeAttribute("xmlns:aapt");
    }

    static void collectInline(Element e, List<Element> acc) {
        for (Element c : elements(e)) {
            if (AAPT_NS.equals(c.getNamespaceURI()) && "attr".equals(c.getLocalName())) acc.add(c);
            else collectInline(c, acc);
        }
    }

    /**
     * Copies xmlns:prefix declarations from one element to another. It skips the aapt binding and
     * any prefix the target already declares, so the target's own bindings win.
     */
    static void copyNsDecls(Element from, Element to) {
        NamedNodeMap m = from.getAttributes();
        for (int i = 0; i < m.getLength(); i++) {
            Attr a = (Attr) m.item(i);
            if (a.getName().startsWith("xmlns:") && !a.getValue().equals(AAPT_NS) && !to.hasAttribute(a.getName()))
                to.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
        }
    }

    // ------------------------------------------------------------------ post
    static final Pattern FIELD = Pattern.compile(
            "public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    static final Pattern CLASS = Pattern.compile("(?:public\\s+)?static\\s+(?:final\\s+)?class\\s+(\\w+)");

    /**
     * Collects one line per field that differs or is missing, and throws them all together. Fields
     * aapt generates that the checked-in classes lack are never checked.
     */
    static void post() throws Exception {
        Path gen = Paths.get(opt("gen"));
        String pkg = opt("app-package");
        Path generated = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Path checkedIn = Paths.get(opt("app-r"));
        Map<String, Long> want = rFields(Files.readString(checkedIn));
        // a module's own R (same resource table, another package) is checked against the app's ids too
        if (opts.containsKey("module-r")) want.putAll(rFields(Files.readString(Paths.get(opts.get("module-r")))));
        Map<String, Long> got = rFields(Files.readString(generated));
        List<String> bad = new ArrayList<>();
        for (var e : want.entrySet()) {
            Long g = got.get(e.getKey());
            // g is null for a field aapt did not generate, and equals then gives false. The line
            // then reads 'string.title: R.java has 0x…, aapt gave nothing'.
            if (!e.getValue().equals(g))
                bad.add(e.getKey() + ": R.java has 0x" + Long.toHexString(e.getValue()) + ", aapt gave "
                        + (g == null ? "nothing" : "0x" + Long.toHexString(g)));
        }
        if (!bad.isEmpty()) throw new IllegalStateException("checked-in R.java and compiled resources disagree:\n  " + String.join("\n  ", bad));
        Files.delete(generated);
        System.out.println("[AndroidResPrep] " + want.size() + " ids of the checked-in R classes match the compiled resources; kept it, dropped aapt's copy");
    }

    /** "type.name" -> value, for int fields of the R inner classes */
    static Map<String, Long> rFields(String src) {
        Map<String, Long> r = new LinkedHashMap<>();
        String cls = null;
        // The scan is line based. A field counts only when its whole declaration fits on one line,
        // and it is filed under the last inner-class header above it.
        for (String line : src.split("\n")) {
            Matcher c = CLASS.matcher(line);
            // The outer class R is excluded, so fields before the first inner class are skipped
            // while cls is null. Inside class string, 'public static final int app_name = 0x…;'
            // gives the key string.app_name.
            if (c.find() && !line.contains("class R ") && !line.contains("class R{")) cls = c.group(1);
            // int[] styleable arrays do not match FIELD, because int must be followed by
            // whitespace; their int index fields do match. Long.decode reads both hex and decimal
            // values.
            Matcher f = FIELD.matcher(line);
            while (f.find() && cls != null) r.put(cls + "." + f.group(1), Long.decode(f.group(2)));
        }
        return r;
    }

    // ----------------------------------------------------------------- utils
    static List<Path> readList(Path f) throws IOException {
        String s = Files.readString(f).trim();
        List<Path> r = new ArrayList<>();
        if (s.isEmpty()) return r;
        for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) r.add(Paths.get(p));
        return r;
    }

    /**
     * The walk is recursive and sorted, so the order of rewrites, ids and log lines is the same on
     * every run.
     */
    static List<Path> listFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Reverse order puts every file before its directory, so each directory is empty when it is
     * deleted. A missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    /**
     * Namespace awareness is required, because rewriteTree, collectInline and extractInline rely
     * on getNamespaceURI and getLocalName.
     */
    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream o = Files.newOutputStream(f)) {
            t.transform(new DOMSource(d), new StreamResult(o));
        }
    }

    /**
     * Returns a copy of the direct element children, skipping text and comments, so callers may
     * remove or replace children while they iterate.
     */
    static List<Element> elements(Element e) {
        List<Element> r = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
        return r;
    }

    static void remove(Node n) { n.getParentNode().removeChild(n); }
}
