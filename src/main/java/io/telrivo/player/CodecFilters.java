/*
 * Classifies video decoders by name and flags. isSoftwareCodec returns true for the software cases
 * it recognises, and filterCodecs keeps exactly the entries that pass it. summarizeCodecs reports
 * whether any passing decoder exists, together with the smallest positive instance limit among the
 * entries that do not pass.
 */
package io.telrivo.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CodecFilters {
    /**
     * Vendor name patterns that isSoftwareCodec consults once softwareOnly is true; the first
     * pattern that matches decides the result.
     */
    public static final java.util.List VENDOR_PREFIXES = kotlin.collections.CollectionsKt.listOf(new String[]{
            "omx.qcom.", "omx.amlogic.", "omx.mtk.",
            "omx.hisilicon.", "omx.mstar.", "omx.rk.",
            "omx.allwinner.", "omx.exynos.", "omx.nvidia.",
            "omx.ti.", "omx.intel.", "omx.broadcom.",
            "omx.realtek.", "c2.mtk.", "c2.qti.",
            "c2.exynos.", "c2.amlogic.", "c2.rk.",
            "c2.hisilicon.", "arc."});

    /**
     * Returns a new list of the entries that pass isSoftwareCodec, in input order, passing each
     * entry's name, softwareOnly and hardwareAccelerated fields.
     */
    public static java.util.ArrayList filterCodecs(java.util.List list) {
        java.util.ArrayList arrayList = new java.util.ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            androidx.media3.exoplayer.mediacodec.MediaCodecInfo codecInfo = (androidx.media3.exoplayer.mediacodec.MediaCodecInfo) next;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(codecInfo, "info");
            String name = codecInfo.name;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "name");
            if (io.telrivo.player.CodecFilters.isSoftwareCodec(name, codecInfo.softwareOnly, codecInfo.hardwareAccelerated)) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * Builds one VideoCodecDescriptor per entry, with -1 as the instance limit when capabilities is null. It
     * then sets hasSoftwareDecoder if any descriptor passes isSoftwareCodec and takes the minimum
     * positive limit over the others. Example: non-passing limits of 16, 32 and -1 give 16; if
     * every entry passes, or the list is empty, the limit stays null.
     */
    public static io.telrivo.player.VideoCodecCapability summarizeCodecs(java.util.List list) {
        int size = kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10);
        ArrayList descriptors = new ArrayList(size);
        for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo codecInfo : (List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo>) list) {
            String name = codecInfo.name;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "name");
            descriptors.add(new VideoCodecDescriptor(name, codecInfo.softwareOnly, codecInfo.hardwareAccelerated, codecInfo.capabilities == null ? -1 : codecInfo.capabilities.getMaxSupportedInstances()));
        }
        Integer hardwareMaxInstances = null;
        boolean hasSoftware = false;
        for (Object next : descriptors) {
            VideoCodecDescriptor videoCodecDescriptor = (VideoCodecDescriptor) next;
            if (io.telrivo.player.CodecFilters.isSoftwareCodec(videoCodecDescriptor.name, videoCodecDescriptor.softwareOnly, videoCodecDescriptor.hardwareAccelerated)) {
                hasSoftware = true;
            } else {
                int maxInstances = videoCodecDescriptor.maxSupportedInstances;
                if (maxInstances > 0) {
                    hardwareMaxInstances = Integer.valueOf(hardwareMaxInstances == null ? maxInstances : Math.min(hardwareMaxInstances.intValue(), maxInstances));
                }
            }
        }
        return new VideoCodecCapability(hardwareMaxInstances, hasSoftware);
    }

    /**
     * Decides in three steps: hardwareAccelerated true returns false at once; a name matching the
     * fixed patterns, or exactly omx.qcom.video.decoder.hevcswvdec, returns true; otherwise
     * softwareOnly false returns false, and with softwareOnly true the vendor patterns decide.
     */
    public static boolean isSoftwareCodec(String name, boolean softwareOnly, boolean hardwareAccelerated) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        if (hardwareAccelerated) {
            return false;
        }
        // Names are lowercased with Locale.US, so the tests ignore case and do not depend on the
        // device locale.
        String lowerCase = name.toLowerCase(java.util.Locale.US);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (kotlin.text.StringsKt.startsWith(lowerCase, "c2.android.", false) || kotlin.text.StringsKt.startsWith(lowerCase, "c2.google.", false) || kotlin.text.StringsKt.startsWith(lowerCase, "omx.google.", false) || kotlin.text.StringsKt.startsWith(lowerCase, "omx.ffmpeg.", false) || (kotlin.text.StringsKt.startsWith(lowerCase, "omx.sec.", false) && kotlin.text.StringsKt.contains(lowerCase, ".sw.", false)) || lowerCase.equals("omx.qcom.video.decoder.hevcswvdec")) {
            return true;
        }
        if (!softwareOnly) {
            return false;
        }
        // a vendor codec only counts when its name marks it as a software variant
        List list = io.telrivo.player.CodecFilters.VENDOR_PREFIXES;
        if (!list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (kotlin.text.StringsKt.startsWith(lowerCase, (String) it.next(), false)) {
                    if (kotlin.text.StringsKt.contains(lowerCase, ".sw.", false)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        // No vendor pattern matched, so a softwareOnly decoder is accepted.
        return true;
    }
}
