/*
 * Shared steps of the generated hashCode methods (AiService, AiServiceInfo): add one field's hash
 * to the running total, then multiply by the factor.
 */
package app.zenvavan.android;

public final class AppActivity$$ExternalSyntheticOutline3 {
    private AppActivity$$ExternalSyntheticOutline3() {}

    public static int m(int total, int factor, String field) {
        return (total + field.hashCode()) * factor;
    }

    public static int m(int total, int factor, boolean field) {
        return (total + Boolean.hashCode(field)) * factor;
    }
}
