package kr.co.fenmetor.crypt;

/**
 * 이 예외는 암호 처리 중 오류가 있을때에 발생됩니다.
 *
 */
public class CryptoException extends Exception {
    /**
     * Checked exception. CBC and CFB throw it when engineUpdate runs before the cipher is
     * initialized for either direction.
     */
    public CryptoException() {
        super();
    }

    public CryptoException(String reason) {
        super(reason);
    }
}
