package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the host stand-in: lays the sample data out for a run. Copies the template folder to the
 * run folder, putting yesterday's and today's dates in place of the tokens {@code @D1@ @D0@}
 * (yyyyMMdd) and {@code @D1-@ @D0-@} (yyyy-MM-dd), in file and folder names and in text files. A
 * folder named {@code x.zip.d} is packed into the zip file {@code x.zip}.
 * Usage: {@code Layout [templateDir] [runDir]} (defaults {@code stubs/data}, {@code run/data}).
 */
public class Layout {

    public static void main(String[] args) throws IOException {
        File from = new File(args.length > 0 ? args[0] : "stubs/data");
        File to = new File(args.length > 1 ? args[1] : "run/data");
        copy(from, to);
        System.out.println("laid out " + from + " -> " + to + " for " + LocalDate.now().minusDays(1) + " and " + LocalDate.now());
    }

    static String dates(String text) {
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        DateTimeFormatter compact = DateTimeFormatter.BASIC_ISO_DATE;
        return text.replace("@D1@", yesterday.format(compact)).replace("@D0@", today.format(compact))
                .replace("@D1-@", yesterday.toString()).replace("@D0-@", today.toString());
    }

    static boolean isText(File file) {
        String name = file.getName().toLowerCase();
        return !(name.endsWith(".pdf") || name.endsWith(".ofd") || name.endsWith(".zip") || name.endsWith(".png")
                || name.endsWith(".jpg") || name.endsWith(".gz") || name.endsWith(".p12") || name.endsWith(".jks"));
    }

    static byte[] content(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return isText(file) ? dates(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : bytes;
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory() && from.getName().endsWith(".zip.d")) {
            File zip = new File(to.getParentFile(), to.getName().substring(0, to.getName().length() - 2));
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                zip(from, "", out);
            }
        } else if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, dates(child.getName())));
            }
        } else {
            Files.write(to.toPath(), content(from));
        }
    }

    static void zip(File dir, String prefix, ZipOutputStream out) throws IOException {
        for (File child : dir.listFiles()) {
            String name = prefix + dates(child.getName());
            if (child.isDirectory()) {
                zip(child, name + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(name));
                out.write(content(child));
                out.closeEntry();
            }
        }
    }
}
