/*
 * Checked exception that carries only a message for a failed card operation.
 */
package tw.com.norvato;

/**
 * 卡片操作錯誤
 */
public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenException(String message) {
        super(message);
    }
}
