/*
 * Immutable value of id, name and wallet. equals compares all three. toString also prints a relay
 * flag that is fixed at false and is not a field.
 */
package app.zenvavan.android.ai;

import app.zenvavan.android.AppActivity$$ExternalSyntheticOutline3;

public final class AiServiceInfo {
    public final String id;
    public final String name;
    public final boolean wallet;
    public AiServiceInfo(String id, String name, boolean wallet) {
        this.id = id; this.name = name; this.wallet = wallet;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AiServiceInfo)) return false;
        AiServiceInfo that = (AiServiceInfo) o;
        // Two infos with the same id but different names or wallet values are not equal.
        return id.equals(that.id)
                && name.equals(that.name)
                && wallet == that.wallet;
    }

    // The relay flag is always false and enters the hash as a constant.
    @Override public int hashCode() {
        int upToRelay = AppActivity$$ExternalSyntheticOutline3.m(
                AppActivity$$ExternalSyntheticOutline3.m(id.hashCode() * 31, 31, name), 31, false);
        return Boolean.hashCode(wallet) + upToRelay;
    }

    @Override public String toString() {
        return "AiServiceInfo(id=" + id + ", name=" + name + ", relay=false"
                + ", wallet=" + wallet + ")";
    }
}
