/*
 * Holds one fixed list of integer attribute resource ids for lookup elsewhere.
 */
package app.ids;

/**
 * The class only carries a static constant, so it is never needed as an object.
 */
public final class ThemeAttrs {

    // Attribute resource ids
    public static final int[] ids = new int[] {
            2130968872,
            2130969022,
            2130969023,
            2130969220,
            2130969221,
            2130969235,
            2130969236,
            2130969237,
            2130969292,
            2130969294,
            2130969308,
            2130969309,
            2130969310,
            2130969311,
            2130969337,
            2130969339,
            2130969340,
            2130969341,
            2130969342,
            2130969344,
            2130969345,
            2130969384,
            2130969465,
            2130969467,
            2130969468,
            2130969469,
            2130969470,
            2130969471,
            2130969472
    };
}
