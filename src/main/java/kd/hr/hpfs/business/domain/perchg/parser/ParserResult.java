/*
 * Holds one callback and a parameter map. execute only runs the callback, so setCallBack must be
 * called first or execute fails on the null field.
 */
package kd.hr.hpfs.business.domain.perchg.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class ParserResult {

    private ExecCallBack callBack;

    /**
     * Starts as a concurrent map, but setParserParam can replace it with any map the caller gives.
     */
    private Map<String,Object> parserParam = new ConcurrentHashMap<>();

    public void execute(){
        callBack.call();
    }

    public void setCallBack(ExecCallBack callBack) {
        this.callBack = callBack;
    }

    public Map<String, Object> getParserParam() {
        return parserParam;
    }

    public void setParserParam(Map<String, Object> parserParam) {
        this.parserParam = parserParam;
    }
}
