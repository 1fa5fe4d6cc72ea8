// Stand-in of the platform class kd.bos.exception.KDException: the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
