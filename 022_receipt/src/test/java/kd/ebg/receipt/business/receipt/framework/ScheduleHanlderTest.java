/*
 * Checks how ScheduleHanlder.isNeedExecuteOfBank filters versions by the execute and un_execute
 * parameters.
 */
package kd.ebg.receipt.business.receipt.framework;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScheduleHanlderTest {

    /**
     * The anonymous subclass with an empty subProcess exists only to reach the version filter;
     * both parameters are always set, possibly to null or "".
     */
    private static ScheduleHanlder handler(String execute, String unExecute) {
        ScheduleHanlder handler = new ScheduleHanlder("test") {
            @Override
            public void subProcess() {
            }
        };
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", execute);
        params.put("un_execute_bank_version", unExecute);
        handler.setParamsMap(params);
        return handler;
    }

    @Test
    void includeListWinsOverExcludeListAndNoListRunsAll() {
        // B_DC is in both lists yet still runs, and C_DC is refused only because it is missing
        // from the include list.
        ScheduleHanlder include = handler("A_DC,B_DC", "B_DC");
        assertTrue(include.isNeedExecuteOfBank("B_DC"));
        assertFalse(include.isNeedExecuteOfBank("C_DC"));

        ScheduleHanlder exclude = handler(null, "A_DC,B_DC");
        assertFalse(exclude.isNeedExecuteOfBank("B_DC"));
        assertTrue(exclude.isNeedExecuteOfBank("C_DC"));

        // Empty strings in both lists behave like no list, so any version runs.
        assertTrue(handler("", "").isNeedExecuteOfBank("C_DC"));
    }
}
