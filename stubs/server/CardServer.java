// CardServer: the replacement of the flash-card app's own card server (cardserver.example) and its
// text-to-speech server (tts-server.example), for local runs and tests. It is NOT the real service:
// a small working stand-in that speaks the protocol the app's code sends and parses.
//
//   java stubs/server/CardServer.java [port] [data-dir]     (defaults: 8765, ./target/cardserver-data)
//
// JDK only (com.sun.net.httpserver), bound to 127.0.0.1. Both servers share the port: the card server at
// the root (search.php, preview_v2.php, upload_v2.php, postdata.php, delete.php, manage_class.php and GET
// of the stored files/<id>.txt) and the TTS at text2speech.php (espeak-ng -> lame -> base64 MP3).
// Everything is kept in the data folder (files/<id>.txt, sets.tsv, classes.tsv, counters.txt), so it
// survives a restart; every answer comes from there.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardServer {
    static final String SEP = "=---===---=";
    static final String TEXT = "text/plain; charset=utf-8";
    /** The languages the app's search filter names; any other set language counts as "oth". */
    static final List<String> NAMED_LANGS = Arrays.asList("en", "ar", "de", "es", "fr", "it", "id", "ja", "ko",
            "nl", "pt", "ru", "th", "uk", "vi", "zhs", "zht");
    static final Pattern FILE_PATH = Pattern.compile(".*/files/(\\d+)\\.txt");
    static final Object LOCK = new Object();
    static final Map<Integer, SetInfo> sets = new TreeMap<>(Comparator.reverseOrder()); // newest first
    static final Map<String, ClassInfo> classes = new LinkedHashMap<>();
    static int nextSetId = 1, nextClassId = 1;
    static Path dataDir, filesDir;
    static Set<String> espeakVoices;

    /** One uploaded set or bundle (a line of sets.tsv); classId "" = public. */
    static class SetInfo {
        int id, installs, queCount;
        String owner = "", type = "0", classId = "", lang = "", title = "", detail = "", exQue = "", exAns = "";

        String url() { return "files/" + id + ".txt"; }

        String line() {
            return String.join("\t", String.valueOf(id), owner, type, classId, lang, String.valueOf(installs),
                    String.valueOf(queCount), title, detail, exQue, exAns);
        }

        static SetInfo of(String[] a) {
            SetInfo s = new SetInfo();
            s.id = Integer.parseInt(a[0]);
            s.owner = a[1]; s.type = a[2]; s.classId = a[3]; s.lang = a[4];
            s.installs = toInt(a[5], 0); s.queCount = toInt(a[6], 0);
            s.title = a[7]; s.detail = a[8]; s.exQue = a[9]; s.exAns = a[10];
            return s;
        }
    }

    /** A classroom (a line of classes.tsv). Join/exit carry no user id, so members is a count (the owner is 1). */
    static class ClassInfo {
        String id, pw, owner, title;
        int members = 1;

        String line() { return String.join("\t", id, pw, owner, String.valueOf(members), title); }
    }

    /** A stored file read back: header line and keys, set titles (bundle), cards {type, que, que_sub, ans, ans_sub}. */
    static class Parsed {
        String header;
        Map<String, String> head;
        boolean bundle;
        List<String> titles = new ArrayList<>();
        List<String[]> cards = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dataDir = Paths.get(args.length > 1 ? args[1] : "target/cardserver-data").toAbsolutePath();
        filesDir = dataDir.resolve("files");
        Files.createDirectories(filesDir);
        load();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CardServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("CardServer (replacement card + TTS server) on http://127.0.0.1:" + port + "/  data: " + dataDir);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (name.equals("text2speech.php")) {
                tts(ex, body);
                return;
            }
            String reply;
            synchronized (LOCK) {
                Matcher file = FILE_PATH.matcher(path);
                if (file.matches() && "GET".equals(ex.getRequestMethod())) {
                    Path p = filesDir.resolve(file.group(1) + ".txt");
                    boolean found = sets.containsKey(Integer.parseInt(file.group(1))) && Files.exists(p);
                    send(ex, found ? 200 : 404, found ? Files.readAllBytes(p) : bytes("not found"), TEXT);
                    log(ex, found ? "file " + p.getFileName() : "404");
                    return;
                }
                switch (name) {
                    case "search.php": reply = search(form(body)); break;
                    case "preview_v2.php": reply = preview(form(body)); break;
                    case "upload_v2.php": reply = upload(ex, body); break;
                    case "postdata.php": reply = postdata(form(body)); break;
                    case "delete.php": reply = delete(form(body)); break;
                    case "manage_class.php": reply = manageClass(form(body)); break;
                    default:
                        send(ex, 404, bytes("not found"), TEXT);
                        log(ex, "404");
                        return;
                }
            }
            send(ex, 200, bytes(reply), TEXT);
            log(ex, reply.length() > 100 ? reply.substring(0, 100) + "..." : reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, bytes("ERROR"), TEXT);
        }
    }

    // ---- card server ----------------------------------------------------------------------------

    /**
     * search.php: user_id, type, search (% = all), lang[, filter_lang=a|b][, class_id, pw][, set_id].
     * Records: set_id, title, detail, url, install_count, example_que, example_ans, que_count, is_your_uploaded, type.
     */
    static String search(Map<String, String> f) throws IOException {
        String user = f.getOrDefault("user_id", "");
        String classId = f.getOrDefault("class_id", "");
        String setId = f.getOrDefault("set_id", "");
        // type is the client's level: 9 knows bundles. A lookup by set_id (type=2 from share links) returns any kind.
        boolean withBundles = !setId.isEmpty() || toInt(f.get("type"), 0) >= 9;
        if (!classId.isEmpty() && classroom(f) == null) return "";
        Pattern text = likePattern(f.getOrDefault("search", "%"));
        String filter = f.getOrDefault("filter_lang", "");
        List<String> out = new ArrayList<>();
        for (SetInfo s : sets.values()) {
            if (!s.classId.equals(classId) || !setId.isEmpty() && !setId.equals(String.valueOf(s.id))) continue;
            if (!withBundles && "9".equals(s.type) || !langMatches(s.lang, filter)) continue;
            if (text != null && !text.matcher(searchText(s)).find()) continue;
            out.add(String.join("\t", String.valueOf(s.id), s.title, s.detail, s.url(), String.valueOf(s.installs),
                    s.exQue, s.exAns, String.valueOf(s.queCount), (!user.isEmpty() && user.equals(s.owner)) ? "1" : "0",
                    s.type));
        }
        return String.join(SEP, out);
    }

    /** "%" (or nothing) = all; otherwise like SQL LIKE '%..%': the pieces between % appear in order, any case. */
    static Pattern likePattern(String search) {
        if (search.replace("%", "").trim().isEmpty()) return null;
        StringBuilder re = new StringBuilder();
        for (String piece : search.split("%")) {
            if (!piece.isEmpty()) re.append(re.length() == 0 ? "" : ".*").append(Pattern.quote(piece));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** filter_lang "a|b" (also "+"): empty = no filter; "oth" takes every language the filter list does not name. */
    static boolean langMatches(String lang, String filter) {
        if (filter.trim().isEmpty()) return true;
        List<String> wanted = Arrays.asList(filter.split("[|+, ]"));
        return wanted.contains(lang) || (wanted.contains("oth") && !NAMED_LANGS.contains(lang));
    }

    static String searchText(SetInfo s) throws IOException {
        Parsed p = parse(readSet(s));
        StringBuilder sb = new StringBuilder(s.title).append('\n').append(s.detail).append('\n');
        for (String t : p.titles) sb.append(t).append('\n');
        for (String[] c : p.cards) sb.append(String.join("\t", c[1], c[2], c[3], c[4])).append('\n');
        return sb.toString();
    }

    /** preview_v2.php: url -> header, [bundle: TAB-joined set titles], then per card "type TAB que TAB que_sub TAB ans TAB ans_sub". */
    static String preview(Map<String, String> f) throws IOException {
        SetInfo s = byUrl(f.getOrDefault("url", ""));
        if (s == null) return "";
        Parsed p = parse(readSet(s));
        List<String> parts = new ArrayList<>();
        parts.add(p.header);
        if (p.bundle) parts.add(String.join("\t", p.titles));
        for (String[] c : p.cards) parts.add(String.join("\t", c));
        return String.join(SEP, parts);
    }

    /**
     * upload_v2.php[?class_id=..&pw=..]: the multipart part 'upfile' is the set file (or bundle: header type=9).
     * The owner is the header's user_id. The header's set_id is ignored (the app never keeps the id it gets
     * back), so every upload is a new set. Reply: the new id alone.
     */
    static String upload(HttpExchange ex, byte[] body) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = form(bytes(query == null ? "" : query));
        String classId = q.getOrDefault("class_id", "");
        if (!classId.isEmpty() && classroom(q) == null) return "ERROR: no such classroom";
        byte[] file = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (file == null || file.length == 0) return "ERROR: no upfile";
        Parsed p = parse(new String(file, StandardCharsets.UTF_8));
        SetInfo s = new SetInfo();
        s.id = nextSetId++;
        s.owner = clean(p.head.get("user_id"));
        s.type = p.bundle ? "9" : String.valueOf(toInt(p.head.get("type"), 0));
        s.classId = classId;
        s.lang = clean(p.head.get("lang"));
        s.title = clean(p.head.get("title"));
        s.detail = clean(p.head.get("detail"));
        s.queCount = p.cards.size();
        if (!p.cards.isEmpty()) {
            s.exQue = clean(p.cards.get(0)[1]);
            s.exAns = clean(p.cards.get(0)[3]);
        }
        Files.write(filesDir.resolve(s.id + ".txt"), file);
        sets.put(s.id, s);
        save();
        return String.valueOf(s.id);
    }

    /** The bytes of the part named 'upfile' (UploadAsyncTask writes names in single quotes), parsed by hand. */
    static byte[] multipartFile(String contentType, byte[] body) {
        String boundary = "*****";
        if (contentType != null && contentType.contains("boundary=")) {
            boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        }
        String all = new String(body, StandardCharsets.ISO_8859_1); // keeps the bytes as they are
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n"), skip = 4;
            if (end < 0) {
                end = part.indexOf("\n\n");
                skip = 2;
            }
            if (end < 0 || !part.substring(0, end).matches("(?is).*(?<!file)name=['\"]?upfile['\";\\s].*")) continue;
            String data = part.substring(end + skip).replaceFirst("\r?\n\\z", "");
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** postdata.php: user_id, lang, set_id, action (tst, arc, uar, dwl, dar, del). Only dwl changes anything: the install count. */
    static String postdata(Map<String, String> f) throws IOException {
        SetInfo s = sets.get(toInt(f.get("set_id"), -1));
        if (s != null && "dwl".equals(f.get("action"))) {
            s.installs++;
            save();
        }
        return "OK";
    }

    /** delete.php: user_id, del_key, url. Deleted when del_key is the app's getDeleteKey(set_id) and the user owns the set. */
    static String delete(Map<String, String> f) throws IOException {
        SetInfo s = byUrl(f.getOrDefault("url", ""));
        if (s == null || !String.valueOf(deleteKey(s.id)).equals(f.get("del_key"))
                || s.owner.isEmpty() || !s.owner.equals(f.get("user_id"))) return "NG";
        removeSet(s);
        save();
        return "OK";
    }

    /** The same computation as DownloadPreviewActivity.getDeleteKey. */
    static int deleteKey(int setId) {
        int delKey = 9999999 - setId % 100000;
        int keta1 = delKey % 10;
        delKey = (delKey - keta1) / 10 + 100000 * keta1;
        int keta2 = 9999999 - delKey % 5849;
        int keta3 = keta2 % 10;
        return (keta2 - keta3) / 10 + 100000 * keta3;
    }

    /**
     * manage_class.php, field code: 0 create (user_id, class_title -> "class_id=..TAB pw=.."), 1 edit title (owner),
     * 2 delete with its sets (owner), 3 look up (-> "class_title=..TAB cnt_users=..TAB is_mine=1|0"), 4 join, 5 exit.
     * An unknown classroom or a wrong pw answers "": for code 3 that makes ClassroomActivity show its "closed" dialog.
     */
    static String manageClass(Map<String, String> f) throws IOException {
        int code = toInt(f.get("code"), -1);
        String user = f.getOrDefault("user_id", "");
        if (code == 0) {
            ClassInfo c = new ClassInfo();
            c.id = String.valueOf(nextClassId++);
            c.pw = randomPw();
            c.owner = clean(user);
            c.title = clean(f.get("class_title"));
            classes.put(c.id, c);
            save();
            return "class_id=" + c.id + "\tpw=" + c.pw;
        }
        ClassInfo c = classroom(f);
        if (c == null) return "";
        boolean mine = !user.isEmpty() && user.equals(c.owner);
        switch (code) {
            case 1:
                if (!mine) return "NG";
                c.title = clean(f.getOrDefault("class_title", c.title));
                break;
            case 2:
                if (!mine) return "NG";
                for (SetInfo s : new ArrayList<>(sets.values())) {
                    if (s.classId.equals(c.id)) removeSet(s);
                }
                classes.remove(c.id);
                break;
            case 3:
                return "class_title=" + c.title + "\tcnt_users=" + c.members + "\tis_mine=" + (mine ? "1" : "0");
            case 4:
                c.members++;
                break;
            case 5:
                c.members = Math.max(1, c.members - 1);
                break;
            default:
                return "";
        }
        save();
        return "OK";
    }

    /** The classroom named by the fields class_id and pw, or null when there is none or the pw is wrong. */
    static ClassInfo classroom(Map<String, String> f) {
        ClassInfo c = classes.get(f.getOrDefault("class_id", ""));
        return c != null && c.pw.equals(f.getOrDefault("pw", "")) ? c : null;
    }

    static String randomPw() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- stored files -----------------------------------------------------------------------------

    static SetInfo byUrl(String url) {
        for (SetInfo s : sets.values()) {
            if (url.equals(s.url()) || url.endsWith("/" + s.url())) return s;
        }
        return null;
    }

    static String readSet(SetInfo s) throws IOException {
        Path p = filesDir.resolve(s.id + ".txt");
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    static void removeSet(SetInfo s) throws IOException {
        sets.remove(s.id);
        Files.deleteIfExists(filesDir.resolve(s.id + ".txt"));
    }

    /**
     * A set file: header line, then one card per line. A bundle (header type=9, as convertFiles2BundleFile writes it):
     * header line, then each set's own file (header + cards), every one closed by a "=---===---=" line.
     */
    static Parsed parse(String content) {
        Parsed p = new Parsed();
        String[] lines = content.replace("\r", "").split("\n");
        p.header = lines[0];
        p.head = keys(lines[0]);
        p.bundle = "9".equals(p.head.get("type"));
        String type = String.valueOf(toInt(p.head.get("type"), 0));
        boolean expectHeader = p.bundle;
        for (int i = 1; i < lines.length; i++) {
            if (p.bundle && lines[i].equals(SEP)) {
                expectHeader = true;
            } else if (expectHeader) {
                Map<String, String> h = keys(lines[i]);
                p.titles.add(clean(h.get("title")));
                type = String.valueOf(toInt(h.get("type"), 0));
                expectHeader = false;
            } else {
                String[] c = card(lines[i]);
                if (c != null) p.cards.add(new String[]{type, c[0], c[1], c[2], c[3]});
            }
        }
        return p;
    }

    /** As FlashCardManager.getCardFromString: "que, que_sub, ans, ans_sub[, progress]" or the short "que, ans". */
    static String[] card(String line) {
        String[] a = line.split("\t", 0);
        if (a.length > 2) return new String[]{a[0], a[1], a[2], a.length > 3 ? a[3] : ""};
        if (a.length > 0 && !a[0].isEmpty()) return new String[]{a[0], "", a.length > 1 ? a[1] : "", ""};
        return null;
    }

    static Map<String, String> keys(String line) {
        Map<String, String> m = new HashMap<>();
        for (String kv : line.split("\t")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return m;
    }

    /** A form body or query "k=v&k2=v2", decoded as a PHP server does: "+" is a space, a valid %XX a byte, a lone % stays. */
    static Map<String, String> form(byte[] body) {
        Map<String, String> m = new HashMap<>();
        for (String piece : new String(body, StandardCharsets.UTF_8).replaceAll("[\r\n]+\\z", "").split("&")) {
            int eq = piece.indexOf('=');
            if (eq > 0) m.put(urlDecode(piece.substring(0, eq)).trim(), urlDecode(piece.substring(eq + 1)));
        }
        return m;
    }

    static String urlDecode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(bytes(c == '+' ? " " : new String(Character.toChars(c))));
                i += Character.charCount(c) - 1;
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String clean(String s) {
        return s == null ? "" : s.replaceAll("[\t\r\n]", " ");
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ---- persistence: sets.tsv, classes.tsv, counters.txt ---------------------------------------------

    static void load() throws IOException {
        for (String line : readLines("sets.tsv")) {
            String[] a = line.split("\t", -1);
            if (a.length < 11) continue;
            SetInfo s = SetInfo.of(a);
            sets.put(s.id, s);
            nextSetId = Math.max(nextSetId, s.id + 1);
        }
        for (String line : readLines("classes.tsv")) {
            String[] a = line.split("\t", -1);
            if (a.length < 5) continue;
            ClassInfo c = new ClassInfo();
            c.id = a[0]; c.pw = a[1]; c.owner = a[2]; c.members = toInt(a[3], 1); c.title = a[4];
            classes.put(c.id, c);
        }
        for (String line : readLines("counters.txt")) {
            String[] a = line.split("\t");
            if (a.length < 2) continue;
            nextSetId = Math.max(nextSetId, toInt(a[0], 1));
            nextClassId = Math.max(nextClassId, toInt(a[1], 1));
        }
    }

    static List<String> readLines(String name) throws IOException {
        Path p = dataDir.resolve(name);
        return Files.exists(p) ? Files.readAllLines(p, StandardCharsets.UTF_8) : new ArrayList<>();
    }

    static void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (SetInfo s : sets.values()) sb.append(s.line()).append('\n');
        write("sets.tsv", sb.toString());
        sb.setLength(0);
        for (ClassInfo c : classes.values()) sb.append(c.line()).append('\n');
        write("classes.tsv", sb.toString());
        write("counters.txt", nextSetId + "\t" + nextClassId + "\n");
    }

    static void write(String name, String text) throws IOException {
        Path tmp = dataDir.resolve(name + ".tmp");
        Files.write(tmp, bytes(text));
        Files.move(tmp, dataDir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- text to speech -------------------------------------------------------------------------------

    /**
     * text2speech.php: {"input":{"text"},"voice":{"languageCode","name"},"audioConfig":{"audioEncoding","speakingRate"}}
     * -> {"audioContent":"<base64 MP3>"}: espeak-ng (WAV on stdout, 175 wpm x speakingRate) piped into lame.
     */
    static void tts(HttpExchange ex, byte[] body) throws Exception {
        String json = new String(body, StandardCharsets.UTF_8);
        String text = jsonValue(json, "text"), lang = jsonValue(json, "languageCode");
        double r = Math.max(0.1, toDouble(jsonValue(json, "speakingRate")));
        int wpm = (int) Math.max(80, Math.min(500, Math.round(175 * r)));
        String voice = voice(lang == null ? "en" : lang);
        // A blank text (an empty que_sub, the " " of image cards) gets a short silence, so the app does not retry forever.
        boolean blank = text == null || text.isBlank();
        List<ProcessBuilder> steps = new ArrayList<>();
        if (!blank) {
            steps.add(new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(wpm), "--stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD));
        }
        steps.add(new ProcessBuilder("lame", "--quiet", "-", "-").redirectError(ProcessBuilder.Redirect.DISCARD));
        List<Process> ps = ProcessBuilder.startPipeline(steps);
        byte[] input = blank ? silentWav(0.3) : bytes(text);
        new Thread(() -> {
            try (OutputStream os = ps.get(0).getOutputStream()) {
                os.write(input);
            } catch (IOException ignored) {
            }
        }).start();
        Process last = ps.get(ps.size() - 1);
        byte[] mp3 = last.getInputStream().readAllBytes();
        last.waitFor();
        if (mp3.length == 0) {
            send(ex, 500, bytes("{\"error\":\"no audio\"}"), "application/json; charset=utf-8");
            log(ex, "no audio");
            return;
        }
        send(ex, 200, bytes("{\"audioContent\":\"" + Base64.getEncoder().encodeToString(mp3) + "\"}"),
                "application/json; charset=utf-8");
        log(ex, "voice=" + voice + " wpm=" + wpm + " mp3=" + mp3.length + " bytes");
    }

    static double toDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 1.0;
        }
    }

    /** A mono 16-bit 22050 Hz WAV of silence. */
    static byte[] silentWav(double seconds) {
        int data = (int) (22050 * seconds) * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put(bytes("RIFF")).putInt(36 + data).put(bytes("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16).put(bytes("data")).putInt(data);
        return b.array();
    }

    /** BCP-47 code -> an espeak-ng voice: "en-US" -> en-us, "ja-JP" -> ja, "cmn-CN" -> cmn; unknown -> en. */
    static synchronized String voice(String code) {
        if (espeakVoices == null) {
            espeakVoices = new HashSet<>();
            try {
                Process p = new ProcessBuilder("espeak-ng", "--voices").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String[] a = line.trim().split("\\s+");
                    if (a.length > 1) espeakVoices.add(a[1].toLowerCase());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String lc = code.trim().toLowerCase().replace('_', '-');
        String primary = lc.split("-")[0];
        if (espeakVoices.contains(lc)) return lc;
        return espeakVoices.contains(primary) ? primary : "en";
    }

    /**
     * The value of a key in the small JSON the app's Gson writes (keys are unique there; quotes inside strings
     * are escaped, so a quoted key cannot be faked by the text): a string, unescaped, or a bare number/literal.
     */
    static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) return null;
        if (m.group(2) == null) return m.group(1);
        StringBuilder sb = new StringBuilder();
        String v = m.group(2);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c != '\\') {
                sb.append(c);
            } else if ((c = v.charAt(++i)) == 'u') {
                sb.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
        }
        return sb.toString();
    }

    // ---- http -----------------------------------------------------------------------------------------

    static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static void log(HttpExchange ex, String what) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> "
                + what.replace("\t", " | ").replace(SEP, " || "));
    }
}
