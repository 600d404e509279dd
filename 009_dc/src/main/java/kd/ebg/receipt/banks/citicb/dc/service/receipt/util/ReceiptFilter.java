package kd.ebg.receipt.banks.citicb.dc.service.receipt.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants;

/**
 * Accepts the files of an unzipped receipt package whose extension is the configured receipt file
 * type (".ofd" for OFD, ".pdf" for anything else), in any letter case; folders are not accepted.
 */
public class ReceiptFilter implements FileFilter {

    private final String suffix;

    public ReceiptFilter(String fileType) {
        if (fileType != null && CiticbDcConstants.OFD.equalsIgnoreCase(fileType.trim())) {
            this.suffix = ".ofd";
        } else {
            this.suffix = ".pdf";
        }
    }

    @Override
    public boolean accept(File file) {
        return file != null && file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(suffix);
    }
}
