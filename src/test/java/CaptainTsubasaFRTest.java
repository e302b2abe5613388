/*
 * Exercises CaptainTsubasaFR on small images built in a JUnit temporary folder: command-line
 * handling in a child JVM, finding the three tracks from a .cue or a track file, checking input
 * images, splitting runs into sectors, rebuilding Mode 1 sector EDC and parity, patching track 1,
 * and the output folder. Helper methods make sparse zero tracks, a matching .cue, runs and filled
 * arrays. The sector test checks EDC and parity with its own arithmetic rather than trusting
 * fixSector.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests of the patcher's jobs on made-up images in a temporary folder. */
public class CaptainTsubasaFRTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates a zero-filled file of the given size with setLength, so full-size tracks cost little
     * disk space.
     */
    File track(String name, long size) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        return f;
    }

    /** Three sparse tracks named "G (Track n).bin" and a .cue naming them. */
    File image(long... sizes) throws IOException {
        // Uses only the first three sizes, one per track, and writes a cue with a FILE and TRACK
        // line for each.
        StringBuilder cue = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            track("G (Track " + (i + 1) + ").bin", sizes[i]);
            cue.append("FILE \"G (Track ").append(i + 1).append(").bin\" BINARY\n  TRACK 0").append(i + 1).append(" AUDIO\n");
        }
        File f = new File(tmp.getRoot(), "G.cue");
        Files.write(f.toPath(), cue.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static CaptainTsubasaFR.Run run(int offset, byte[] data) {
        CaptainTsubasaFR.Run r = new CaptainTsubasaFR.Run();
        r.offset = offset;
        r.data = data;
        return r;
    }

    /**
     * The int value is cast to byte, so only its low eight bits are stored.
     */
    static byte[] filled(int n, int v) { byte[] b = new byte[n]; Arrays.fill(b, (byte) v); return b; }

    /**
     * Runs the main class in a new JVM with this test's class path and returns the exit code, a
     * space, then the combined output.
     */
    String cli(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "CaptainTsubasaFR";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merging stderr into stdout lets one read collect both usage and error text before
        // waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        return p.waitFor() + " " + out;
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The loop ends when read returns -1 at end of stream.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    @Test public void commandLine() throws Exception {
        // Usage output with exit code 0 is expected both when no image is given and when the -r
        // value is not an accepted letter.
        assertTrue(cli("--no-verify").startsWith("0 Usage : java -jar CaptainTsubasaFR.jar"));
        assertTrue(cli("-r", "X", "a.cue").startsWith("0 Usage :"));
        // Track 1 is 1 byte, so the size check fails and the process exits with 1.
        File cue = image(1, 2, 3);
        assertTrue(cli("-r", "u", cue.getPath())
                .startsWith("1 Erreur : La piste 1 n'a pas la taille attendue (1 octets au lieu de 174511344)"));
    }

    @Test public void resolveFindsTheThreeTracks() throws Exception {
        File cue = image(1, 1, 1);
        CaptainTsubasaFR.Source s = CaptainTsubasaFR.resolve(cue);
        assertEquals("G (Track 3).bin", s.tracks[2].getName());
        assertEquals(cue, s.cue);
        // Starting from track 1's .bin still finds the other tracks by name, but no cue is
        // reported.
        s = CaptainTsubasaFR.resolve(new File(tmp.getRoot(), "G (Track 1).bin"));
        assertNull(s.cue);
        assertEquals(new File(tmp.getRoot(), "G (Track 2).bin").getAbsoluteFile(), s.tracks[1]);
    }

    @Test public void resolveRefusals() throws Exception {
        File cue = image(1, 1, 1);
        // Rewrites the cue with only two FILE lines, leaving all three .bin files in place.
        Files.write(cue.toPath(), "FILE \"G (Track 1).bin\" BINARY\nFILE \"G (Track 2).bin\" BINARY\n".getBytes());
        assertRefused(cue, "Ce .cue ne contient pas 3 pistes");
        assertRefused(new File(tmp.getRoot(), "G.iso"), "Choisissez le fichier .cue");
        assertRefused(new File(tmp.getRoot(), "G (Track 2).bin"), "Choisissez le fichier .cue");
        // With track 3 deleted, resolving from track 1 must name the missing file.
        new File(tmp.getRoot(), "G (Track 3).bin").delete();
        assertRefused(new File(tmp.getRoot(), "G (Track 1).bin"),
                "Fichier introuvable pour la piste 3 : G (Track 3).bin");
    }

    /**
     * Passes only if resolve throws an IOException whose message begins with the given text.
     */
    void assertRefused(File f, String start) {
        try {
            CaptainTsubasaFR.resolve(f);
            fail("accepted " + f);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(start));
        }
    }

    @Test public void verifyInputRefusesForeignAndPatchedImages() throws Exception {
        long[] t = CaptainTsubasaFR.T_SIZE;
        // Track 1 has the expected size but is all zeros, and tracks 2 and 3 are 5 bytes long.
        CaptainTsubasaFR.Source s = CaptainTsubasaFR.resolve(image(t[0], 5, 5));
        CaptainTsubasaFR.PatchData pd = new CaptainTsubasaFR.PatchData();
        CaptainTsubasaFR.Check c = CaptainTsubasaFR.verifyInput(s, pd, CaptainTsubasaFR.NO_OP);
        assertFalse(c.ok);
        assertTrue(c.message, c.message.startsWith("SHA-1 différent pour la piste 1"));
        // Once newCrc[1] equals the CRC of an all-zero track, the zeroed track 1 is reported as
        // already patched instead of as a SHA-1 mismatch.
        pd.newCrc[1] = zeroTrackCrc();
        c = CaptainTsubasaFR.verifyInput(s, pd, CaptainTsubasaFR.NO_OP);
        assertFalse(c.ok);
        assertTrue(c.message, c.message.startsWith("Cette image est déjà patchée (version USA"));
    }

    /**
     * CRC32 over SECTORS zeroed 2048-byte blocks, i.e. the user data of an all-zero track.
     */
    static long zeroTrackCrc() {
        CRC32 crc = new CRC32();
        byte[] zero = new byte[2048];
        for (int i = 0; i < CaptainTsubasaFR.SECTORS; i++) crc.update(zero);
        return crc.getValue();
    }

    @Test public void indexSplitsRunsAtSectorBoundaries() {
        byte[] a = filled(200, 1), b = filled(10, 2);
        // The base run covers 4000..4199 and the region run 4100..4109. Sector 1 spans 2048..4095,
        // so it receives only 4000..4095.
        Map<Integer, List<CaptainTsubasaFR.Piece>> m = CaptainTsubasaFR.index(
                Collections.singletonList(run(4000, a)), Collections.singletonList(run(4100, b)));
        assertEquals(1, m.get(1).size());
        CaptainTsubasaFR.Piece p = m.get(1).get(0);
        // 4000 - 2048 = 1952 and 4096 - 4000 = 96.
        assertEquals(1952, p.destOff);
        assertEquals(96, p.len);
        List<CaptainTsubasaFR.Piece> s2 = m.get(2);
        // In sector 2 the base piece starts at 0 with 4199 - 4096 + 1 = 104 bytes, taken from
        // source offset 96, and the region piece follows at 4100 - 4096 = 4.
        assertEquals(Arrays.asList(0, 104, 4), Arrays.asList(s2.get(0).destOff, s2.get(0).len, s2.get(1).destOff));
        assertSame(b, s2.get(1).src);
        assertEquals(96, s2.get(0).srcOff);
    }

    // ------------------------------------------------ sector EDC and P/Q parity, computed here

    static int gfMul(int a, int b) {
        int r = 0;
        // Shift-and-add multiplication in GF(2^8), reducing by 0x11d whenever the top bit of a
        // shifts out.
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) r ^= a;
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11d : 0);
        }
        return r;
    }

    /** Both syndromes of an RS codeword (sum, and Horner sum weighted by 2) must be zero. */
    static void assertCodeword(int[] w) {
        // plain is the syndrome at root 1 and weighted the syndrome at root 2, computed by
        // Horner's rule.
        int plain = 0, weighted = 0;
        for (int x : w) {
            plain ^= x;
            weighted = gfMul(weighted, 2) ^ x;
        }
        assertEquals(0, plain);
        assertEquals(0, weighted);
    }

    @Test public void fixSectorWritesEdcAndParityOfMode1Only() {
        byte[] s = new byte[2352];
        // Fills header and user data, bytes 12..2063, with a pattern. Byte 15 is the mode byte.
        for (int i = 12; i < 2064; i++) s[i] = (byte) (i * 31 + 7);
        s[15] = 2;
        byte[] mode2 = s.clone();
        CaptainTsubasaFR.fixSector(mode2);
        // A Mode 2 sector must come back byte for byte unchanged.
        assertArrayEquals(s, mode2);

        s[15] = 1;
        CaptainTsubasaFR.fixSector(s);
        // Bit-by-bit reflected CRC with zero start over bytes 0..2063. It must match the EDC
        // stored little-endian at 0x810.
        int crc = 0;
        for (int i = 0; i < 2064; i++) {
            crc ^= s[i] & 0xff;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xd8018001 : 0);
        }
        for (int k = 0; k < 4; k++) assertEquals((byte) (crc >>> (8 * k)), s[0x810 + k]);
        // ECMA-130 vectors over 16-bit words S(n) of bytes 12..2351, one codeword per byte half.
        for (int half = 0; half < 2; half++) {
            // Each of the 43 P columns takes 26 words 43 apart. The last two are parity words at
            // 1032..1117.
            for (int np = 0; np < 43; np++) {
                int[] w = new int[26];
                for (int mp = 0; mp < 26; mp++) w[mp] = s[12 + 2 * (43 * mp + np) + half] & 0xff;
                assertCodeword(w);
            }
            for (int nq = 0; nq < 26; nq++) {
                int[] w = new int[45];
                // Each of the 26 Q diagonals steps 44 words modulo 1118 for 43 words, then adds
                // its two parity words at 1118 + nq and 1144 + nq.
                for (int mq = 0; mq < 43; mq++) w[mq] = s[12 + 2 * ((44 * mq + 43 * nq) % 1118) + half] & 0xff;
                w[43] = s[12 + 2 * (1118 + nq) + half] & 0xff;
                w[44] = s[12 + 2 * (1144 + nq) + half] & 0xff;
                assertCodeword(w);
            }
        }
    }

    @Test public void patchTrack1PastesPiecesAndCopiesTheRest() throws Exception {
        File src = track("src.bin", CaptainTsubasaFR.T_SIZE[0]), dst = new File(tmp.getRoot(), "dst.bin");
        try (RandomAccessFile r = new RandomAccessFile(src, "rw")) {
            // Makes sector 1 a Mode 1 sector and marks a byte in sector 5 so the copied tail can
            // be checked.
            r.seek(2352 + 15);
            r.write(1);
            r.seek(2352 * 5 + 100);
            r.write(9);
        }
        CaptainTsubasaFR.PatchData pd = new CaptainTsubasaFR.PatchData();
        // The base run covers user bytes 2040..2055: the last 8 bytes of sector 0 and the first 8
        // of sector 1.
        pd.base.add(run(2040, filled(16, 7)));
        pd.region.add(Collections.<CaptainTsubasaFR.Run>emptyList());
        // A run of 8s at user offset 2050 in the second region list, which lands on bytes 2..3 of
        // sector 1.
        pd.region.add(Collections.singletonList(run(2050, filled(2, 8))));
        long crc = CaptainTsubasaFR.patchTrack1(src, dst, 1, pd, CaptainTsubasaFR.NO_OP, 0, 1);
        byte[] a = Files.readAllBytes(src.toPath()), b = Files.readAllBytes(dst.toPath());
        assertEquals(a.length, b.length);
        byte[] s0 = new byte[2352], s1 = new byte[2352];
        System.arraycopy(a, 0, s0, 0, 2352);
        System.arraycopy(a, 2352, s1, 0, 2352);
        // Sector 0 is expected with only the pasted 7s. Its mode byte is 0 and it is not passed
        // through fixSector.
        Arrays.fill(s0, 16 + 2040, 16 + 2048, (byte) 7);
        Arrays.fill(s1, 16, 16 + 8, (byte) 7);
        Arrays.fill(s1, 16 + 2, 16 + 4, (byte) 8);
        // Sector 1 is Mode 1, so its expected bytes include regenerated EDC and parity. The next
        // assert shows the EDC is nonzero.
        CaptainTsubasaFR.fixSector(s1);
        assertArrayEquals(s0, Arrays.copyOfRange(b, 0, 2352));
        assertArrayEquals(s1, Arrays.copyOfRange(b, 2352, 4704));
        assertNotEquals(0, s1[0x810] | s1[0x811] | s1[0x812] | s1[0x813]);
        assertArrayEquals(Arrays.copyOfRange(a, 4704, a.length), Arrays.copyOfRange(b, 4704, b.length));
        CRC32 c = new CRC32();
        // The returned CRC must be the CRC32 of the 2048 user bytes at offset 16 of every
        // 2352-byte output sector.
        for (int off = 0; off < b.length; off += 2352) c.update(b, off + 16, 2048);
        assertEquals(c.getValue(), crc);
    }

    @Test public void failedRunRemovesItsOutputAndFoldersAreNumbered() throws Exception {
        long[] t = CaptainTsubasaFR.T_SIZE;
        CaptainTsubasaFR.Source s = CaptainTsubasaFR.resolve(image(t[0], t[1], t[2]));
        File root = tmp.newFolder("out");
        File first = CaptainTsubasaFR.outputDir(root, 0);
        assertEquals("Captain Tsubasa FR - NTSC 60 Hz Japon", first.getName());
        try {
            // The full-size zero tracks cannot pass the final check, so run must throw.
            CaptainTsubasaFR.run(s, root, 0, true, false, CaptainTsubasaFR.NO_OP);
            fail("the placeholder patch data has the wrong CRC");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Contrôle final incorrect"));
        }
        // The failed run must leave the output root empty.
        assertEquals(0, root.list().length);
        assertTrue(first.mkdir());
        // Once the first name exists, outputDir appends " (2)".
        assertEquals("Captain Tsubasa FR - NTSC 60 Hz Japon (2)", CaptainTsubasaFR.outputDir(root, 0).getName());
        String cue = CaptainTsubasaFR.cueText("B");
        // The generated cue ends its FILE lines with CRLF.
        for (int i = 1; i <= 3; i++) assertTrue(cue.contains("FILE \"B (Track " + i + ").bin\" BINARY\r\n"));
    }
}
