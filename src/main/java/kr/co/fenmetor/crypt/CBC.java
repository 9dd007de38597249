package kr.co.fenmetor.crypt;

/**
 * Constructs a CBC mode.
 *
 */
public class CBC extends FeedbackMode {
    /**
     * Xor Block for Buffering temporal values.
     */
    protected byte[]        xorBlock;

    /**
     * Constructor of CBC.
     */
    public CBC() {
        super(false, false);
    }

    /**
     * Constructor of CBC.
     * @param c	Cipher Object
     */
    public CBC(Cipher c) {
        this();
        engineSetCipher(c);
    }

    /**
     * Constructor of CBC.
     *
     * @param c		Cipher Object
     * @param iv	Initial Vector
     */
    public CBC(Cipher c, byte[] iv) {
        this(c);
        setInitialVector(iv);
    }

    /**
     * Assign Cipher Object. and manage Buffer
     *
     * @param c	Cipher Object
     */
    @Override
    protected void engineSetCipher(Cipher c) {
        super.engineSetCipher(c);
        // Sized to ivLength after the super call. Decryption writes one decrypted block here
        // before the XOR.
        xorBlock = new byte[ivLength];
    }

    /**
     * Adjust Block Size the size of Buffer
     */
    @Override
    protected int engineBlockSize() {
        // Callers must pass at most ivLength bytes per engineUpdate, since ivQueue and xorBlock
        // hold only that many.
        return ivLength;
    }

    /**
     * Initialize the Buffer and set Cipher 's State to ENCRYPTION
     * This Method set Initial Vector.
     *
     * @param skey	Secret Key.
     *
     */
    @Override
    protected void engineInitEncrypt(byte[] skey) {
        // Copying ivStart back restarts the chain, so every init gives the same output for the
        // same input and key.
        cipher.initEncrypt(skey);
        if (ivStart != null)
            System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
    }

    /**
     * Initialize the Buffer and set Cipher 's State to DECRYPTION
     * This Method set Initial Vector.
     *
     * @param skey	Secret Key(Descrambling Key).
     *
     */
    @Override
    protected void engineInitDecrypt(byte[] skey) {
        cipher.initDecrypt(skey);
        if (ivStart != null)
            System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
    }

    /**
     * De/Encrypt the buffer.
     * @param   in          Input Data
     * @param   inLen       Input Length
     * @param   out         Output Data(Cryped Data)
     * @return  Output Length
     * @throws  CryptoException Cipher object has some problem
     */
    @Override
    protected int engineUpdate(byte[] in,int inOffset,int inLen,byte[] out,int outOffset) throws CryptoException {
        // An IV is required; there is no default chaining value.
        if(ivQueue==null) {
            throw new InvalidParameterException("CBC: Initial vector is not set");
        }
        switch(getState()) {
            case 1 : // encryption
        // Plaintext is XORed into the previous ciphertext block and encrypted in place. The result
        // is both the output and the next chaining value.
        for(int i=0; i<inLen; i++) {
            ivQueue[i] ^= in[inOffset++];
                }
        cipher.update(ivQueue, 0, inLen, ivQueue,0);
        System.arraycopy(ivQueue, 0, out, outOffset, inLen);
        break;
            case 2 : // decryption
        // Decrypts into xorBlock, not ivQueue, because ivQueue still holds the previous ciphertext
        // needed for the XOR.
        cipher.update(in, inOffset, inLen, xorBlock, 0);
                for(int i=0; i<inLen; i++) {
            xorBlock[i] ^= ivQueue[i];
                }
        // the ciphertext is kept as the next vector before out, which may be in, is written
        System.arraycopy(in, inOffset,ivQueue, 0, inLen);
        System.arraycopy(xorBlock, 0, out, outOffset, inLen);
        break;
        default :
            throw new CryptoException("CBC: Cipher not initialized");
        }
        return inLen;
    }

    /**
     * Return FeedbackMode
     */
    @Override
    public String getFeedbackMode() {
        return "CBC";
    }

    /**
     * Reset Initial Vector to temporal Vector
     */
    @Override
    public void reset() {
        // Requires an IV to have been set, since ivStart is read without a null check.
        System.arraycopy(ivStart,0,ivQueue,0,ivLength);
    }

    /**
     * set Initial Vector.
     * @param iv	Initial Vector to set
     * @exception	InvalidParameterException
     */
    @Override
    public void setInitialVector(byte[] iv) throws InvalidParameterException {
        if(iv.length != ivLength) {
            throw new InvalidParameterException(getMode()+":Initial Vector's length "+
                    " should be equal Queue's length");
        }
        // Cloned so that later changes to the caller's array, or chaining writes to ivQueue, never
        // alter the IV that reset restores.
        ivStart = iv.clone();
        ivQueue = ivStart.clone();
        queIndex= ivLength;
    }
}
