/*
 * Immutable description of a chat service with six fields and two predefined constants. equals
 * compares all six fields. hashCode and toString also include a default model and a relay flag
 * that are not fields and stay the same for every instance.
 */
package app.zenvavan.android.ai;

import app.zenvavan.android.AppActivity$$ExternalSyntheticOutline3;

import java.util.List;

/** An AI chat service: its id, display name, base URL and request options. */
public final class AiService {
    public static final AiService OPENAI = new AiService(
            "openai", "OpenAI", "https://api.openai.com/v1",
            "max_completion_tokens", false, false);
    public static final AiService GAPGPT = new AiService(
            "gapgpt", "GapGPT", "https://api.gapgpt.ir/v1",
            "max_tokens", true, true);

    /**
     * ALL holds only OPENAI, so GAPGPT can be reached only through its own constant.
     */
    public static final List<AiService> ALL = List.of(OPENAI);

    public final String id;
    public final String name;
    public final String baseUrl;
    /** Name of the request parameter that caps the reply length. */
    public final String limitName;
    public final boolean onlyListed;
    public final boolean wallet;

    public AiService(String id, String name, String baseUrl, String limitName, boolean onlyListed, boolean wallet) {
        this.id = id;
        this.name = name;
        this.baseUrl = baseUrl;
        this.limitName = limitName;
        this.onlyListed = onlyListed;
        this.wallet = wallet;
    }

    /**
     * All six fields must match, so two services that differ only in wallet or onlyListed are not
     * equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AiService)) return false;
        AiService that = (AiService) o;
        return id.equals(that.id)
                && name.equals(that.name)
                && baseUrl.equals(that.baseUrl)
                && limitName.equals(that.limitName)
                && onlyListed == that.onlyListed
                && wallet == that.wallet;
    }

    // The default model and relay flag are fixed, so they enter the hash as constants.
    @Override public int hashCode() {
        int upToName = AppActivity$$ExternalSyntheticOutline3.m(id.hashCode() * 31, 31, name);
        int upToOnlyListed = AppActivity$$ExternalSyntheticOutline3.m(AppActivity$$ExternalSyntheticOutline3.m(
                AppActivity$$ExternalSyntheticOutline3.m(((baseUrl.hashCode() + upToName) * 31 - 456096875) * 31, 31,
                        limitName), 31, false), 31, onlyListed);
        return Boolean.hashCode(wallet) + upToOnlyListed;
    }

    @Override public String toString() {
        // defaultModel and relay are printed as literal text, so they read the same for every
        // instance.
        return "AiService(id=" + id + ", name=" + name + ", baseUrl=" + baseUrl
                + ", defaultModel=gpt-6-luna, limitName=" + limitName + ", relay=false, onlyListed=" + onlyListed
                + ", wallet=" + wallet + ")";
    }
}
