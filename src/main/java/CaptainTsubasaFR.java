/*
 * Builds a patched copy of a three-track CD image. It loads a resource of replacement byte runs
 * and checks the source tracks against fixed sizes and SHA-1 digests. It then rewrites track 1
 * sector by sector with the common runs plus the runs for the chosen region, recomputing EDC and
 * Reed-Solomon parity on each touched sector. Tracks 2 and 3 are copied unchanged, and a new .cue
 * is written into a fresh folder. run drives this flow, called from cli when arguments are given
 * or from the Swing window built by gui, which does the hashing and writing on worker threads and
 * reports progress through the Progress callback.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CaptainTsubasaFR {

    static final String VERSION = "0.9 BETA";
    /**
     * Raw sector count of track 1: 74197 × 2352 = 174,511,344, which is exactly T_SIZE[0], so a
     * track of the right size always holds whole sectors.
     */
    static final int SECTORS = 74197;
    /**
     * Only these two codes are accepted on the command line; their position gives the region index
     * 0 or 1, which also indexes REG_LABEL, REG_FOLDER, PatchData.newCrc and PatchData.region.
     */
    static final String[] REG_CODE = {"J","U"};
    static final String[] REG_LABEL = {
        "Japon (NTSC-J, 60 Hz)", "USA (NTSC, 60 Hz)", "Europe (PAL, 50 Hz)"};
    static final String[] REG_FOLDER = {
        "NTSC 60 Hz Japon", "NTSC 60 Hz USA", "PAL 50 Hz Europe"};
    /**
     * Expected byte length of each source track; their sum, 217,534,128, sizes the progress bar
     * and the free-space check in run.
     */
    static final long[] T_SIZE = {174_511_344, 18_296_208, 24_726_576};
    /**
     * Lowercase hex SHA-1 of each unmodified source track, compared as strings with the output of
     * hex, which also prints lowercase.
     */
    static final String[] T_SHA1 = {
        "f2d3094e34d1492066f7ae5a08e22675c9064bd8",
        "493a4ed583a8e32f34e75c4163914fdc49e206ff",
        "2308a0c28c265456fc3c8ea792a6a60d70102b71"};
    static final String OUT_NAME = "Captain Tsubasa FR";

    /**
     * Replacement bytes placed at a byte offset into the user-data stream of track 1, where each
     * sector contributes 2048 bytes and headers and parity are not counted, as index() splits it.
     */
    static class Run { int offset; byte[] data; }

    /**
     * newCrc[i] is the CRC-32 over the user data of every track 1 sector once the base runs and
     * the runs of region i are applied; base applies to every region.
     */
    static class PatchData {
        long[] newCrc = new long[3];
        List<Run> base = new ArrayList<>();
        List<List<Run>> region = new ArrayList<>();
    }

    /**
     * Reads the patch resource as big-endian fields: a 4-byte tag, an int that is ignored, a
     * sector count that must equal SECTORS, another ignored int, three CRCs, the base run list and
     * then three region run lists in order. A short resource ends in EOFException from the
     * DataInputStream reads.
     */
    static PatchData load() throws IOException {
        PatchData p = new PatchData();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                CaptainTsubasaFR.class.getResourceAsStream("/patch.bin"), 65536))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            // Latin-1 maps each byte to one char, so the four tag bytes compare one for one with
            // the literal.
            if (!new String(magic, "ISO-8859-1").equals("CTFR"))
                throw new IOException("Données du patch invalides.");
            in.readInt();
            if (in.readInt() != SECTORS) throw new IOException("Données du patch invalides.");
            in.readInt();
            // Masking turns the signed int into the unsigned value that CRC32.getValue returns, so
            // a stored -1 compares equal to 4294967295.
            for (int i = 0; i < 3; i++) p.newCrc[i] = in.readInt() & 0xffffffffL;
            p.base = readRuns(in);
            for (int i = 0; i < 3; i++) p.region.add(readRuns(in));
        }
        return p;
    }

    /**
     * A run list is a count followed, for each run, by its offset, its length and that many data
     * bytes; a negative length makes the array allocation throw NegativeArraySizeException.
     */
    static List<Run> readRuns(DataInputStream in) throws IOException {
        int n = in.readInt();
        List<Run> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Run r = new Run();
            r.offset = in.readInt();
            r.data = new byte[in.readInt()];
            in.readFully(r.data);
            list.add(r);
        }
        return list;
    }

    // EDC CD-ROM standard (CRC-32, polynome inverse 0xD8018001)
    static final int[] EDC = new int[256];
    // Tables du code Reed-Solomon P/Q (corps GF(2^8), polynome 0x11d)
    static final int[] ECC_FWD = new int[256], ECC_BWD = new int[256];
    static {
        // ECC_FWD[i] is i multiplied by 2 in GF(2^8) reduced by 0x11d. ECC_BWD inverts the map i
        // -> i ^ 2i, that is multiplication by 3, so ECC_BWD[x] yields x divided by 3. EDC[i] is
        // the right-shifting CRC table entry for byte i.
        for (int i = 0; i < 256; i++) {
            // Worked example: i = 0x80 gives 0x100 ^ 0x11d = 0x1d, so ECC_FWD[0x80] = 0x1d, and
            // ECC_BWD[0x80 ^ 0x1d] = ECC_BWD[0x9d] = 0x80.
            int sh = (i << 1) ^ ((i & 0x80) != 0 ? 0x11d : 0);
            ECC_FWD[i] = sh & 0xff;
            ECC_BWD[(i ^ sh) & 0xff] = i;
            int c = i;
            for (int k = 0; k < 8; k++) c = (c >>> 1) ^ ((c & 1) != 0 ? 0xd8018001 : 0);
            EDC[i] = c;
        }
    }

    /**
     * Computes one Reed-Solomon parity pass over the bytes from s[start], treated as `major`
     * codewords of `minor` symbols each. ecc_a is a Horner sum multiplied by 2 after every symbol,
     * ecc_b a plain XOR sum, and the two are solved for the pair of parity bytes stored at dst+m
     * and dst+m+major. fixSector calls it once for P and once for Q.
     */
    static void eccBlock(byte[] s, int start, int major, int minor, int majorMult, int minorInc, int dst) {
        int size = major * minor;
        for (int m = 0; m < major; m++) {
            // Even and odd codewords share a start column and take alternate bytes. For P
            // (majorMult 2), m = 3 starts at 1×2+1 = 3 and steps 86 bytes: 3, 89, 175 … up to
            // 1981.
            int idx = (m >> 1) * majorMult + (m & 1);
            int ecc_a = 0, ecc_b = 0;
            for (int j = 0; j < minor; j++) {
                int temp = s[start + idx] & 0xff;
                idx += minorInc;
                // The index wraps modulo the area size so Q codewords, which step 88, run
                // diagonally. With Q's size of 52×43 = 2236, an index reaching 2236 or more
                // restarts near the beginning.
                if (idx >= size) idx -= size;
                ecc_a ^= temp;
                ecc_b ^= temp;
                ecc_a = ECC_FWD[ecc_a];
            }
            // Solves for the first parity symbol from the weighted and plain sums; the second is
            // then that symbol XOR the plain sum.
            ecc_a = ECC_BWD[ECC_FWD[ecc_a] ^ ecc_b];
            s[dst + m] = (byte) ecc_a;
            s[dst + m + major] = (byte) (ecc_a ^ ecc_b);
        }
    }

    /**
     * Recomputes the error-detection and correction fields of a standard 2352-byte Mode 1 sector
     * after its user data changed; any sector whose mode byte (offset 15) is not 1 is left as
     * read. The EDC covers bytes 0-2063 and is stored little-endian at 0x810, then 8 zero bytes
     * follow. P parity (86×2 = 172 bytes at 0x81c) is computed from offset 12 over 2064 bytes, so
     * it includes the EDC. Q parity (52×2 = 104 bytes at 0x8c8, ending at 2352) covers 2236 bytes
     * including P. The EDC therefore has to be written before P, and P before Q.
     */
    static void fixSector(byte[] s) {
        if (s[15] != 1) return;
        int crc = 0;
        // Right-shifting CRC, starting at 0, with no final inversion.
        for (int i = 0; i < 2064; i++) crc = (crc >>> 8) ^ EDC[(crc ^ (s[i] & 0xff)) & 0xff];
        s[0x810] = (byte) crc;
        s[0x811] = (byte) (crc >>> 8);
        s[0x812] = (byte) (crc >>> 16);
        s[0x813] = (byte) (crc >>> 24);
        Arrays.fill(s, 0x814, 0x81c, (byte) 0);
        eccBlock(s, 12, 86, 24, 2, 86, 0x81c);
        eccBlock(s, 12, 52, 43, 86, 88, 0x8c8);
    }

    /**
     * cue stays null when a .bin was chosen; resolve fills every entry of tracks with an existing
     * file. dir() is the folder of track 1 and serves as the default output root.
     */
    static class Source {
        File cue;
        File[] tracks = new File[3];
        String displayName() { return cue != null ? cue.getName() : tracks[0].getName(); }
        File dir() { return tracks[0].getAbsoluteFile().getParentFile(); }
    }

    // Nom "Base (Track 1).ext" -> la meme base avec le numero de piste demande
    static String trackName(String name, int i) {
        // Example: "Game (Track 1).bin" with i = 2 gives "Game (Track 2).bin"; k + 9 skips the
        // nine characters of "(Track 1)". Only the first occurrence is replaced, and a name
        // without the marker yields null.
        int k = name.indexOf("(Track 1)");
        return k < 0 ? null : name.substring(0, k) + "(Track " + i + ")" + name.substring(k + 9);
    }

    /**
     * Turns a chosen .cue or track-1 .bin into the three track files, both resolved against the
     * folder of the chosen file. The extension test is case-insensitive, but the "(Track 1)"
     * marker for a .bin must match exactly. For a .cue, every FILE line counts as one track: only
     * the first three are stored, and any total other than three is rejected. Whichever way the
     * tracks were found, each must exist as a regular file or an IOException names the first
     * missing track.
     */
    static Source resolve(File f) throws IOException {
        Source s = new Source();
        String name = f.getName().toLowerCase();
        if (name.endsWith(".cue")) {
            if (!f.isFile()) throw new IOException("Fichier introuvable.");
            s.cue = f;
            int n = 0;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // The file name is taken between the first and the last double quote, which
                    // drops trailing words such as BINARY.
                    int a = line.indexOf('"'), b = line.lastIndexOf('"');
                    if (line.toUpperCase().startsWith("FILE") && a >= 0 && b > a) {
                        if (n < 3) s.tracks[n] = new File(f.getAbsoluteFile().getParentFile(),
                                line.substring(a + 1, b));
                        n++;
                    }
                }
            }
            // A fourth FILE line still increments n without being stored, so a cue with four or
            // more files is refused here rather than silently truncated.
            if (n != 3)
                throw new IOException("Ce .cue ne contient pas 3 pistes : ce n'est pas l'image de Captain Tsubasa (Japan).");
        } else if (name.endsWith(".bin")) {
            for (int i = 0; i < 3; i++) {
                String tn = trackName(f.getName(), i + 1);
                if (tn == null)
                    throw new IOException("Choisissez le fichier .cue de Captain Tsubasa (Japan).");
                s.tracks[i] = new File(f.getAbsoluteFile().getParentFile(), tn);
            }
        } else throw new IOException("Choisissez le fichier .cue de Captain Tsubasa (Japan).");
        for (int i = 0; i < 3; i++)
            if (!s.tracks[i].isFile())
                throw new IOException("Fichier introuvable pour la piste " + (i + 1)
                        + " : " + s.tracks[i].getName());
        return s;
    }

    /**
     * Two hex digits per byte. For a Byte argument, %x formats the unsigned value, so -1 prints as
     * ff and never as a longer signed form.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * SHA-1 must be provided by every Java platform, so the checked exception is only rewrapped as
     * unchecked.
     */
    static MessageDigest sha1() {
        try { return MessageDigest.getInstance("SHA-1"); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until n bytes are in b,
     * which must hold at least n. An end of stream before that throws EOFException.
     */
    static void readFully(InputStream in, byte[] b, int n) throws IOException {
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new EOFException("Fichier tronqué.");
            off += r;
        }
    }

    /**
     * ok is true only when all three tracks matched; message then holds a status word, otherwise
     * the reason for refusal.
     */
    static class Check { boolean ok; String message; }

    /**
     * done and total are byte counts of the whole job, not of one step, and msg is the status line
     * to show.
     */
    interface Progress { void update(long done, long total, String msg); }

    /**
     * Checks every track's length before hashing it, so a wrong size fails without reading the
     * file. It then hashes each track fully, and for track 1 it also runs a CRC over the user data
     * of each sector. When track 1's digest differs, that CRC is compared with the three newCrc
     * values to tell an already patched image from a foreign one. It returns at the first failing
     * track; IOException means only that reading failed.
     */
    static Check verifyInput(Source src, PatchData pd, Progress prog) throws IOException {
        Check r = new Check();
        long total = 0;
        for (long v : T_SIZE) total += v;
        long done = 0;
        for (int ti = 0; ti < 3; ti++) {
            File f = src.tracks[ti];
            if (f.length() != T_SIZE[ti]) {
                r.message = "La piste " + (ti + 1) + " n'a pas la taille attendue ("
                        + f.length() + " octets au lieu de " + T_SIZE[ti]
                        + ").\nIl faut l'image officielle Captain Tsubasa (Japan), non modifiée.";
                return r;
            }
            MessageDigest md = sha1();
            CRC32 crc = new CRC32();
            // The buffer holds 128 whole raw sectors. Track 1 is 74197 sectors = 579 × 128 + 85,
            // so even its last chunk of 85 sectors has no partial sector and the CRC loop covers
            // every one.
            byte[] buf = new byte[2352 * 128];
            try (InputStream in = new BufferedInputStream(new FileInputStream(f), 1 << 20)) {
                long rem = f.length();
                while (rem > 0) {
                    int n = (int) Math.min(buf.length, rem);
                    readFully(in, buf, n);
                    md.update(buf, 0, n);
                    if (ti == 0) for (int off = 0; off + 2352 <= n; off += 2352)
                        crc.update(buf, off + 16, 2048);
                    rem -= n;
                    done += n;
                    prog.update(done, total, "Vérification de l'image…");
                }
            }
            if (!hex(md.digest()).equals(T_SHA1[ti])) {
                // Only track 1 can prove the image was patched before; a mismatch on tracks 2 or 3
                // always gets the generic message.
                if (ti == 0) for (int j = 0; j < 3; j++)
                    if (crc.getValue() == pd.newCrc[j]) {
                        r.message = "Cette image est déjà patchée (version " + REG_LABEL[j]
                                + ").\nUtilisez l'image d'origine, non modifiée.";
                        return r;
                    }
                r.message = "SHA-1 différent pour la piste " + (ti + 1)
                        + " : ce n'est pas Captain Tsubasa (Japan) d'origine, ou l'image a été modifiée.";
                return r;
            }
        }
        r.ok = true;
        r.message = "reconnu";
        return r;
    }

    /**
     * One slice of a Run confined to a single sector: len bytes from src[srcOff] go to user-data
     * offset destOff of that sector. src is the run's own array, held without a copy.
     */
    static class Piece {
        int destOff; byte[] src; int srcOff, len;
        Piece(int destOff, byte[] src, int srcOff, int len) {
            this.destOff = destOff;
            this.src = src;
            this.srcOff = srcOff;
            this.len = len;
        }
    }

    // secteur de la piste 1 -> liste des morceaux a coller (patch commun + patch de la region)
    static Map<Integer, List<Piece>> index(List<Run> base, List<Run> region) {
        // Worked example: a run at offset 4000 with 200 bytes gives sector 1 with sOff 1952 and n
        // = min(96, 200) = 96, then sector 2 with sOff 0 and the remaining 104 bytes. The sum is
        // done in long so offset plus position cannot overflow int. Base pieces are listed before
        // region pieces for a sector, so where they overlap, the region bytes are copied last and
        // stay.
        Map<Integer, List<Piece>> map = new HashMap<>();
        for (List<Run> runs : Arrays.asList(base, region))
            for (Run r : runs)
                for (int off = 0; off < r.data.length; ) {
                    long a = (long) r.offset + off;
                    int sector = (int) (a / 2048), sOff = (int) (a % 2048);
                    int n = Math.min(2048 - sOff, r.data.length - off);
                    map.computeIfAbsent(sector, k -> new ArrayList<>())
                            .add(new Piece(sOff, r.data, off, n));
                    off += n;
                }
        return map;
    }

    /**
     * Streams exactly SECTORS raw sectors from the source to the destination, which is created or
     * truncated. Pieces are pasted at 16 + destOff so that they land in the user data, and
     * fixSector runs only on sectors that received a piece; the others are written byte for byte.
     * The returned CRC over every sector's user data lets run compare the result with
     * newCrc[region].
     */
    static long patchTrack1(File srcFile, File dstFile, int region, PatchData pd,
            Progress prog, long done0, long total) throws IOException {
        Map<Integer, List<Piece>> patches = index(pd.base, pd.region.get(region));
        CRC32 crc = new CRC32();
        byte[] sector = new byte[2352];
        try (InputStream in = new BufferedInputStream(new FileInputStream(srcFile), 1 << 20);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(dstFile), 1 << 20)) {
            for (int i = 0; i < SECTORS; i++) {
                readFully(in, sector, 2352);
                List<Piece> ps = patches.get(i);
                if (ps != null) {
                    for (Piece p : ps) System.arraycopy(p.src, p.srcOff, sector, 16 + p.destOff, p.len);
                    fixSector(sector);
                }
                crc.update(sector, 16, 2048);
                out.write(sector);
                // Progress is posted every 512 sectors (at sectors 0, 512, 1024 …) to limit
                // callbacks. i × 2352 counts the bytes written before sector i.
                if (i % 512 == 0) prog.update(done0 + (long) i * 2352, total, "Écriture de la piste 1…");
            }
        }
        return crc.getValue();
    }

    /**
     * Copies a track while hashing exactly the bytes read, then compares the digest with the
     * original's. A source that changed after verification therefore makes creation fail, and run
     * then deletes the output. track is 1-based, both for the message and for indexing T_SHA1.
     */
    static void copyTrack(File src, File dst, int track, Progress prog, long done0, long total) throws IOException {
        MessageDigest md = sha1();
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 1 << 20)) {
            long copied = 0;
            int n;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
            // loop ends only at the end of the file.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                copied += n;
                prog.update(done0 + copied, total, "Écriture de la piste " + track + "…");
            }
        }
        if (!hex(md.digest()).equals(T_SHA1[track - 1]))
            throw new IOException("La piste " + track + " lue ne correspond pas à l'original.");
    }

    /**
     * Re-reads the files just written. Track 1 must have the exact expected length and its sector
     * user-data CRC must equal expectedCrc; tracks 2 and 3 must still match their original SHA-1.
     * done starts at done0 so the bar keeps moving forward from the earlier steps of run.
     */
    static void verifyOutput(File[] files, long expectedCrc, Progress prog,
            long done0, long total) throws IOException {
        long done = done0;
        for (int ti = 0; ti < 3; ti++) {
            MessageDigest md = sha1();
            CRC32 crc = new CRC32();
            byte[] buf = new byte[2352 * 128];
            try (InputStream in = new BufferedInputStream(new FileInputStream(files[ti]), 1 << 20)) {
                long rem = files[ti].length();
                if (ti == 0 && rem != T_SIZE[0])
                    throw new IOException("Taille incorrecte pour la piste 1 créée.");
                while (rem > 0) {
                    int n = (int) Math.min(buf.length, rem);
                    readFully(in, buf, n);
                    md.update(buf, 0, n);
                    if (ti == 0) for (int off = 0; off + 2352 <= n; off += 2352)
                        crc.update(buf, off + 16, 2048);
                    rem -= n;
                    done += n;
                    prog.update(done, total, "Vérification des fichiers créés…");
                }
            }
            boolean ok = (ti == 0) ? crc.getValue() == expectedCrc : hex(md.digest()).equals(T_SHA1[ti]);
            if (!ok) throw new IOException("Contrôle final incorrect pour la piste " + (ti + 1) + ".");
        }
    }

    /**
     * Builds the cue sheet with CRLF line ends: one Mode 1 data track and two audio tracks, each
     * in its own file. Index times are minutes:seconds:frames at 75 frames per second, so 00:02:00
     * is 150 frames and 00:01:74 is 149 frames into the file.
     */
    static String cueText(String base) {
        return "CATALOG 0000000000000\r\n"
                + "FILE \"" + base + " (Track 1).bin\" BINARY\r\n"
                + "  TRACK 01 MODE1/2352\r\n"
                + "    INDEX 01 00:00:00\r\n"
                + "FILE \"" + base + " (Track 2).bin\" BINARY\r\n"
                + "  TRACK 02 AUDIO\r\n"
                + "    INDEX 00 00:00:00\r\n"
                + "    INDEX 01 00:02:00\r\n"
                + "FILE \"" + base + " (Track 3).bin\" BINARY\r\n"
                + "  TRACK 03 AUDIO\r\n"
                + "    INDEX 00 00:00:00\r\n"
                + "    INDEX 01 00:01:74\r\n";
    }

    /**
     * Picks the first free folder name: OUT_NAME, " - " and the region folder label, then the same
     * name with " (2)", " (3)" and so on appended. It does not create the folder; run does that
     * with mkdir.
     */
    static File outputDir(File root, int region) {
        String name = OUT_NAME + " - " + REG_FOLDER[region];
        File d = new File(root, name);
        int i = 2;
        while (d.exists()) d = new File(root, name + " (" + i++ + ")");
        return d;
    }

    /**
     * Sum of the three track sizes, 217,534,128 bytes.
     */
    static long totalSize() { long t = 0; for (long v : T_SIZE) t += v; return t; }

    /**
     * Progress sink for the command line, which prints only the final result.
     */
    static final Progress NO_OP = (d, t, m) -> {};

    // Flux complet : verif -> dossier -> piste 1 patchee + pistes recopiees + .cue
    static File run(Source src, File rootDir, int region, boolean fullVerify,
            boolean reverify, Progress prog) throws IOException {
        PatchData pd = load();
        // One pass over all track bytes per stage: an optional re-check, the write, and an
        // optional final check. With both flags set, the total is 3 × 217,534,128 bytes, and done0
        // moves forward by one pass after each stage.
        long total = totalSize() * ((reverify ? 1 : 0) + 1 + (fullVerify ? 1 : 0));
        long done0 = 0;
        if (reverify) {
            // verifyInput reports against its own single-pass total, so t is replaced by the total
            // of the whole job to keep one continuous bar.
            Check c = verifyInput(src, pd, (d, t, m) -> prog.update(d, total, m));
            if (!c.ok) throw new IOException(c.message);
            done0 += totalSize();
        }
        // The output root is created if missing; if it exists but is a file, mkdirs fails and the
        // error is raised.
        if (!rootDir.isDirectory() && !rootDir.mkdirs())
            throw new IOException("Impossible de créer le dossier de sortie.");
        // Needs room for all three tracks plus a 16 MiB margin: 16 << 20 = 16,777,216 bytes.
        if (rootDir.getUsableSpace() < totalSize() + (16 << 20))
            throw new IOException("Espace disque insuffisant : libérez de la place ou changez le dossier de sortie.");
        File outDir = outputDir(rootDir, region);
        // mkdir fails if the name chosen by outputDir has since been taken, so an existing folder
        // is never written into.
        if (!outDir.mkdir()) throw new IOException("Impossible de créer le dossier : " + outDir.getName());
        File[] files = new File[3];
        File cue = new File(outDir, OUT_NAME + ".cue");
        for (int i = 0; i < 3; i++) files[i] = new File(outDir, OUT_NAME + " (Track " + (i + 1) + ").bin");
        try {
            // The CRC of the written track 1 must equal the stored value for the region before the
            // other tracks are copied.
            if (patchTrack1(src.tracks[0], files[0], region, pd, prog, done0, total) != pd.newCrc[region])
                throw new IOException("Contrôle final incorrect : le fichier produit a été supprimé.");
            done0 += T_SIZE[0];
            copyTrack(src.tracks[1], files[1], 2, prog, done0, total);
            done0 += T_SIZE[1];
            copyTrack(src.tracks[2], files[2], 3, prog, done0, total);
            done0 += T_SIZE[2];
            // The .cue is written only after all three tracks are in place, and it uses the same
            // base name as the .bin files named above.
            Files.write(cue.toPath(), cueText(OUT_NAME).getBytes(StandardCharsets.UTF_8));
            if (fullVerify) verifyOutput(files, pd.newCrc[region], prog, done0, total);
        } catch (IOException | RuntimeException ex) {
            // Removes whatever of the three tracks, the cue and the folder exists, then rethrows.
            // File.delete just returns false for a file not yet created, and the folder delete
            // succeeds only once the folder is empty.
            for (File f : files) f.delete();
            cue.delete();
            outDir.delete();
            throw ex;
        }
        // The final update reports done equal to total, so listeners reach 100 %.
        prog.update(total, total, "Terminé");
        return outDir;
    }

    // ---------------------------------------------------------------- CLI

    static void cli(String[] args) {
        // Arguments: -r/--region takes the next word, uppercased, and -o/--out takes the next word
        // as the output root. --no-verify skips the final check of the written files, and any
        // other word is the input path, the last one winning. The input is always re-verified
        // (reverify true) because nothing checked it earlier.
        String region = "J";
        File path = null, out = null;
        boolean verif = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-r") || args[i].equals("--region")) region = args[++i].toUpperCase();
            else if (args[i].equals("-o") || args[i].equals("--out")) out = new File(args[++i]);
            else if (args[i].equals("--no-verify")) verif = false;
            else path = new File(args[i]);
        }
        int reg = Arrays.asList(REG_CODE).indexOf(region);
        // With no input path or a region code other than J or U, only the usage text is printed.
        if (path == null || reg < 0) {
            System.out.println("Usage : java -jar CaptainTsubasaFR.jar [-r J|U] [-o dossier_de_sortie] [--no-verify] \"Captain Tsubasa (Japan).cue\"");
            System.out.println("  J = Japon (60 Hz), U = USA (60 Hz). Sans argument : interface graphique.");
            return;
        }
        try {
            Source src = resolve(path);
            // Without -o, output goes beside the source tracks.
            if (out == null) out = src.dir();
            File outDir = run(src, out, reg, verif, true, NO_OP);
            System.out.println("Terminé : " + outDir.getPath() + " (" + REG_LABEL[reg] + ")");
        } catch (IOException e) {
            System.out.println("Erreur : " + e.getMessage());
            // A non-zero exit status reports the failure to scripts.
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- UI

    static final Color BG = new Color(0x15151d), PANEL = new Color(0x1b1b26),
            WHITE = new Color(0xf2f2f6), GREY = new Color(0xa4a4b4),
            RED = new Color(0xd9363e), ORANGE = new Color(0xe8a21e),
            GOLD = new Color(0xf4c430), GREEN = new Color(0x3fae49), OKGREEN = new Color(0x56d364);

    /**
     * Smooth shapes and text, and bicubic filtering for scaled images, applied by every custom
     * painter below.
     */
    static void setupRendering(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    static Font font(int style, float size) {
        // The Font constructor takes only an int size, so the font is built at size 1 and derived
        // to the float size, which allows sizes such as 12.5.
        return new Font("SansSerif", style, 1).deriveFont(style, size);
    }

    /**
     * Sections use a null layout, so every label gets absolute bounds; top alignment keeps
     * multi-line HTML text starting at the top edge.
     */
    static JLabel label(String t, Color c, float size, int style, int x, int y, int w, int h) {
        JLabel l = new JLabel(t);
        l.setForeground(c);
        l.setFont(font(style, size));
        l.setBounds(x, y, w, h);
        l.setVerticalAlignment(SwingConstants.TOP);
        return l;
    }

    // Panneau rond avec titre integre dans le bord
    static class Section extends JPanel {
        final String title;
        final Color col;
        Section(String title, Color col, int x, int y, int w, int h) {
            this.title = title;
            this.col = col;
            setLayout(null);
            setOpaque(false);
            setBounds(x, y, w, h);
        }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            setupRendering(g2);
            g2.setColor(PANEL);
            g2.fill(new RoundRectangle2D.Float(1, 9, getWidth() - 2, getHeight() - 10, 8, 8));
            g2.setColor(col);
            g2.setStroke(new BasicStroke(2));
            g2.draw(new RoundRectangle2D.Float(1, 9, getWidth() - 2, getHeight() - 10, 8, 8));
            g2.setFont(font(Font.BOLD, 13));
            int tw = g2.getFontMetrics().stringWidth(title);
            g2.setColor(BG);
            g2.fillRect(10, 0, tw + 12, 18);
            g2.setColor(col);
            g2.drawString(title, 16, 14);
            g2.dispose();
        }
    }

    /**
     * Paints its own rounded background instead of the look and feel's. over is set and cleared by
     * the mouse listener to brighten the colour on hover, and disabled buttons always draw in
     * fixed greys.
     */
    static class Btn extends JButton {
        final Color base;
        boolean over;
        Btn(String t, Color c) {
            super(t);
            base = c;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(WHITE);
            setFont(font(Font.BOLD, 14));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { over = true; repaint(); }
                public void mouseExited(MouseEvent e) { over = false; repaint(); }
            });
        }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            setupRendering(g2);
            g2.setColor(!isEnabled() ? new Color(0x3a3a48) : over ? base.brighter() : base);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
            g2.setFont(getFont());
            g2.setColor(isEnabled() ? getForeground() : new Color(0x80808c));
            FontMetrics fm = g2.getFontMetrics();
            String txt = getText();
            // Centres the text: x from the string width, and the baseline at (height + ascent −
            // descent) / 2. With height 46, ascent 14 and descent 4, the baseline is 28, which
            // puts the glyphs in the vertical middle.
            g2.drawString(txt, (getWidth() - fm.stringWidth(txt)) / 2,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }

    // pastille or: rond (radio) ou carre coche (checkbox sombre)
    static class MarkIcon implements Icon {
        /**
         * An 18×18 icon that reads the selection state from the button it is painted for, so the
         * same class serves as both normal and selected icon. It may be installed only on an
         * AbstractButton, because of the cast.
         */
        final boolean radio;
        MarkIcon(boolean radio) { this.radio = radio; }
        public int getIconWidth() { return 18; }
        public int getIconHeight() { return 18; }
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            setupRendering(g2);
            AbstractButton b = (AbstractButton) c;
            g2.setColor(GOLD);
            g2.setStroke(new BasicStroke(2));
            if (radio) {
                g2.drawOval(x + 1, y + 1, 15, 15);
                if (b.isSelected()) g2.fillOval(x + 5, y + 5, 8, 8);
            } else {
                g2.draw(new RoundRectangle2D.Float(x + 1, y + 1, 15, 15, 4, 4));
                if (b.isSelected()) {
                    g2.fill(new RoundRectangle2D.Float(x + 1, y + 1, 16, 16, 4, 4));
                    g2.setColor(BG);
                    g2.setStroke(new BasicStroke(2.2f));
                    g2.drawLine(x + 4, y + 9, x + 7, y + 13);
                    g2.drawLine(x + 7, y + 13, x + 14, y + 5);
                }
            }
            g2.dispose();
        }
    }

    // barre de progression arrondie
    static class Bar extends JComponent {
        /**
         * value is a percentage from 0 to 100, and the green fill width is getWidth() × value /
         * 100.
         */
        int value;
        String text = "";
        Bar() { setPreferredSize(new Dimension(100, 14)); }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            setupRendering(g2);
            g2.setColor(new Color(0x0f0f15));
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
            g2.setColor(GREEN);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() * value / 100f, getHeight(), 6, 6));
            g2.dispose();
        }
    }

    // banniere: image affichee a gauche, fondu vers le sombre, encadre or
    static class Header extends JPanel {
        /**
         * The banner is drawn at the left, 3 × (h − 6) wide. With the window's 170 px header, this
         * is 3 × 164 = 492, the width gui scales the image to. A gradient over the banner's right
         * edge fades it into the panel colour. The text is centred in the remaining width: tx =
         * 498, tw = 968 − 498 − 8 = 462.
         */
        final Image banner;
        Header(Image banner) {
            this.banner = banner;
            setOpaque(false);
        }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            setupRendering(g2);
            int w = getWidth(), h = getHeight();
            g2.setColor(new Color(0x1e1a18));
            g2.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 18, 18));
            Shape clip = g2.getClip();
            int iw = 3 * (h - 6);
            // The rounded clip keeps the banner and the fade inside the inner border; the saved
            // clip is restored before the gold border is drawn.
            g2.setClip(new RoundRectangle2D.Float(3, 3, w - 6, h - 6, 16, 16));
            if (banner != null) g2.drawImage(banner, 3, 3, iw, h - 6, null);
            g2.setPaint(new GradientPaint(iw - 40, 0, new Color(0, 0, 0, 0), iw + 6, 0, new Color(0x1e1a18)));
            g2.fillRect(iw - 40, 3, 60, h - 6);
            g2.setClip(clip);
            g2.setColor(GOLD);
            g2.setStroke(new BasicStroke(2.5f));
            g2.draw(new RoundRectangle2D.Float(1.5f, 1.5f, w - 3, h - 3, 18, 18));
            int tx = iw + 6, tw = w - tx - 8;
            center(g2, "MEGA-CD  •  SEGA CD", font(Font.BOLD, 18), new Color(0xcfd0ee), tx + tw / 2, 38, false);
            center(g2, "TRADUCTION", font(Font.BOLD | Font.ITALIC, 46), WHITE, tx + tw / 2, 84, true);
            center(g2, "FRANÇAISE", font(Font.BOLD | Font.ITALIC, 46), WHITE, tx + tw / 2, 128, true);
            g2.setColor(GOLD);
            g2.fillRect(tx + tw / 2 - 150, 138, 300, 2);
            center(g2, "PATCHER  QX41 / COLLECTIF BRUME NORD", font(Font.BOLD | Font.ITALIC, 17), GOLD, tx + tw / 2, 160, false);
            g2.dispose();
        }
        /**
         * Centres t on cx. The optional black shadow is drawn 3 px down and right first, so the
         * coloured text covers it.
         */
        void center(Graphics2D g2, String t, Font f, Color c, int cx, int y, boolean shadow) {
            g2.setFont(f);
            int x = cx - g2.getFontMetrics().stringWidth(t) / 2;
            if (shadow) {
                g2.setColor(Color.BLACK);
                g2.drawString(t, x + 3, y + 3);
            }
            g2.setColor(c);
            g2.drawString(t, x, y);
        }
    }

    /**
     * Folder last used in the open dialog, also the fallback start folder for the output chooser.
     * While it is null, JFileChooser opens in its default folder.
     */
    static File lastDir;

    /**
     * Any argument selects the command line and no window is created. Failure to set the look and
     * feel is ignored, and the window is built on the event dispatch thread.
     */
    public static void main(String[] a) throws Exception {
        if (a.length >= 1) {
            cli(a);
            return;
        }
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
        SwingUtilities.invokeLater(CaptainTsubasaFR::gui);
    }

    /**
     * Builds a fixed 1000×784 window with null-layout sections and wires its actions. Mutable
     * state lives in one-element arrays so the lambdas can change it. busy blocks a new selection
     * or creation while a worker thread hashes or writes. Every change to the widgets is made on
     * the event thread, with workers posting back through invokeLater.
     */
    static void gui() {
        JFrame frame = new JFrame("Captain Tsubasa FR – Collectif Brume Nord – Patcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel page = new JPanel(null);
        page.setBackground(BG);
        page.setPreferredSize(new Dimension(1000, 784));

        Image banner = null, sig = null;
        // One image feeds both the 492×164 banner and a 120×40 thumbnail. If it is missing or
        // unreadable, both stay null and the window is shown without them.
        try {
            BufferedImage bi = ImageIO.read(CaptainTsubasaFR.class.getResourceAsStream("/banner.jpg"));
            banner = bi.getScaledInstance(492, 164, Image.SCALE_SMOOTH);
            sig = bi.getScaledInstance(120, 40, Image.SCALE_SMOOTH);
        } catch (Exception ignored) {}

        Header head = new Header(banner);
        head.setBounds(16, 12, 968, 170);
        page.add(head);

        // ---- Section 1 : selection de l'image ----
        final int Y1 = 194;
        Section s1 = new Section("1. SÉLECTION DE L'IMAGE OFFICIELLE", RED, 16, Y1, 968, 112);
        page.add(s1);
        Btn btnOpen = new Btn("Choisir le .cue de Captain Tsubasa (Japan)", new Color(0xdc3b43));
        btnOpen.setBounds(20, 34, 320, 46);
        s1.add(btnOpen);
        s1.add(label("Fichier sélectionné :", WHITE, 13, Font.BOLD, 366, 28, 140, 20));
        s1.add(label("Taille :", WHITE, 13, Font.BOLD, 366, 52, 140, 20));
        s1.add(label("Statut :", WHITE, 13, Font.BOLD, 366, 76, 140, 20));
        JLabel lblFile = label("—", WHITE, 13, Font.PLAIN, 520, 28, 300, 20);
        JLabel lblSize = label("—", WHITE, 13, Font.PLAIN, 520, 52, 300, 20);
        JLabel lblStatus = label("Aucune image sélectionnée", GREY, 13, Font.PLAIN, 520, 76, 420, 20);
        s1.add(lblFile);
        s1.add(lblSize);
        s1.add(lblStatus);
        if (sig != null) {
            JLabel lblSig = new JLabel(new ImageIcon(sig));
            lblSig.setBounds(838, 34, 120, 40);
            s1.add(lblSig);
        }

        // ---- Section 2 : ce qui a ete fait ----
        final int Y2 = 318, H2 = 296;
        Section s2 = new Section("2. CE QUI A ÉTÉ FAIT", ORANGE, 16, Y2, 400, H2);
        page.add(s2);
        s2.add(label("<html>" +
                "<font color='#f4c430'><b>Traduction française (version bêta) :</b></font><br>" +
                "• Menus, dialogues et textes du mode histoire<br>" +
                "• Textes de match, noms des joueurs et équipes<br>" +
                "• Sous-titres français des cinématiques (voix)<br>" +
                "• Logo officiel, écran titre et images traduits<br>" +
                "<br><font color='#f4c430'><b>Versions :</b></font><br>" +
                "• Japon ou USA (60 Hz)<br>" +
                "• Conversion de région intégrée (ConvSCD)<br>" +
                "<br><font color='#f4c430'><b>Écran de démarrage :</b></font><br>" +
                "• Crédit QX41 / Collectif Brume Nord après le logo Sega<br>" +
                "<br><font color='#f4c430'><b>Image créée :</b></font><br>" +
                "• Nouvelle image complète : .cue + 3 pistes réécrites" +
                "</html>", WHITE, 12.5f, Font.PLAIN, 18, 28, 376, H2 - 34));

        // ---- Section 3 : version a creer ----
        final int X3 = 426, W3 = 270;
        Section s3 = new Section("3. VERSION À CRÉER", GOLD, X3, Y2, W3, H2);
        page.add(s3);
        s3.add(label("Zone de jeu", GOLD, 13, Font.BOLD, 18, 30, 200, 20));
        // Both buttons share one group, so exactly one stays selected, starting with the
        // first. rbE holds the second button, whose selection gives region 1 in the create
        // handler.
        JRadioButton[] rbs = new JRadioButton[2];
        ButtonGroup grp = new ButtonGroup();
        String[] rt = {"Japon – NTSC 60 Hz", "États-Unis – NTSC 60 Hz"};
        for (int i = 0; i < rbs.length; i++) {
            rbs[i] = new JRadioButton(rt[i]);
            rbs[i].setIcon(new MarkIcon(true));
            rbs[i].setSelectedIcon(new MarkIcon(true));
            rbs[i].setOpaque(false);
            rbs[i].setForeground(WHITE);
            rbs[i].setFont(font(Font.PLAIN, 13.5f));
            rbs[i].setFocusPainted(false);
            rbs[i].setBounds(18, 56 + i * 30, 236, 24);
            grp.add(rbs[i]);
            s3.add(rbs[i]);
        }
        rbs[0].setSelected(true);
        final JRadioButton rbJ = rbs[0], rbE = rbs[1];
        s3.add(label("<html>Le choix de la zone règle le code région du jeu (console japonaise ou américaine).<br><br>Les deux versions contiennent la même traduction et les mêmes sous-titres.</html>",
                GREY, 11.5f, Font.PLAIN, 18, 160, 236, 120));

        // ---- Section 4 : creation ----
        final int X4 = 706, W4 = 278;
        Section s4 = new Section("4. CRÉATION", GREEN, X4, Y2, W4, H2);
        page.add(s4);
        Btn btnCreate = new Btn("▶  CRÉER MON JEU", GREEN);
        btnCreate.setBounds(18, 34, 242, 46);
        // Stays disabled until a selected image passes verification.
        btnCreate.setEnabled(false);
        s4.add(btnCreate);
        Bar bar = new Bar();
        bar.setBounds(18, 94, 242, 12);
        s4.add(bar);
        JLabel lblProg = label(" ", GREY, 12, Font.PLAIN, 18, 110, 250, 18);
        s4.add(lblProg);
        JCheckBox chkVerify = new JCheckBox("Vérifier les fichiers créés (SHA-1)", true);
        chkVerify.setIcon(new MarkIcon(false));
        chkVerify.setSelectedIcon(new MarkIcon(false));
        chkVerify.setOpaque(false);
        chkVerify.setForeground(WHITE);
        chkVerify.setFont(font(Font.PLAIN, 13));
        chkVerify.setFocusPainted(false);
        chkVerify.setBounds(18, 128, 250, 24);
        s4.add(chkVerify);
        s4.add(label("Dossier de sortie :", WHITE, 12.5f, Font.PLAIN, 18, 158, 150, 18));
        JLabel lblDir = label("—", GREY, 11.5f, Font.PLAIN, 18, 176, W4 - 32, 32);
        s4.add(lblDir);
        Btn btnDir = new Btn("Changer le dossier…", new Color(0x3c3c4c));
        btnDir.setFont(font(Font.PLAIN, 12.5f));
        btnDir.setBounds(18, 212, 158, 28);
        s4.add(btnDir);
        // The rounded size shown is 217,534,128 / 1e6 ≈ 218.
        s4.add(label("<html>Espace nécessaire : environ " + Math.round(totalSize() / 1e6)
                + " Mo. Un nouveau dossier est créé ; l'image officielle n'est jamais modifiée.</html>",
                GREY, 11.5f, Font.PLAIN, 18, 248, W4 - 32, 44));

        // ---- patch & regions ----
        final int YP = 626, HP = 100;
        Section s5 = new Section("PATCH ET RÉGIONS", RED, 16, YP, 680, HP);
        page.add(s5);
        s5.add(label("<html><font color='#f4c430'><b>Conversion de région</b></font> – ConvSCD (Paul Lemaire) : le jeu démarre sur une console de la zone choisie. Les images Japon et USA partagent la même traduction. Sur émulateur, utilisez le BIOS Mega-CD de la même zone.</html>",
                GREY, 12, Font.PLAIN, 18, 28, 650, HP - 34));
        Section s6 = new Section("INFORMATIONS", RED, X4, YP, W4, HP);
        page.add(s6);
        s6.add(label("<html>Captain Tsubasa © Tecmo<br>Sega Mega-CD / Sega CD<br>Traduction et hack : QX41 / Collectif Brume Nord<br>Conversion de région : ConvSCD (P. Lemaire)</html>",
                WHITE, 11.5f, Font.PLAIN, 14, 24, W4 - 16, HP - 28));
        page.add(label("v" + VERSION + " – traduction française (bêta)", GREY, 12, Font.PLAIN, 24, 742, 400, 18));
        JLabel lblTeam = label("COLLECTIF BRUME NORD", GOLD, 12.5f, Font.BOLD, 984 - 200, 742, 200, 18);
        lblTeam.setHorizontalAlignment(SwingConstants.RIGHT);
        page.add(lblTeam);

        // ---- logique ----
        final Source[] source = {null};
        final boolean[] busy = {false};
        final File[] outRoot = {null};
        final Runnable refreshDir = () -> {
            String txt = outRoot[0] == null ? "—" : outRoot[0].getPath();
            // The label renders HTML, so & is escaped to keep paths containing it displayed
            // literally.
            lblDir.setText("<html>" + txt.replace("&", "&amp;") + "</html>");
        };
        // Resets the previous result, then resolves the file at once on the event thread, since
        // that only reads the cue and checks existence. Hashing about 217 MB runs on a new thread,
        // which posts bar updates and applies the result back on the event thread. On success it
        // enables creation and sets the output root to the source folder only if none was chosen;
        // both file-choosing paths clear outRoot first, so each new image gets its own default.
        final Consumer<File> select = f -> {
            if (busy[0]) return;
            source[0] = null;
            btnCreate.setEnabled(false);
            bar.value = 0;
            bar.repaint();
            lblProg.setText(" ");
            Source s;
            try {
                s = resolve(f);
            } catch (IOException e) {
                lblFile.setText(f.getName());
                lblSize.setText("—");
                lblStatus.setForeground(new Color(0xff6b6b));
                lblStatus.setText("✘ " + e.getMessage().split("\n")[0]);
                return;
            }
            lblFile.setText(s.displayName());
            lblSize.setText(megabytes(totalSize()) + " (3 pistes)");
            lblStatus.setForeground(GREY);
            lblStatus.setText("Vérification en cours…");
            busy[0] = true;
            btnOpen.setEnabled(false);
            new Thread(() -> {
                String err = null;
                Check c = null;
                try {
                    c = verifyInput(s, load(), (d, t, m) -> SwingUtilities.invokeLater(() -> {
                        // Percent of bytes hashed, in long arithmetic: 108,767,064 of 217,534,128
                        // gives 50.
                        bar.value = (int) (d * 100 / t);
                        bar.repaint();
                    }));
                } catch (Exception e) {
                    err = e.getMessage();
                }
                final String fErr = err;
                final Check fc = c;
                SwingUtilities.invokeLater(() -> {
                    busy[0] = false;
                    btnOpen.setEnabled(true);
                    bar.value = 0;
                    bar.repaint();
                    if (fErr != null) {
                        lblStatus.setForeground(new Color(0xff6b6b));
                        lblStatus.setText("✘ " + fErr);
                    } else if (fc.ok) {
                        source[0] = s;
                        lblStatus.setForeground(OKGREEN);
                        lblStatus.setText("reconnu ✔");
                        btnCreate.setEnabled(true);
                        if (outRoot[0] == null) outRoot[0] = s.dir();
                        refreshDir.run();
                    } else {
                        lblStatus.setForeground(new Color(0xff6b6b));
                        lblStatus.setText("<html>✘ " + fc.message.replace("\n", "<br>") + "</html>");
                        // The refusal text can span two lines, so the label is made taller than
                        // its initial 20 px.
                        lblStatus.setSize(420, 34);
                    }
                });
            }).start();
        };
        btnOpen.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(lastDir);
            fc.setDialogTitle("Image officielle de Captain Tsubasa (Japan) : fichier .cue");
            fc.setFileFilter(new FileNameExtensionFilter("Image CD (.cue, .bin)", "cue", "bin"));
            if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                lastDir = fc.getCurrentDirectory();
                // Clears the output root so that the new image's folder becomes the default once
                // it verifies.
                outRoot[0] = null;
                select.accept(fc.getSelectedFile());
            }
        });
        btnDir.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(outRoot[0] != null ? outRoot[0] : lastDir);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Dossier de sortie");
            if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                outRoot[0] = fc.getSelectedFile();
                refreshDir.run();
            }
        });
        // Dropping files anywhere on the page selects only the first one; failures of the transfer
        // are ignored.
        new DropTarget(page, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent ev) {
                try {
                    ev.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> l = (List<File>) ev.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (!l.isEmpty() && !busy[0]) {
                        outRoot[0] = null;
                        select.accept(l.get(0));
                    }
                } catch (Exception ignored) {}
            }
        });
        btnCreate.addActionListener(e -> {
            // Ignores clicks while a job runs or before a verified source exists, even though the
            // button is normally disabled then.
            if (busy[0] || source[0] == null) return;
            int region = rbE.isSelected() ? 1 : 0;
            Source s = source[0];
            // Settings are read here on the event thread before the worker starts, so later widget
            // changes cannot affect a running job.
            File root = outRoot[0] != null ? outRoot[0] : s.dir();
            boolean fv = chkVerify.isSelected();
            busy[0] = true;
            btnCreate.setEnabled(false);
            btnOpen.setEnabled(false);
            btnDir.setEnabled(false);
            chkVerify.setEnabled(false);
            rbJ.setEnabled(false);
            rbE.setEnabled(false);
            lblStatus.setForeground(GREY);
            new Thread(() -> {
                boolean ok = true;
                String msg;
                try {
                    // reverify is false because selecting the image already verified it; the final
                    // check follows the checkbox.
                    File outDir = run(s, root, region, fv, false,
                            (d, t, m) -> SwingUtilities.invokeLater(() -> {
                                bar.value = (int) (d * 100 / t);
                                bar.repaint();
                                lblProg.setText(m);
                            }));
                    msg = "Terminé : " + outDir.getName();
                } catch (Exception ex) {
                    msg = "Erreur : " + ex.getMessage();
                    ok = false;
                }
                final boolean fok = ok;
                final String fmsg = msg;
                SwingUtilities.invokeLater(() -> {
                    // The bar ends at 100 on success and is emptied on failure, and every control
                    // disabled above is enabled again.
                    bar.value = fok ? 100 : 0;
                    bar.repaint();
                    lblProg.setText(fok ? "Terminé ✔" : "Échec");
                    busy[0] = false;
                    btnCreate.setEnabled(true);
                    btnOpen.setEnabled(true);
                    btnDir.setEnabled(true);
                    chkVerify.setEnabled(true);
                    rbJ.setEnabled(true);
                    rbE.setEnabled(true);
                    JOptionPane.showMessageDialog(frame,
                            fmsg + (fok ? "\n\nLe fichier « " + OUT_NAME + ".cue » est dans ce dossier.\nChargez-le dans votre émulateur." : ""),
                            fok ? "Captain Tsubasa FR" : "Erreur", fok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                });
            }).start();
        });

        frame.setContentPane(page);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Decimal megabytes with one decimal and a comma separator: 217,534,128 bytes gives "217,5
     * Mo". String.format follows the default locale, and the replace yields a comma in any locale.
     */
    static String megabytes(long n) {
        return String.format("%.1f Mo", n / 1e6).replace('.', ',');
    }

}
