/*
 * The hang-report part of the report directory: one "hang_<id>.log" file per report, each line
 * "level<TAB>text". writeHang goes through a ".tmp" file renamed over the log and keeps only the
 * five newest logs; readHangs returns (id, lines) pairs, dropping leftover ".tmp" files and empty
 * logs; deleteHang removes both files of one report.
 */
package io.telrivo.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class HangLog {
    public final File dir;

    public HangLog(File dir) {
        this.dir = dir;
    }

    public synchronized void deleteHang(String hangId) {
        new File(dir, "hang_" + hangId + ".log").delete();
        new File(dir, "hang_" + hangId + ".tmp").delete();
    }

    /** The hang_*.log files of the directory. */
    private List<File> logFiles(File[] files) {
        ArrayList<File> logs = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            if (f.isFile() && name.startsWith("hang_") && name.endsWith(".log")) logs.add(f);
        }
        return logs;
    }

    // Keeps only the five newest hang logs.
    public void pruneOldHangs() {
        File[] all = dir.listFiles();
        List sorted = CollectionsKt.sortedWith(logFiles(all == null ? new File[0] : all), new SortOrderComparator(3));
        int size = sorted.size() - 5;
        if (size > 0) {
            for (File f : (List<File>) CollectionsKt.take(sorted, size)) f.delete();
        }
    }

    /** Pairs of (hang id, List of DiagLine), in SortOrderComparator(4) order. */
    public synchronized List readHangs() {
        if (!dir.exists()) return CollectionsKt.emptyList();
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        for (File f : files) {
            if (f.getName().endsWith(".tmp")) f.delete();
        }
        ArrayList out = new ArrayList();
        for (File f : (List<File>) CollectionsKt.sortedWith(logFiles(files), new SortOrderComparator(4))) {
            String name = f.getName();
            String hangId = name.substring("hang_".length(), name.length() - ".log".length());
            ArrayList entries = new ArrayList();
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    if (tab > 0 && tab + 1 < line.length()) {
                        entries.add(new DiagLine(line.substring(0, tab), line.substring(tab + 1)));
                    }
                }
            } catch (IOException e) {
                entries.clear();
            }
            if (!entries.isEmpty()) {
                out.add(new Pair(hangId, entries));
            } else {
                f.delete();
            }
        }
        return out;
    }

    // Writes to a temporary file first, then renames it over the log file.
    public synchronized void writeHang(String hangId, List entries) throws IOException {
        if (!dir.exists()) dir.mkdirs();
        File tmp = new File(dir, "hang_" + hangId + ".tmp");
        File real = new File(dir, "hang_" + hangId + ".log");
        StringBuilder sb = new StringBuilder();
        for (Object next : entries) {
            DiagLine it = (DiagLine) next;
            sb.append(it.level).append('\t').append(it.line.replace('\r', ' ').replace('\n', ' ')).append('\n');
        }
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            try {
                os.getFD().sync();
            } catch (IOException ignored) {
                // the rename below still happens
            }
        }
        if (!tmp.renameTo(real)) {
            real.delete();
            if (!tmp.renameTo(real)) tmp.delete();
        }
        pruneOldHangs();
    }
}
