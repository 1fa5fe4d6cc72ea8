// Stand-in of the platform class kd.hr.impt.common.dto.ImportLog: the row errors of an import, per sheet row range and Excel index; each is recorded.
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Recorder;

public class ImportLog {

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        write(sheetName, startIndex, endIndex, null, msg);
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, int excelIndex, String msg) {
        write(sheetName, startIndex, endIndex, excelIndex, msg);
    }

    private void write(String sheetName, int startIndex, int endIndex, Integer excelIndex, String msg) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("sheet", sheetName);
        row.put("start", startIndex);
        row.put("end", endIndex);
        row.put("excelIndex", excelIndex);
        row.put("msg", msg);
        Recorder.record("importlog", row);
    }
}
