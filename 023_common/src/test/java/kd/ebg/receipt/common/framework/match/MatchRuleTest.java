/*
 * Checks that MatchRule renames repeated detail numbers in a download list.
 */
package kd.ebg.receipt.common.framework.match;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import com.google.common.collect.Lists;

import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

class MatchRuleTest {

    @Test
    void repeatedMatchNumbersGetACountedSuffix() {
        // Trace: the first X keeps its number, the second becomes X-0001, Y is unique, and the
        // fourth X becomes X-0002. Repeats are therefore counted across the whole list, not just
        // between neighbours.
        List<DownloadListDetail> details = Lists.newArrayList(detail("X"), detail("X"), detail("Y"), detail("X"));
        MatchRule.getInstance().handleMatchNoRepeat(new HashMap<>(), details);
        assertEquals("X,X-0001,Y,X-0002", details.get(0).getDetailNo() + "," + details.get(1).getDetailNo() + ","
                + details.get(2).getDetailNo() + "," + details.get(3).getDetailNo());
    }

    private static DownloadListDetail detail(String no) {
        DownloadListDetail d = new DownloadListDetail();
        d.setDetailNo(no);
        return d;
    }
}
