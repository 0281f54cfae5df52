/*
 * Two calls, each taking a system and a user string and returning a string.
 */
package app.zenvavan.android.ai;

public interface AiProvider {
    String chat(String system, String user);

    String chatLong(String system, String user);
}
