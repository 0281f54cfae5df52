/*
 * Immutable palette for one appearance: a dark flag plus sixteen colors, each stored as a packed
 * Compose Color long. The constructor copies each argument into the field of the same position.
 * equals, hashCode and toString all walk the fields in that declared order. Adding a color means
 * updating the constructor and all three methods, or equal palettes can compare or print
 * inconsistently.
 */
package app.zenvavan.android.client;

import androidx.compose.ui.graphics.Color;

import app.zenvavan.android.AppActivity$$ExternalSyntheticOutline3;

/**
 * The color set of one appearance; every color is a packed Compose [Color] value.
 */
public final class IosColors {
    /**
     * The only field that is not a color; equals compares it with == and checks it first.
     */
    public final boolean dark;

    /**
     * Each long from here on is a packed Color value. equals and toString read it through Color's
     * own helpers, not as a plain number.
     */
    public final long background;
    public final long grouped;
    public final long card;
    public final long fill;
    public final long key;
    public final long separator;

    public final long label;
    public final long secondary;
    public final long tertiary;
    public final long brand;

    public final long red;
    public final long green;
    public final long orange;
    public final long warnText;

    public final long incoming;
    public final long bar;

    /**
     * Seventeen positional parameters, sixteen of them long. Swapping two colors still compiles,
     * so callers must keep the declared order exactly.
     */
    public IosColors(boolean dark, long background, long grouped, long card,
            long fill, long key, long separator, long label, long secondary,
            long tertiary, long brand, long red, long green,
            long orange, long warnText, long incoming, long bar) {
        this.dark = dark;
        this.background = background;
        this.grouped = grouped;
        this.card = card;
        this.fill = fill;
        this.key = key;
        this.separator = separator;
        this.label = label;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.brand = brand;
        this.red = red;
        this.green = green;
        this.orange = orange;
        this.warnText = warnText;
        this.incoming = incoming;
        this.bar = bar;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IosColors)) return false;
        IosColors that = (IosColors) o;
        // dark is tested first and the && chain stops at the first mismatch. Each color is
        // compared through Color.equals_impl0 on its packed long.
        return dark == that.dark
                && Color.equals_impl0(background, that.background)
                && Color.equals_impl0(grouped, that.grouped)
                && Color.equals_impl0(card, that.card)
                && Color.equals_impl0(fill, that.fill)
                && Color.equals_impl0(key, that.key)
                && Color.equals_impl0(separator, that.separator)
                && Color.equals_impl0(label, that.label)
                && Color.equals_impl0(secondary, that.secondary)
                && Color.equals_impl0(tertiary, that.tertiary)
                && Color.equals_impl0(brand, that.brand)
                && Color.equals_impl0(red, that.red)
                && Color.equals_impl0(green, that.green)
                && Color.equals_impl0(orange, that.orange)
                && Color.equals_impl0(warnText, that.warnText)
                && Color.equals_impl0(incoming, that.incoming)
                && Color.equals_impl0(bar, that.bar);
    }

    @Override public int hashCode() {
        // The hash starts from dark times 31. Then each color from background to incoming, in
        // field order, is passed to m along with the running hash and 31.
        int hash = Boolean.hashCode(dark) * 31;
        hash = AppActivity$$ExternalSyntheticOutline3.m(background, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(grouped, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(card, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(fill, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(key, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(separator, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(label, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(secondary, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(tertiary, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(brand, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(red, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(green, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(orange, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(warnText, hash, 31);
        hash = AppActivity$$ExternalSyntheticOutline3.m(incoming, hash, 31);
        // bar's Long.hashCode is added last without a further multiply. Every color field takes
        // part, so palettes that are equal under equals always get the same hash.
        return Long.hashCode(bar) + hash;
    }

    @Override public String toString() {
        // Each color is printed with Color.toString_impl rather than as its raw long, in the same
        // order as the constructor.
        return "IosColors(dark=" + dark
                + ", background=" + Color.toString_impl(background)
                + ", grouped=" + Color.toString_impl(grouped)
                + ", card=" + Color.toString_impl(card)
                + ", fill=" + Color.toString_impl(fill)
                + ", key=" + Color.toString_impl(key)
                + ", separator=" + Color.toString_impl(separator)
                + ", label=" + Color.toString_impl(label)
                + ", secondary=" + Color.toString_impl(secondary)
                + ", tertiary=" + Color.toString_impl(tertiary)
                + ", brand=" + Color.toString_impl(brand)
                + ", red=" + Color.toString_impl(red)
                + ", green=" + Color.toString_impl(green)
                + ", orange=" + Color.toString_impl(orange)
                + ", warnText=" + Color.toString_impl(warnText)
                + ", incoming=" + Color.toString_impl(incoming)
                + ", bar=" + Color.toString_impl(bar) + ")";
    }
}
