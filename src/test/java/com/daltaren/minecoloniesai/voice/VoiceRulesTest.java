/*
 * Drives the voice classes from the outside with fakes and fixed inputs, then asserts on what
 * comes out. The segmenting test feeds frames into a CitizenVoiceInteractionService that runs on a
 * single-thread scheduled executor. Its fake provider records each request it receives, and
 * waitFor polls until the asynchronous flush lands. The routing, multipart and stream-framing
 * checks call static helpers directly. One speech-to-text check sends an HTTP request to the local
 * services port from TestHost, using audio converted by a sox process. The scheduler test owns its
 * clock through an AtomicLong, so staleness depends only on the value the test sets.
 */
package com.daltaren.minecoloniesai.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltaren.minecoloniesai.ai.Emotion;
import com.daltaren.minecoloniesai.ai.SpeechData;
import com.daltaren.minecoloniesai.citizen.CitizenIdentity;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestHost;

/** The rules the voice jobs rest on: segmenting by silence, routing by name, WAV and stream framing, failed TTS requests, speech priority. */
class VoiceRulesTest {
    private static final UUID PLAYER = UUID.randomUUID();
    private static final CitizenIdentity TOMAS = new CitizenIdentity("minecraft:overworld", 1, 2);
    /**
     * The candidate names that routing compares a spoken name against; a transcript for Tomas
     * Harrow must match him and none of the others.
     */
    private static final List<String> NEARBY = List.of("Elin Harrow", "Tomas Harrow", "Mira Fenwick", "Greta Vale");

    @Test
    void speechIsSegmentedBySilenceOrSizeAndHeardOnlyInRange() throws Exception {
        // These are thread-safe lists because the fake provider and the routing callback may run
        // on the executor's thread while the test thread reads them.
        List<SpeechToTextRequest> heard = new CopyOnWriteArrayList<>();
        List<CitizenVoiceTranscript> routed = new CopyOnWriteArrayList<>();
        // Records every request and always answers with the same transcript, so only the routing
        // step decides what reaches the citizen.
        SpeechToTextProvider stt = new SpeechToTextProvider() {
            public String providerId() { return "fake"; }
            public CompletableFuture<Optional<SpeechToTextResult>> transcribe(SpeechToTextRequest request) {
                heard.add(request);
                return CompletableFuture.completedFuture(Optional.of(new SpeechToTextResult("Tomas, follow me")));
            }
        };
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // Each frame holds 960 samples, which is 20 ms at the asserted 48 kHz; 48_000 * 10 is
            // ten seconds' worth of samples at that rate.
            var service = new CitizenVoiceInteractionService(stt, routed::add, executor, 150, 10, 48_000 * 10, 0, 2);
            for (int i = 0; i < 5; i++) service.accept(frame(3));
            // This sixth frame comes from distance 200, against 3 for the others. The request
            // below holds 5 × 960 = 4,800 samples, so this frame must be dropped rather than
            // buffered.
            service.accept(frame(200));
            assertTrue(heard.isEmpty(), "no flush while frames keep coming");
            waitFor(() -> heard.size() == 1);
            assertEquals(5 * 960, heard.get(0).pcmData().length, "the far frame was not heard");
            assertEquals(48_000, heard.get(0).sampleRate());
            waitFor(() -> routed.size() == 1);
            // The fake always says "Tomas, follow me", so the routed text has the name and comma
            // stripped, as addressedText does in the next test.
            assertEquals("follow me", routed.get(0).text());

            // Here 1_920 is two frames and 5_000 replaces the 150 used above, so the test expects
            // the request to come from the size limit rather than from a pause.
            var small = new CitizenVoiceInteractionService(stt, routed::add, executor, 5_000, 10, 1_920, 0, 2);
            for (int i = 0; i < 3; i++) small.accept(frame(3));
            waitFor(() -> heard.size() == 2);
            // Of the 2,880 samples sent, the first request takes exactly 1,920, so the last 960
            // are not part of it.
            assertEquals(1_920, heard.get(1).pcmData().length, "a full segment flushes at once, capped");
        } finally {
            // shutdownNow stops the shared executor even when an assertion fails, so no worker
            // thread outlives the test.
            executor.shutdownNow();
        }
    }

    @Test
    void transcriptsRouteToTheNamedOrEngagedCitizen() {
        // The name may follow a greeting and may be just the first name; the comma marks where the
        // request starts.
        assertEquals(Optional.of("open the gate"), CitizenVoiceInteractionService.addressedText("Hey Tomas, open the gate", "Tomas Harrow", NEARBY));
        // A misspelled, lower-case first name still matches, so the match is not an exact string
        // comparison.
        assertEquals(Optional.of("follow me"), CitizenVoiceInteractionService.addressedText("thomas, follow me", "Tomas Harrow", NEARBY));
        // The full name followed by a dash also counts as an address.
        assertEquals(Optional.of("go"), CitizenVoiceInteractionService.addressedText("Tomas Harrow -- go", "Tomas Harrow", NEARBY));
        assertEquals(Optional.empty(), CitizenVoiceInteractionService.addressedText("thomas follow me", "Tomas Harrow", NEARBY), "no separator");
        // Naming another nearby citizen gives nothing for Tomas, even though the request itself is
        // well formed.
        assertEquals(Optional.empty(), CitizenVoiceInteractionService.addressedText("Elin, follow me", "Tomas Harrow", NEARBY));
        assertEquals(Optional.empty(), CitizenVoiceInteractionService.addressedText("Tomas,", "Tomas Harrow", NEARBY), "no request");
        assertEquals(Optional.empty(), CitizenVoiceInteractionService.addressedText("Marta, come", "Marty Vale", List.of("Marty Vale", "Marti Reed")),
                "a name close to two neighbours matches neither");
        PlayerVoiceAudio audio = new PlayerVoiceAudio(PLAYER, TOMAS, new byte[] {1}, 0, 0, 0, 0, 0, 0, 3, false, "Tomas Harrow", new short[] {1}, NEARBY);
        // With Tomas given as the third argument, an unnamed request still routes to him, with the
        // surrounding spaces trimmed.
        assertEquals(Optional.of("what is your job"), CitizenVoiceInteractionService.routedText(" what is your job ", audio, Optional.of(TOMAS)));
        // Without that citizen, the same unnamed text routes nowhere.
        assertEquals(Optional.empty(), CitizenVoiceInteractionService.routedText("what is your job", audio, Optional.empty()));
    }

    @Test
    void wavMultipartAndPcmStreamFraming(@TempDir Path dir) throws Exception {
        byte[] wav = "RIFF....WAVEdata".getBytes(StandardCharsets.US_ASCII);
        // Decoding as ISO-8859-1 maps each byte to one char, so the string comparison checks the
        // body byte for byte. The parts come in the order model, language, file, each ends in
        // CRLF, and the body closes with the boundary plus two dashes.
        String body = new String(HttpSpeechToTextProvider.multipartBytes("B0", wav, "whisper-1", "en"), StandardCharsets.ISO_8859_1);
        assertEquals("--B0\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nwhisper-1\r\n"
                + "--B0\r\nContent-Disposition: form-data; name=\"language\"\r\n\r\nen\r\n"
                + "--B0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\n"
                + "RIFF....WAVEdata\r\n--B0--\r\n", body);

        // The stream is a 4-byte big-endian length of 6, then six payload bytes, then a length of
        // 0. Inside the payload the samples are little-endian: 01 00 is 1, FF FF is -1 and 00 80
        // is -32768.
        ByteBuffer stream = ByteBuffer.allocate(14).order(ByteOrder.BIG_ENDIAN).putInt(6).put(new byte[] {1, 0, -1, -1, 0, -128}).putInt(0);
        ByteArrayInputStream in = new ByteArrayInputStream(stream.array());
        var chunk = FramedPcmStreamDecoder.readFrame(in);
        assertArrayEquals(new short[] {1, -1, -32768}, FramedPcmStreamDecoder.toShortArray(chunk.payload()));
        // The zero length right after the first frame reads as the end of the stream.
        assertTrue(FramedPcmStreamDecoder.readFrame(in).isEndOfStream());
        // The header announces 9 bytes but only 1 follows, so a truncated frame must throw rather
        // than return short data.
        assertThrows(EOFException.class, () -> FramedPcmStreamDecoder.readFrame(new ByteArrayInputStream(new byte[] {0, 0, 0, 9, 1})));
        // An input of 1,200 samples gives 2,400 out, double the count, as going from 24 kHz to 48
        // kHz requires.
        assertEquals(2_400, new Pcm24kTo48kResampler().resample(new short[1_200]).length);

        // The mod's own STT request (WAV header, multipart) is understood by the stand-in Whisper (sox, pocketsphinx).
        Path line = VoiceJobsTest.espeak(dir, "what is your job");
        // sox writes raw signed 16-bit little-endian mono at 48 kHz to stdout, which is the same
        // sample layout toShortArray reads from stream payloads.
        Process sox = new ProcessBuilder("sox", line.toString(), "-t", "raw", "-e", "signed-integer", "-b", "16", "-L", "-c", "1", "-r", "48000", "-").start();
        short[] pcm = FramedPcmStreamDecoder.toShortArray(sox.getInputStream().readAllBytes());
        // servicesPort starts the local services on first use and reuses them on later calls.
        var stt = new HttpSpeechToTextProvider("http://127.0.0.1:" + TestHost.servicesPort() + "/v1/audio/transcriptions",
                "openai-compatible", "whisper-1", "en", Duration.ofSeconds(20));
        // Calling get with a timeout keeps a stalled request from hanging the test.
        var result = stt.transcribe(new SpeechToTextRequest(PLAYER, TOMAS, pcm, 48_000, 1, false, null)).get(20, TimeUnit.SECONDS);
        assertEquals("what is your job", result.orElseThrow().text());
    }

    @Test
    void anEndpointWithoutHttpSchemeFailsAsAnEmptyResult() {
        TtsRequest line = new TtsRequest(TOMAS, new VoiceProfile(TOMAS, "", "", "", "", "", Map.of()), "hello");
        // join would throw if the future had failed, so passing here shows that a missing scheme
        // gives a normally completed empty result.
        assertEquals(Optional.empty(), new HttpTtsProvider("localhost:11434/v1/audio/speech", Duration.ofSeconds(1)).synthesize(line).join());
        CosyVoiceTtsProvider cosyVoice = new CosyVoiceTtsProvider("localhost:11434/v1/tts/synthesize", Duration.ofSeconds(1));
        assertEquals(Optional.empty(), cosyVoice.synthesize(line).join());
        assertEquals(List.of(), cosyVoice.listReferenceVoices().join(), "the voice card's list is answered, not left loading");
        // A reload against the bad endpoint reports failure as false instead of completing
        // exceptionally.
        assertFalse(cosyVoice.reloadReferenceVoices().join());
    }

    @Test
    void speechGoesByPriorityDropsStaleAndSupersededLines() throws Exception {
        AtomicLong now = new AtomicLong();
        // The clock is an AtomicLong read as nanoseconds, so time moves only when the test sets
        // it.
        SpeechScheduler scheduler = new SpeechScheduler(now::get);
        List<String> spoken = new ArrayList<>();
        CompletableFuture<Boolean> first = new CompletableFuture<>();
        // This supplier returns an unfinished future, so this line holds the speaker and the later
        // lines queue until first completes.
        scheduler.enqueue(request("busy", SpeechPriority.PLAYER_DIRECTED, 2, null), () -> first);
        var background = scheduler.enqueue(request("background", SpeechPriority.BACKGROUND, 3, null), say(spoken, "background"));
        var old = scheduler.enqueue(request("old", SpeechPriority.AUTONOMOUS, 4, null), say(spoken, "old"));
        // This line has the same citizen 4 and no session, like old, so old's future is already
        // false when checked below.
        var autonomous = scheduler.enqueue(request("autonomous", SpeechPriority.AUTONOMOUS, 4, null), say(spoken, "autonomous"));
        var conversation = scheduler.enqueue(request("turn", SpeechPriority.ACTIVE_CONVERSATION, 5, "s1"), say(spoken, "turn"));
        // This player-directed line is enqueued last yet is spoken first.
        var player = scheduler.enqueue(request("player", SpeechPriority.PLAYER_DIRECTED, 2, null), say(spoken, "player"));
        assertFalse(old.get(), "a newer session-less line of the same citizen supersedes the queued one");
        // Four seconds pass before the queue drains, which ages the background line past the 3 s
        // limit.
        now.set(TimeUnit.SECONDS.toNanos(4));
        // The test expects the queue to drain inside this call: each say future is already
        // complete, and the plain list is read straight after on this thread.
        first.complete(true);
        // The order runs player-directed, then active conversation, then autonomous.
        assertEquals(List.of("player", "turn", "autonomous"), spoken);
        assertTrue(player.get() && conversation.get() && autonomous.get());
        assertFalse(background.get(), "background speech older than 3 s is stale");
    }

    /**
     * Only the third CitizenIdentity value varies, so requests given the same citizen number name
     * the same speaker, which the supersede check relies on.
     */
    private static SpeechRequest request(String text, SpeechPriority priority, int citizen, String session) {
        return new SpeechRequest(new CitizenIdentity("minecraft:overworld", 1, citizen), new SpeechData(text, Emotion.NEUTRAL, 0), priority, 0, session);
    }

    /**
     * Records the text and reports success at once, so the scheduler can move to the next line
     * without waiting.
     */
    private static java.util.function.Supplier<CompletableFuture<Boolean>> say(List<String> spoken, String text) {
        return () -> {
            spoken.add(text);
            return CompletableFuture.completedFuture(true);
        };
    }

    /**
     * Each frame carries 960 silent samples; only the distance changes between calls.
     */
    private static PlayerVoiceAudio frame(double distance) {
        return new PlayerVoiceAudio(PLAYER, TOMAS, new byte[] {1}, 0, 0, 0, 0, 0, 0, distance, false, "Tomas Harrow", new short[960], NEARBY);
    }

    /**
     * Polls every 10 ms for up to five seconds, then asserts once more, so a condition that is
     * never met fails the test instead of hanging it.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }
}
