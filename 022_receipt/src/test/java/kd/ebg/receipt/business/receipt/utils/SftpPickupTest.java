package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelSftp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;

/**
 * Receipt pickup over SFTP as the banks do it: SFTPUtils opens the login's SFTP connection (password, or
 * the key file of ftp_cert_path), lists the day's folder and fetches each file into the backup folder.
 */
class SftpPickupTest {

    @Test
    void listedFilesArriveByteIdenticalInTheBackupFolder() throws Exception {
        PickupStandIns.context("PICK_DC-1");
        SFTPUtils sftpUtils = SFTPUtils.getInstance();
        ChannelSftp sftp = sftpUtils.getSftp("PICK_DC-1");
        try {
            List<String> names = new ArrayList<>();
            for (Object o : sftpUtils.listFiles(PickupStandIns.DIR, sftp)) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                if (!entry.getAttrs().isDir()) {
                    names.add(entry.getFilename());
                }
            }
            Collections.sort(names);
            assertEquals(Arrays.asList(PickupStandIns.ACC + "_1.pdf", PickupStandIns.ACC + "_2.pdf"), names);
            String bak = FileStorageUtil.getFileBakPathByAccNoAndDate(PickupStandIns.VERSION, PickupStandIns.ACC,
                    PickupStandIns.DATE);
            for (int n = 1; n <= 2; n++) {
                assertTrue(sftpUtils.downloadSingleFile(PickupStandIns.DIR, names.get(n - 1), bak, sftp));
                assertArrayEquals(PickupStandIns.receipt(n), PickupStandIns.read(bak, names.get(n - 1)));
            }
        } finally {
            sftpUtils.close(sftp);
        }
    }

    @Test
    void keyFileLoginOpensTheConnection() throws Exception {
        PickupStandIns.context("PICK_DC-5");
        ChannelSftp sftp = SFTPUtils.getInstance().getSftp("PICK_DC-5");
        try {
            assertTrue(SFTPUtils.getInstance().isDirExist(PickupStandIns.DIR, sftp));
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
    }
}
