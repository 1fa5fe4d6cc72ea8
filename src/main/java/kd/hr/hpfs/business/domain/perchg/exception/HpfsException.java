/*
 * Unchecked exception carrying a plain message; being a RuntimeException, it needs no throws
 * declarations.
 */
package kd.hr.hpfs.business.domain.perchg.exception;

/**
 *<p>
 *  业务插件异常
 *<p/>
 */
public class HpfsException extends RuntimeException {
    private static final long serialVersionUID = 2956935632493530663L;

    public HpfsException(String message) {
        super(message);
    }
}
