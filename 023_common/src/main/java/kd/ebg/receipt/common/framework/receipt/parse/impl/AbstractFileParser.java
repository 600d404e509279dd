package kd.ebg.receipt.common.framework.receipt.parse.impl;

import java.util.regex.Pattern;

import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;

/**
 * Base of the receipt file-name parsers: the name (without its extension) is cut at the bank's
 * separator (getFileSplit, taken literally), and the subclasses read the parts by index.
 */
public abstract class AbstractFileParser implements IFileInfo {

    private String fileName;

    private String[] parts = new String[0];

    /**
     * Sets the receipt file name (a path is reduced to its last element) and splits it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        String name = fileName == null ? "" : fileName;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String split = getFileSplit();
        if (name.isEmpty()) {
            this.parts = new String[0];
        } else if (split == null || split.isEmpty()) {
            this.parts = new String[]{name};
        } else {
            this.parts = name.split(Pattern.quote(split), -1);
        }
    }

    /**
     * Number of parts of the file name.
     */
    public int getFileSplitLength() {
        return parts.length;
    }

    /**
     * The part at the index (trimmed), or "" when the name has fewer parts.
     */
    protected String getParsedString(int index) {
        if (index < 0 || index >= parts.length) {
            return "";
        }
        return parts[index].trim();
    }
}
