// Stand-in for the outside servers the mod calls (Ollama/Gemini LLM, HTTP and CosyVoice TTS, Whisper-style STT, RVC), on loopback (see README).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * One HTTP server on 127.0.0.1 (default port 11434, the mod's default ai.endpoint) with every path:
 * POST /api/chat (Ollama), POST /v1beta/models/{model}:generateContent (Gemini), POST /v1/audio/speech (HTTP TTS),
 * POST /v1/tts/synthesize and /v1/tts/synthesize/stream, GET /v1/voices, POST /v1/voices/reload (CosyVoice),
 * POST /v1/audio/transcriptions (STT), POST /rvc/convert (RVC).
 */
public final class StandInServices {
    public static final int DEFAULT_PORT = 11434;
    private static final int STREAM_RATE = 24_000;
    private static final int WAV_RATE = 48_000;
    private static final List<String> DEFAULT_VOICE = List.of("-v", "en-us+klatt");
    private static final Pattern ALLOWED = Pattern.compile("\\[\\s*([A-Z_]+(?:\\s*[|,]\\s*[A-Z_]+)+)\\s*]");
    private static final Pattern LOCATION_LINE =
            Pattern.compile("(?m)^- (.+?) \\(([^)]*)\\) - token: (location:-?\\d+,-?\\d+,-?\\d+)\\s*$");
    private static final Pattern COORDS = Pattern.compile("(-?\\d+)[ ,]+(-?\\d+)[ ,]+(-?\\d+)");
    private static final Pattern EXCHANGE =
            Pattern.compile("(?s)Player(?: \\((.*?)\\))? said: \"(.*)\"\\nThe citizen replied: \"(.*)\"\\nExtract");
    private static final Pattern SPECULATIVE = Pattern.compile(
            "\\b(maybe|might|perhaps|probably|possibly|i think|not sure|could be|seems? to|apparently)\\b");
    private static final Pattern FIRST_PERSON = Pattern.compile(
            "^(?:(?:and|but|so|well|oh|yes|yeah|also)[, ]+)*i(?:'m| am| was|'ve| have|'ll| will)?\\s+(?:(?:really|also|truly|totally)\\s+)?([a-z']+)\\s+(.+)$",
            Pattern.CASE_INSENSITIVE);
    private static final String[][] WORD_RULES = {
            {"\\bstop follow", "STOP_FOLLOWING"}, {"\\bfollow up with\\b", "SOCIALIZE"}, {"\\bhome\\b", "RETURN_HOME"},
            {"\\b(eat|food|hungry|lunch|dinner|breakfast)\\b", "GET_FOOD"}, {"\\b(sleep|bed)\\b", "SLEEP"},
            {"\\b(rest|break)\\b", "REST"}, {"\\bwork\\b", "RETURN_TO_WORK"}};
    private static final String[][] CATEGORY_RULES = {{"(think|guess|suppose|believe|mean|know|see|hope|wonder|say|feel) .*", ""},
            {"(love|like|enjoy|adore|prefer) .*", "PREFERENCE"}, {"(hate|dislike|detest|loathe) .*", "DISLIKE"},
            {"(want|need|plan|intend|wish) .*|.* i(?:'m| am) (going|planning) to .*|.* i(?:'ll| will) .*", "GOAL"},
            {"(promise|swear) .*", "PROMISE"}};
    private static final List<String> STOP_WORDS = List.of("that", "this", "with", "have", "from", "your", "they", "them",
            "there", "what", "when", "where", "would", "could", "should", "about", "just", "like", "into", "some", "more",
            "than", "also", "been", "were", "will", "here", "think", "really", "very", "please");

    private static final Gson GSON = new Gson();
    private final Path voicesDir;
    private volatile Map<String, List<String>> voices = Map.of();

    /** A running server: its bound port and a way to stop it. */
    public record Handle(HttpServer server, ExecutorService executor) {
        public int port() { return server.getAddress().getPort(); }
        public void stop() { server.stop(0); executor.shutdownNow(); }
    }

    private StandInServices(Path voicesDir) {
        this.voicesDir = voicesDir;
        scanVoices();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length >= 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        Handle handle = start(port);
        System.out.println("[services] listening on 127.0.0.1:" + handle.port());
    }

    /** Starts every protocol on 127.0.0.1:port (0 picks a free port); voices come from stubs/voices. */
    public static Handle start(int port) throws IOException {
        StandInServices services = new StandInServices(Path.of("stubs", "voices"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(Thread.ofPlatform().name("standin-services").daemon().factory());
        server.setExecutor(executor);
        server.createContext("/", services::handle);
        server.start();
        return new Handle(server, executor);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.equals("/v1/voices")) {
                sendJson(ex, 200, voicesJson());
                return;
            }
            if (!method.equals("POST")) {
                sendError(ex, 404, "no such path: " + method + " " + path);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/api/chat")) {
                ollama(ex, body);
            } else if (path.matches(".*/models/[^/]+:generateContent")) {
                gemini(ex, body, path.replaceAll(".*/models/([^/]+):generateContent", "$1"));
            } else if (path.equals("/v1/audio/speech")) {
                JsonObject req = json(body);
                sendWav(ex, wav(speak(str(req, "input"), str(req, "voice"), speed(req), "", WAV_RATE), WAV_RATE));
            } else if (path.equals("/v1/tts/synthesize")) {
                JsonObject req = json(body);
                // CosyVoice clones the voice of its reference audio with a neural model. In this
                // stub, reference_voice or voice only picks a set of espeak-ng arguments from
                // stubs/voices, and instruction only nudges pitch and pace through a few keywords.
                sendWav(ex, wav(speak(str(req, "text"), cosyVoice(req), speed(req), str(req, "instruction"), WAV_RATE), WAV_RATE));
            } else if (path.equals("/v1/tts/synthesize/stream")) {
                stream(ex, json(body));
            } else if (path.equals("/v1/voices/reload")) {
                scanVoices();
                sendJson(ex, 200, voicesJson());
            } else if (path.equals("/v1/audio/transcriptions")) {
                transcribe(ex, body);
            } else if (path.equals("/rvc/convert")) {
                rvc(ex, body);
            } else {
                sendError(ex, 404, "no such path: " + path);
            }
        } catch (RuntimeException bad) {
            sendError(ex, 400, "bad request: " + bad.getMessage());
        } catch (IOException failed) {
            sendError(ex, 500, failed.getMessage());
        } finally {
            ex.close();
        }
    }

    // ---- Language model -------------------------------------------------------------------------

    private void ollama(HttpExchange ex, byte[] body) throws IOException {
        JsonObject req = json(body);
        StringBuilder prompt = new StringBuilder();
        String lastUser = "";
        for (JsonElement element : req.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            prompt.append(str(message, "content")).append('\n');
            if ("user".equals(str(message, "role"))) {
                lastUser = str(message, "content");
            }
        }
        boolean jsonMode = req.has("format") && req.get("format").isJsonPrimitive()
                && "json".equals(req.get("format").getAsString());
        // Unlike Ollama, which generates the reply with a language model, this stub builds it from
        // fixed pattern rules over the prompt text. A request with format json gets only the
        // memory-extraction object, whatever the prompt asks for, and model options such as
        // temperature are ignored.
        String reply = jsonMode ? memories(lastUser) : respond(prompt.toString());
        // Ollama streams line-delimited chunks unless stream is false. This stub ignores stream
        // and always sends one complete object. Its prompt_eval_count and eval_count are
        // whitespace-separated word counts, not the model's token counts.
        sendJson(ex, 200, obj("model", str(req, "model"), "created_at", Instant.now().toString(),
                "message", obj("role", "assistant", "content", reply), "done_reason", "stop", "done", true,
                "prompt_eval_count", prompt.toString().split("\\s+").length, "eval_count", reply.split("\\s+").length));
    }

    private void gemini(HttpExchange ex, byte[] body, String model) throws IOException {
        StringBuilder prompt = new StringBuilder();
        // Only the text of each part in contents is read, so the system instruction and generation
        // settings that Gemini honours are ignored. The reply also lacks the token usage figures
        // Gemini reports.
        for (JsonElement content : json(body).getAsJsonArray("contents")) {
            for (JsonElement part : content.getAsJsonObject().getAsJsonArray("parts")) {
                prompt.append(str(part.getAsJsonObject(), "text")).append('\n');
            }
        }
        JsonObject content = obj("role", "model", "parts", arr(obj("text", respond(prompt.toString()))));
        sendJson(ex, 200, obj("candidates", arr(obj("content", content, "finishReason", "STOP", "index", 0)),
                "modelVersion", model));
    }

    /** An intention request (it lists ALLOWED INTENTIONS) gets a JSON object; anything else a dialogue line. */
    static String respond(String prompt) {
        Matcher allowed = ALLOWED.matcher(prompt);
        if (prompt.contains("ALLOWED INTENTIONS") && allowed.find()) {
            return intention(prompt, List.of(allowed.group(1).trim().split("\\s*[|,]\\s*")));
        }
        return dialogue(prompt);
    }

    static String intention(String prompt, List<String> allowed) {
        // No message (an autonomous decision): act on the prompt's most relevant focus instead.
        String said = orElse(field(prompt, "(?m)^Message: *(.*)$"), "");
        String msg = orElse(said, field(prompt, "(?m)^- Most relevant focus right now: *(.*)$")).toLowerCase(Locale.ROOT);
        String player = field(prompt, "(?:Player identity \\(authoritative\\): player:|Current player UUID: |\\[UUID )"
                + "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");
        // A child deciding on its own (no message) follows the nearby player listed with his UUID.
        boolean childFollows = said.isEmpty() && allowed.contains("FOLLOW_PLAYER")
                && Pattern.compile("(?m)^- Age: child$").matcher(prompt).find();
        Matcher coords = COORDS.matcher(msg);
        String place = msg.isEmpty() ? null : placeToken(prompt, msg);
        String[] pick = (childFollows || msg.matches("(?s).*\\bfollow(?! up).*") && !msg.matches("(?s).*\\bstop follow.*")) && !player.isEmpty()
                ? new String[] {"FOLLOW_PLAYER", "player:" + player}
                : coords.find() ? new String[] {"MOVE_TO", "location:" + coords.group(1) + "," + coords.group(2) + "," + coords.group(3)}
                : place != null ? new String[] {"MOVE_TO", place}
                : Arrays.stream(WORD_RULES).filter(rule -> Pattern.compile(rule[0]).matcher(msg).find()).findFirst()
                        .map(rule -> new String[] {rule[1], null}).orElse(new String[2]);
        String intent = pick[0];
        String target = pick[1];
        if (intent == null || !allowed.contains(intent)) {
            return obj("intention", allowed.contains("CONTINUE_WORK") ? "CONTINUE_WORK" : "IDLE", "priority", 50).toString();
        }
        return (target == null ? obj("intention", intent, "priority", 70)
                : obj("intention", intent, "target", target, "priority", 70)).toString();
    }

    /** The grounded location whose name, kind or a name word the message mentions; null when none. */
    private static String placeToken(String prompt, String msg) {
        String said = " " + msg.replaceAll("[^a-z0-9]+", " ").strip() + " ";
        String best = null;
        int bestScore = 0;
        Matcher line = LOCATION_LINE.matcher(prompt);
        while (line.find()) {
            String name = line.group(1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").strip();
            String kind = line.group(2).toLowerCase(Locale.ROOT).strip();
            int score = said.contains(" " + name + " ") ? 100 + name.length()
                    : said.contains(" " + kind + " ") ? 50 + kind.length() : 0;
            for (String word : name.split(" ")) {
                if (word.length() >= 4 && said.contains(" " + word + " ")) {
                    score = Math.max(score, 10 + word.length());
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = line.group(3);
            }
        }
        return best;
    }

    static String dialogue(String prompt) {
        String name = orElse(field(prompt, "(?m)^(?:Character|Name): *(.+)$"), "someone");
        String msg = field(prompt, "(?m)^Message: *(.*)$");
        msg = msg.equals("(none)") ? "" : msg;
        String who = orElse(field(prompt, "(?m)^(?:Current player|Current addressee|Talking to"
                + "|- Player preferred/display name[^:\\n]*|- Player preferred name[^:\\n]*"
                + "|- You are talking with a fellow colonist): *([^,(\\n]+)"), "friend");
        String job = field(prompt, "(?m)^(?:- Current job|Job|- Occupation): *([^—\\n]+)").toLowerCase(Locale.ROOT);
        job = job.matches("|\\(none\\)|none|no assigned job|has a job \\(name unavailable\\)") ? "" : job;
        String action = field(prompt, "(?m)^(?:Action result \\(already determined and executed\\)|Previous action result): *(.+)$");
        String lower = msg.toLowerCase(Locale.ROOT).strip();
        Matcher statement = FIRST_PERSON.matcher(lower.replaceAll("[.!]+$", ""));
        String reply;
        if (!action.isEmpty() && !action.equals("(none)")) {
            reply = "Alright, " + who + ". " + action.replace("The citizen has ", "I have ").replace("The citizen is ", "I'm ")
                    .replace("The citizen cannot ", "I can't ").replace("The citizen ", "I ");
        } else if (lower.startsWith("*")) {
            reply = "Hey, " + who + ", got a moment? " + (job.isEmpty() ? "How's colony life treating you?"
                    : "Being the " + job + " keeps me busy, but I could use a chat.");
        } else if (lower.isEmpty()) {
            reply = "Good to see you, " + who + ". " + name + " at your service" + (job.isEmpty() ? "." : ", as the " + job + ".");
        } else if (lower.matches("(?s).*\\b(hello|hi|hey|greetings|good (morning|evening|day|afternoon))\\b.*")) {
            reply = "Hello, " + who + "! " + name + " here" + (job.isEmpty() ? "." : ", the " + job + " around these parts.");
        } else if (lower.matches("(?s).*\\bhow are you\\b.*|.*\\bhow's it going\\b.*")) {
            reply = "Not bad, " + who + ". " + (job.isEmpty() ? "Just getting by today." : "Keeping busy as the " + job + ".");
        } else if (lower.matches("(?s).*\\b(your name|who are you)\\b.*")) {
            reply = "I'm " + name + (job.isEmpty() ? "." : ", the " + job + " here.") + " Nice to meet you, " + who + ".";
        } else if (!lower.endsWith("?") && statement.matches()) {
            String echo = yours(lower.replaceAll("[.!]+$", ""));
            reply = Character.toUpperCase(echo.charAt(0)) + echo.substring(1) + "? I'll keep that in mind, " + who + ".";
        } else if (lower.endsWith("?")) {
            reply = "About the " + topic(lower) + "? Hard to say, " + who + ", but I'll think it over.";
        } else {
            String[] echo = yours(lower.replaceAll("[.!]+$", "")).split(" ");
            String said = String.join(" ", Arrays.copyOf(echo, Math.min(12, echo.length)));
            reply = Character.toUpperCase(said.charAt(0)) + said.substring(1) + ", you say? I hear you, " + who + ".";
        }
        return reply.length() <= 256 ? reply : reply.substring(0, 255).strip() + ".";
    }

    /** The longest word of the message that is not a filler word. */
    private static String topic(String lower) {
        return Arrays.stream(lower.split("[^\\p{L}\\p{N}']+")).filter(word -> word.length() >= 4 && !STOP_WORDS.contains(word))
                .reduce((a, b) -> b.length() > a.length() ? b : a).orElse("matter");
    }

    private static String yours(String text) {
        return (" " + text.replaceAll("[,;]", " ") + " ").replace(" i'm ", " you're ").replace(" i am ", " you are ")
                .replace(" i was ", " you were ").replace(" i've ", " you've ").replace(" i'll ", " you'll ")
                .replace(" my ", " your ").replace(" me ", " you ").replace(" myself ", " yourself ").replace(" i ", " you ")
                .replaceAll("\\s+", " ").strip();
    }

    /** Memory extraction: third-person facts from the player's plain first-person statements, at most three. */
    static String memories(String user) {
        JsonArray memories = new JsonArray();
        Matcher exchange = EXCHANGE.matcher(user);
        if (exchange.find()) {
            String who = exchange.group(1) == null || exchange.group(1).isBlank() ? "The player" : exchange.group(1);
            for (String sentence : exchange.group(2).replace('\u2019', '\'').split("(?i)(?<=[.!?;])\\s*|,?\\s+(?:and|but)\\s+(?=i\\b)|\\s*,\\s*(?=i\\b)")) {
                String s = sentence.strip().toLowerCase(Locale.ROOT);
                Matcher m = FIRST_PERSON.matcher(sentence.strip().replaceAll("[.!;]+$", ""));
                if (memories.size() >= 3 || s.endsWith("?") || SPECULATIVE.matcher(s).find() || !m.matches()) {
                    continue;
                }
                String verb = m.group(1).toLowerCase(Locale.ROOT);
                String rest = (" " + m.group(2) + " ").replace(" my ", " their ").replace(" me ", " them ")
                        .replace(" myself ", " themselves ").replace(" mine ", " theirs ").replace(" I ", " they ").strip();
                String category = "PERSONAL_FACT";
                for (String[] rule : CATEGORY_RULES) {
                    category = category.equals("PERSONAL_FACT") && (verb + " " + s).matches(rule[0]) ? rule[1] : category;
                }
                if (category.isEmpty()) {
                    continue;
                }
                String head = s.matches("i'm .*|i am .*") ? "is " + verb : s.matches("i was .*") ? "was " + verb
                        : s.matches("i've .*|i have .*") ? "has " + verb : s.matches("i'll .*|i will .*") ? "will " + verb
                        : thirdPerson(verb);
                String[] words = (who + " " + head + " " + rest).split("\\s+");
                memories.add(obj("category", category, "subject", "player",
                        "content", String.join(" ", Arrays.copyOf(words, Math.min(20, words.length))),
                        "importance", category.equals("PREFERENCE") ? 45 : category.equals("PERSONAL_FACT") ? 55 : 50,
                        "confidence", "STATED"));
            }
        }
        return obj("memories", memories).toString();
    }

    private static String thirdPerson(String verb) {
        return verb.equals("have") ? "has" : verb.matches("was|were|had|did|went|grew|made|lost|found|built|saw|can|could|would|must|.*ed")
                ? verb : verb.matches(".*[^aeiou]y") ? verb.substring(0, verb.length() - 1) + "ies"
                : verb.matches(".*(s|sh|ch|x|z|o)") ? verb + "es" : verb + "s";
    }

    // ---- Speech ---------------------------------------------------------------------------------

    private void stream(HttpExchange ex, JsonObject req) throws IOException {
        String text = str(req, "text");
        if (text.isBlank()) {
            throw new IllegalArgumentException("text is required");
        }
        String[] sentences = text.split("(?<=[.!?])\\s+");
        byte[] first = speak(sentences[0], cosyVoice(req), speed(req), str(req, "instruction"), STREAM_RATE);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < sentences.length; i++) {
            byte[] pcm = i == 0 ? first : speak(sentences[i], cosyVoice(req), speed(req), str(req, "instruction"), STREAM_RATE);
            for (int off = 0; off < pcm.length; off += 9_600) {
                int len = Math.min(9_600, pcm.length - off);
                out.write(ByteBuffer.allocate(4).putInt(len).array());
                out.write(pcm, off, len);
                out.flush();
            }
        }
        out.write(new byte[4]);
        out.close();
    }

    private static String cosyVoice(JsonObject req) {
        String reference = str(req, "reference_voice");
        return reference.isBlank() ? str(req, "voice") : reference;
    }

    private static double speed(JsonObject req) {
        return req.has("speed") && req.get("speed").isJsonPrimitive() ? req.get("speed").getAsDouble() : 1.0;
    }

    /** espeak-ng speaks the text with the voice's arguments; sox turns it into mono 16-bit PCM at the rate. */
    private byte[] speak(String text, String voice, double speed, String instruction, int rate) throws IOException {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text is required");
        }
        String mood = instruction == null ? "" : instruction.toLowerCase(Locale.ROOT);
        String cents = mood.matches(".*(cheerful|excited|energetic|surprised).*") ? "150"
                : mood.matches(".*(sorrowful|subdued|shy|nervous).*") ? "-150" : "0";
        double pace = mood.matches(".*(excited|energetic|surprised|nervous).*") ? 1.1
                : mood.matches(".*(sorrowful|calm|gentle|relaxed).*") ? 0.9 : 1.0;
        List<String> cmd = new ArrayList<>(List.of("espeak-ng", "--stdout"));
        cmd.addAll(voiceArgs(voice));
        cmd.addAll(List.of("-s", String.valueOf(Math.clamp(Math.round(175 * speed * pace), 80, 450))));
        byte[] spoken = run(cmd, text.getBytes(StandardCharsets.UTF_8));
        return toPcm(spoken, rate, "pitch", cents);
    }

    private void transcribe(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] audio = type != null && type.startsWith("multipart/form-data") ? multipart(body, type).get("file") : body;
        if (audio == null || audio.length < 12) {
            throw new IllegalArgumentException("no audio file");
        }
        Path file = Files.createTempFile("standin-stt", ".wav");
        try {
            Files.write(file, wav(toPcm(audio, 16_000), 16_000));
            // Recognition is done by pocketsphinx, not by a Whisper model. Form fields other than
            // file, such as a language hint or prompt, are ignored, and the reply is always the
            // JSON text object.
            String text = new String(run(List.of("pocketsphinx_continuous", "-infile", file.toString(),
                    "-logfn", "/dev/null"), null), StandardCharsets.UTF_8);
            // One line per utterance (split at pauses): joined with commas, as Whisper punctuates pauses.
            sendJson(ex, 200, obj("text", String.join(", ", text.strip().split("\\s*\\n\\s*")).replaceAll("[ \\t]+", " ")));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private void rvc(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = multipart(body, type == null ? "" : type);
        String model = parts.containsKey("model") ? new String(parts.get("model"), StandardCharsets.UTF_8).strip() : "";
        if (!parts.containsKey("file") || model.isEmpty()) {
            throw new IllegalArgumentException("file and model are required");
        }
        String pitchField = parts.containsKey("pitch") ? new String(parts.get("pitch"), StandardCharsets.UTF_8).strip() : "0";
        int pitch = Math.clamp(Integer.parseInt(pitchField.isEmpty() ? "0" : pitchField), -24, 24);
        // No RVC model is run: the model field is only checked and echoed back. The audio is just
        // pitch-shifted by sox at 100 cents per semitone, with the shift clamped to ±24 semitones.
        byte[] shifted = wav(toPcm(parts.get("file"), WAV_RATE, "pitch", String.valueOf(pitch * 100)), WAV_RATE);
        sendJson(ex, 200, obj("output_base64", Base64.getEncoder().encodeToString(shifted), "model", model, "pitch", pitch));
    }

    private List<String> voiceArgs(String id) {
        Map<String, List<String>> known = voices;
        if (id != null && known.containsKey(id)) {
            return known.get(id);
        }
        List<String> tokens = id == null ? List.of() : List.of(id.toLowerCase(Locale.ROOT).split("[_\\-\\s]+"));
        for (Map.Entry<String, List<String>> voice : known.entrySet()) {
            if (tokens.contains(voice.getKey().split("_")[0].toLowerCase(Locale.ROOT))) {
                return voice.getValue();
            }
        }
        return known.isEmpty() ? DEFAULT_VOICE : known.values().iterator().next();
    }

    /** Each stubs/voices/ID.txt holds the espeak-ng arguments of reference voice ID. */
    private void scanVoices() {
        Map<String, List<String>> found = new TreeMap<>();
        try (Stream<Path> files = Files.isDirectory(voicesDir) ? Files.list(voicesDir) : Stream.empty()) {
            for (Path file : files.filter(f -> f.toString().endsWith(".txt")).toList()) {
                String args = Files.readString(file).strip();
                found.put(file.getFileName().toString().replaceAll("\\.txt$", ""),
                        args.isEmpty() ? DEFAULT_VOICE : List.of(args.split("\\s+")));
            }
        } catch (IOException unreadable) {
            // Keep what could be read.
        }
        voices = found;
    }

    private JsonObject voicesJson() {
        JsonArray list = new JsonArray();
        voices.keySet().forEach(id -> list.add(obj("id", id, "type", "reference")));
        return obj("voices", list);
    }

    // ---- Helpers --------------------------------------------------------------------------------

    /** sox: any WAV in, raw mono signed 16-bit little-endian PCM at the rate out, with optional effects. */
    private static byte[] toPcm(byte[] wav, int rate, String... effects) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("sox", "-q", "-G", "-t", "wav", "-", "-t", "raw", "-e", "signed-integer",
                "-b", "16", "-L", "-c", "1", "-r", String.valueOf(rate), "-"));
        cmd.addAll(List.of(effects));
        return run(cmd, wav);
    }

    private static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return out.array();
    }

    private static byte[] run(List<String> cmd, byte[] input) throws IOException {
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread.ofVirtual().start(() -> {
            try (OutputStream in = process.getOutputStream()) {
                if (input != null) {
                    in.write(input);
                }
            } catch (IOException closedEarly) {
                // The process stopped reading; its exit code tells the rest.
            }
        });
        byte[] out = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0) {
                throw new IOException(cmd.get(0) + " failed with exit code " + process.exitValue());
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running " + cmd.get(0));
        }
        return out;
    }

    /** Parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) {
            throw new IllegalArgumentException("multipart boundary missing");
        }
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headEnd = indexOf(body, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"")
                    .matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return out;
    }

    private static JsonArray arr(JsonElement... elements) {
        JsonArray out = new JsonArray();
        Arrays.stream(elements).forEach(out::add);
        return out;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static String field(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).strip() : "";
    }

    private static String orElse(String value, String fallback) {
        return value.isBlank() || value.equals("(none)") || value.equals("unknown") ? fallback : value;
    }

    private static void sendWav(HttpExchange ex, byte[] wav) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, wav.length);
        ex.getResponseBody().write(wav);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        if (ex.getResponseCode() != -1) {
            return;
        }
        sendJson(ex, status, obj("error", message == null ? "error" : message));
    }
}
