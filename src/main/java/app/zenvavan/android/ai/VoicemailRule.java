/*
 * Three modes, NONE, VOICEMAIL and SECRETARY, whose declaration order fixes their ordinal values.
 */
package app.zenvavan.android.ai;

public final class VoicemailRule {
    public enum Mode { NONE, VOICEMAIL, SECRETARY }
}
