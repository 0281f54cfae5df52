/*
 * Three modes, NONE, VOICEMAIL and SECRETARY, whose declaration order fixes their ordinal values.
 */
package app.zenvavan.android.ai;

public enum VoicemailRule$Mode { NONE, VOICEMAIL, SECRETARY }
