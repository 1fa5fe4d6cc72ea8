// Stand-in of the platform class kd.bos.exception.KDBizException: a business error with a message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
