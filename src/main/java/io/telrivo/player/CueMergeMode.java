/*
 * Three cue modes; the constants carry no fields or behaviour.
 */
package io.telrivo.player;

public enum CueMergeMode {
    MERGE_CUES,
    REPLACE_CUES,
    RAW_PGS
}
