package kd.bos.form;

/**
 * Stand-in for the hosting platform's inline style of a shown form (size).
 */
public class StyleCss {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "StyleCss{width=" + width + ", height=" + height + "}";
    }
}
