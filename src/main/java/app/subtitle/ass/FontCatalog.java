/*
 * Static lookup data for finding fonts on the device: three directory paths, three file
 * extensions, a seven-name fallback list, a 26-name list of known font files, and a settable
 * provider. The class is abstract and has only static members, so callers use it through the class
 * name.
 */
package app.subtitle.ass;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Device font directories, accepted font file extensions and the font file names looked up in them.
 */
public abstract class FontCatalog {
    /**
     * Volatile, so a provider set on one thread is seen by readers on other threads without
     * locking; it starts as null.
     */
    public static volatile AssSystemFontConfig cachedConfig;
    public static final List fontDirectories = CollectionsKt.listOf(new String[]{"/system/fonts", "/product/fonts", "/system_ext/fonts"});
    /**
     * Extensions are lowercase and have no leading dot.
     */
    public static final Set fontExtensions = SetsKt.setOf(new String[]{"ttf", "otf", "ttc"});
    public static final List preferredFontNames = CollectionsKt.listOf(new String[]{"Roboto-Regular.ttf", "RobotoStatic-Regular.ttf", "DroidSans.ttf", "NotoSansCJK-Regular.ttc", "NotoSansSC-Regular.otf", "NotoSansSC-Regular.ttf", "DroidSansFallback.ttf"});
    public static final List fontPriority = CollectionsKt.listOf(new String[]{"Roboto-Regular.ttf", "RobotoFlex-Regular.ttf", "Roboto-Bold.ttf", "Roboto-Italic.ttf", "Roboto-BoldItalic.ttf", "Roboto-Medium.ttf", "RobotoStatic-Regular.ttf", "NotoSansCJK-Regular.ttc", "NotoSansCJK-Bold.ttc", "NotoSansSC-Regular.otf", "NotoSansSC-Bold.otf", "NotoSansSC-Regular.ttf", "NotoSansSC-Bold.ttf", "NotoSerifCJK-Regular.ttc", "DroidSansFallback.ttf", "NotoSerif-Regular.ttf", "NotoSerif-Bold.ttf", "DroidSansMono.ttf", "NotoNaskhArabic-Regular.ttf", "NotoNaskhArabic-Bold.ttf", "NotoSansArabic-Regular.ttf", "NotoSansHebrew-Regular.ttf", "NotoSansThai-Regular.ttf", "NotoSansDevanagari-Regular.ttf", "NotoSansSymbols-Regular-Subsetted.ttf", "NotoSansSymbols-Regular-Subsetted2.ttf"});
}
