/*
 * Callback with no arguments and no result that ParserResult.execute runs.
 */
package kd.hr.hpfs.business.domain.perchg.parser;

@Deprecated
public interface ExecCallBack {

    void call();
}
