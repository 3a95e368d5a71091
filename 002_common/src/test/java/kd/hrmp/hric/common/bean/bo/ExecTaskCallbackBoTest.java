/*
 * Checks that ExecTaskCallbackBo carries its basic and other parameters as JSON strings that a
 * fresh instance reads back as maps. It also checks that an unparseable string raises the JSON
 * parse error code.
 */
package kd.hrmp.hric.common.bean.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;

class ExecTaskCallbackBoTest {

    @Test
    void parametersTravelAsJsonAndComeBackAsMaps() {
        ExecTaskCallbackBo sent = new ExecTaskCallbackBo("1001-syncbiz", "syncbiz", "ref",
            Collections.singletonMap("taskId", 1001L), Collections.singletonMap("entity", "hric_midperson"));
        ExecTaskCallbackBo received = new ExecTaskCallbackBo();
        // Only the two strings are copied, so the maps on the receiving side must be rebuilt from
        // JSON.
        received.setParamStr(sent.getParamStr());
        received.setOtherParamStr(sent.getOtherParamStr());

        // Read through Number because JSON parsing may return the long 1001 as an Integer.
        assertEquals(1001, ((Number) received.getBasicParam().get("taskId")).intValue());
        assertEquals("hric_midperson", received.getOtherParam().get("entity"));
    }

    @Test
    void unreadableParametersGiveTheJsonParseError() {
        ExecTaskCallbackBo received = new ExecTaskCallbackBo();
        received.setParamStr("{not json");
        KDHricException error = assertThrows(KDHricException.class, received::getBasicParam);
        assertEquals(HRICErrorEnum.JSON_PARSE_ERROR.get().getCode(), error.getErrorCode().getCode());
    }
}
