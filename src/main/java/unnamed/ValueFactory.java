/*
 * Supplies a value on each invoke, chosen by the variant fixed at construction: new PigeonCodec or
 * StandardMessageCodec objects for variants 0 to 3, clock readings, a debugger flag, the main thread's stack as
 * strings, or, for any other variant, a font configuration. Only the font branch keeps state: it
 * builds its result from the directories and name lists in FontCatalog, stores it in
 * FontCatalog.cachedConfig and returns that stored object on later calls. Font paths are filtered
 * by extension, de-duplicated by file name, ordered into priority, script, other and emoji groups,
 * given a primary path, and de-duplicated again by canonical file.
 */
package unnamed;

import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;

import app.subtitle.ass.AssSystemFontConfig;
import app.subtitle.ass.FontCatalog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ValueFactory implements Function0 {

    /**
     * Selects the branch of invoke; values 0 to 10 have their own cases and every other value,
     * negatives included, falls to the font configuration branch.
     */
    public final int variant;

    public ValueFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return new PigeonCodec(0);
            case 1:
                return new PigeonCodec(1);
            case 2:
                return new io.flutter.plugin.common.StandardMessageCodec();
            case 3:
                return new PigeonCodec(2);
            case 4:
                // Monotonic time in milliseconds: nanoTime is unaffected by wall-clock changes,
                // and the division truncates, so 1999999 ns gives 1.
                return Long.valueOf(System.nanoTime() / 1000000);
            case 5:
                return new dvb.subtitle.DvbSubtitleDecoder();
            case 6:
                // Milliseconds since boot, including time spent in deep sleep.
                return Long.valueOf(SystemClock.elapsedRealtime());
            case 7:
                // True while a debugger is attached or the process is paused waiting for one.
                return Boolean.valueOf(Debug.isDebuggerConnected() || Debug.waitingForDebugger());
            case 8: {
                Object stackTraceResult;
                try {
                    // Captures the main thread's stack from whichever thread calls invoke, one
                    // string per frame in the order getStackTrace returns them.
                    StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
                    Intrinsics.checkNotNullExpressionValue(stackTrace, "getStackTrace(...)");
                    ArrayList arrayList = new ArrayList(stackTrace.length);
                    for (StackTraceElement stackTraceElement : stackTrace) {
                        arrayList.add(stackTraceElement.toString());
                    }
                    stackTraceResult = arrayList;
                } catch (Throwable th) {
                    stackTraceResult = kotlin.ResultKt.createFailure(th);
                }
                // When the result is a Result.Failure, an empty list is returned in its place; otherwise
                // the list built above is returned.
                return (List) (stackTraceResult instanceof kotlin.Result.Failure ? CollectionsKt.emptyList() : stackTraceResult);
            }
            case 9:
                // Same monotonic millisecond reading as variant 4.
                return Long.valueOf(System.nanoTime() / 1000000);
            case 10:
                // Wall-clock milliseconds since the Unix epoch, which can jump when the system
                // time is changed.
                return Long.valueOf(System.currentTimeMillis());
            default: {
                // The configuration is built only while cachedConfig is null; once stored, later
                // calls return the same object without touching the file system.
                AssSystemFontConfig config = FontCatalog.cachedConfig;
                if (config == null) {
                    Iterable directoryPaths = FontCatalog.fontDirectories;
                    // Directory order follows fontDirectories, which later decides which copy wins
                    // when two directories hold files with the same name.
                    ArrayList<File> directories = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(directoryPaths, 10));
                    for (String path : (Iterable<String>) directoryPaths) {
                        directories.add(new File(path));
                    }
                    // Readable files with a known font extension in readable directories
                    ArrayList<String> fontFiles = new ArrayList<>();
                    for (File directory : directories) {
                        // Missing, non-directory or unreadable entries are skipped without error.
                        if (directory.isDirectory() && directory.canRead()) {
                            File[] files = directory.listFiles();
                            // listFiles returns null on an I/O error, so such a directory
                            // contributes nothing instead of throwing.
                            if (files == null) {
                                continue;
                            }
                            for (File file : files) {
                                if (file.isFile() && file.canRead()) {
                                    String name = file.getName();
                                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                                    String extension = StringsKt.substringAfterLast(name, '.', "");
                                    Locale locale = Locale.ROOT;
                                    Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                                    String lowerExtension = extension.toLowerCase(locale);
                                    Intrinsics.checkNotNullExpressionValue(lowerExtension, "toLowerCase(...)");
                                    if (FontCatalog.fontExtensions.contains(lowerExtension)) {
                                        fontFiles.add(file.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }
                    // Keyed by file name; the first path found for a name is kept
                    LinkedHashMap<String, String> pathsByName = new LinkedHashMap<>();
                    for (String path : fontFiles) {
                        // substringAfterLast with the path as its fallback argument supplies the key; an empty
                        // key is skipped so no font is stored under it.
                        String fileName = StringsKt.substringAfterLast(path, '/', path);
                        // Because directories were scanned in order, with fontDirectories [A, B]
                        // both holding a file with the same name, the path under A is kept.
                        if (fileName.length() == 0 || pathsByName.containsKey(fileName)) {
                            continue;
                        }
                        pathsByName.put(fileName, path);
                    }
                    // With no font found, the else branch builds a config with count 0, a null
                    // primary path and an empty path list, and that result is cached like any
                    // other.
                    if (!pathsByName.isEmpty()) {
                        ArrayList<String> orderedPaths = new ArrayList<>(pathsByName.size());
                        HashSet<String> placedPaths = new HashSet<>(pathsByName.size());
                        // Names from fontPriority are placed first, in priority order; names with
                        // no file are skipped, and placedPaths stops a name listed twice from
                        // adding its path twice.
                        for (String fontName : (List<String>) FontCatalog.fontPriority) {
                            String path = pathsByName.get(fontName);
                            if (path == null || !placedPaths.add(path)) {
                                continue;
                            }
                            orderedPaths.add(path);
                        }
                        Iterable entries = pathsByName.entrySet();
                        Intrinsics.checkNotNullExpressionValue(entries, "<get-entries>(...)");
                        ArrayList remainingEntries = new ArrayList<>();
                        // Every path not placed by priority is kept here, so each pathsByName
                        // entry ends up in orderedPaths exactly once and orderedPaths cannot be
                        // empty in this branch.
                        for (Object item : entries) {
                            if (!placedPaths.contains(((Map.Entry) item).getValue())) {
                                remainingEntries.add(item);
                            }
                        }
                        // The remaining entries are sorted by font file name (the entry key); the
                        // grouping below keeps that arrangement within each group.
                        List sortedEntries = CollectionsKt.sortedWith(remainingEntries, Map.Entry.comparingByKey());
                        // Script-specific fonts first, then the others, emoji fonts last
                        ArrayList<String> scriptFonts = new ArrayList<>();
                        ArrayList<String> otherFonts = new ArrayList<>();
                        ArrayList<String> emojiFonts = new ArrayList<>();
                        for (Object item : sortedEntries) {
                            Intrinsics.checkNotNullExpressionValue(item, "next(...)");
                            Map.Entry entry = (Map.Entry) item;
                            Object key = entry.getKey();
                            Intrinsics.checkNotNullExpressionValue(key, "component1(...)");
                            String fontName = (String) key;
                            Object value = entry.getValue();
                            Intrinsics.checkNotNullExpressionValue(value, "component2(...)");
                            String path = (String) value;
                            Locale locale = Locale.ROOT;
                            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                            String lowerName = fontName.toLowerCase(locale);
                            Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                            // The emoji test runs first, so a name that passes both it and one of
                            // the script tests lands in the emoji group.
                            if (StringsKt.contains(lowerName, "emoji", false)) {
                                emojiFonts.add(path);
                                continue;
                            }
                            // A lowercased name passing any of these six tests goes to the script
                            // group; a name passing none goes to the other group.
                            if (!StringsKt.contains(lowerName, "cjk", false) && !StringsKt.contains(lowerName, "sc-", false)
                                    && !StringsKt.contains(lowerName, "hans", false) && !StringsKt.contains(lowerName, "arabic", false)
                                    && !StringsKt.contains(lowerName, "roboto", false) && !StringsKt.contains(lowerName, "notosans-", false)) {
                                otherFonts.add(path);
                                continue;
                            }
                            scriptFonts.add(path);
                        }
                        orderedPaths.addAll(scriptFonts);
                        orderedPaths.addAll(otherFonts);
                        orderedPaths.addAll(emojiFonts);
                        String primaryPath = null;
                        // The primary path is the first name in preferredFontNames that has a
                        // file, regardless of the ordering built above.
                        Iterator iterator = FontCatalog.preferredFontNames.iterator();
                        while (primaryPath == null && iterator.hasNext()) {
                            primaryPath = pathsByName.get((String) iterator.next());
                        }
                        if (primaryPath == null) {
                            // Otherwise it is the first ordered path whose lowercased full path
                            // fails the emoji test, so directory parts of the path are tested as
                            // well as the file name.
                            for (String path : orderedPaths) {
                                Locale locale = Locale.ROOT;
                                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                                String lowerPath = path.toLowerCase(locale);
                                Intrinsics.checkNotNullExpressionValue(lowerPath, "toLowerCase(...)");
                                if (!StringsKt.contains(lowerPath, "emoji", false)) {
                                    primaryPath = path;
                                    break;
                                }
                            }
                            if (primaryPath == null) {
                                // Reached only if every path passed the emoji test; orderedPaths
                                // is non-empty here, so first() gets at least one element.
                                primaryPath = (String) CollectionsKt.first(orderedPaths);
                            }
                        }
                        // The count stored is orderedPaths.size(), which equals
                        // pathsByName.size(), and the paths are joined with the newline argument.
                        String joinedPaths = String.join("\n", orderedPaths);
                        config = new AssSystemFontConfig(orderedPaths.size(), primaryPath, joinedPaths);
                    } else {
                        config = new AssSystemFontConfig(0, null, "");
                    }
                    int fontCount = config.discoveredCount;
                    // With zero or one path there is nothing to compare, so the canonical pass is
                    // skipped.
                    if (fontCount > 1) {
                        // Drop paths that resolve to the same canonical file
                        HashSet<String> canonicalPaths = new HashSet<>(fontCount);
                        ArrayList<String> uniquePaths = new ArrayList<>(fontCount);
                        String joinedPaths = config.fontConfigList;
                        Intrinsics.checkNotNullParameter(joinedPaths, "<this>");
                        // The joined string is split back into paths through lineSequence's iterator;
                        // zero, one or several elements are gathered into emptyList(), listOf(first) or a
                        // new list respectively.
                        Iterator lines = StringsKt.lineSequence(joinedPaths).iterator();
                        List pathList;
                        if (!lines.hasNext()) {
                            pathList = CollectionsKt.emptyList();
                        } else {
                            Object first = lines.next();
                            if (!lines.hasNext()) {
                                pathList = CollectionsKt.listOf(first);
                            } else {
                                ArrayList collected = new ArrayList<>();
                                collected.add(first);
                                while (lines.hasNext()) {
                                    collected.add(lines.next());
                                }
                                pathList = collected;
                            }
                        }
                        for (String str : (List<String>) pathList) {
                            // Empty entries are dropped and do not count toward the new fontCount.
                            if (str.length() == 0) {
                                continue;
                            }
                            Object canonicalPath;
                            try {
                                // getCanonicalPath resolves symbolic links and . or .. segments,
                                // so two differently named files that are the same file on disk
                                // share a key, e.g. a link named B pointing to font A.
                                canonicalPath = new File(str).getCanonicalPath();
                            } catch (Throwable th) {
                                canonicalPath = kotlin.ResultKt.createFailure(th);
                            }
                            // If the result is a Result.Failure, the raw path itself
                            // becomes the key, so a path that fails to resolve is still kept once.
                            if (canonicalPath instanceof kotlin.Result.Failure) {
                                canonicalPath = str;
                            }
                            if (canonicalPaths.add((String) canonicalPath)) {
                                // The first path for each canonical file is kept as written, not
                                // in canonical form; later aliases are dropped.
                                uniquePaths.add(str);
                            }
                        }
                        // primaryFontPath is carried over unchanged, while the count and joined
                        // list reflect only the kept paths.
                        config = new AssSystemFontConfig(uniquePaths.size(), config.primaryFontPath, String.join("\n", uniquePaths));
                    }
                    // Both the filtered and unfiltered configs reach this store, so the scan runs
                    // only while the field is null.
                    FontCatalog.cachedConfig = config;
                }
                return config;
            }
        }
    }
}
