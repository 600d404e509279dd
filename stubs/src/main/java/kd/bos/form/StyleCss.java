package kd.bos.form;

/**
 * Stand-in for the hosting platform's inline style of a shown form (size).
 */
public class StyleCss {

    private String width;
    private String height;

    @Override
    public String toString() {
        return "StyleCss{width=" + width + ", height=" + height + "}";
    }
}
