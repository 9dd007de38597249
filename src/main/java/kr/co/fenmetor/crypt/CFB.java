package kr.co.fenmetor.crypt;

/**
 * Constructs a CFB mode.
 *
 */
public class CFB extends FeedbackMode {
    /**
     * Xor Block for Buffering temporal values.
     */
    private  byte[]        xorBlock;

    /**
     * Constructor of CFB.
     */
    public CFB() {
        super(true, false);
    }

    /**
     * Constructor of CFB.
     * @param c	Cipher Object
     */
    public CFB(Cipher c) {
        this();
        engineSetCipher(c);
    }

    /**
     * Constructor of CFB.
     *
     * @param c		Cipher Object
     * @param iv	Initial Vector
     */
    public CFB(Cipher c, byte[] iv) {
        this(c);
        setInitialVector(iv);
    }

    /**
     * assing Cipher Object. and manage Buffer
     *
     * @param c	Cipher Object
     */
    @Override
    protected void engineSetCipher(Cipher c) {
        super.engineSetCipher(c);
        // Holds one encrypted queue block, used as keystream one byte at a time.
        xorBlock = new byte[ivLength];
    }

    /**
     * Byte-wise operation. So block size is 1.
     */
    @Override
    protected int engineBlockSize() {
        return 1; /* SHORTENED BLOCKS ARE ONLY ONE BYTE LONG */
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
        cipher.initEncrypt(skey);

        /* INITIALIZE THE QUEUE IN ANY CASE FOR NEXT BLOCK */
        if (ivStart != null)
            System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
        // Setting queIndex to ivLength forces a fresh keystream block on the first byte after
        // init.
        queIndex = ivLength;
    }

    /**
     * Initialize the Buffer and set Cipher 's State to DECRYPTION
     * This Method set Initial Vector.
     *
     * @param skey	Secret Key.
     *
     */
    @Override
    protected void engineInitDecrypt(byte[] skey) {
        /* CFB NEEDS IN EITHER CASE THE ENCRYPTION ENGINEINIT */
        cipher.initEncrypt(skey);

        if (ivStart != null)
            System.arraycopy(ivStart, 0, ivQueue, 0, ivLength);
        queIndex = ivLength;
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
    protected  int engineUpdate(byte[] in,int inOffset,int inLen,byte[] out,int outOffset)
            throws CryptoException {
        if(ivQueue==null) {
            throw new InvalidParameterException("CFB: Initial vector is not set");
        }
        // Bytes are handled in order, and each output byte is written after its input byte is
        // read. When out starts inside the input range and ahead of it, those writes would
        // overwrite input not yet read. The long cast keeps inOffset + inLen from overflowing.
        if( (in == out) &&
                (outOffset > inOffset) &&
                (outOffset < (long) inOffset + inLen) ) {
            // Input and output overlap: work on a copy of the input
            byte[] in_temp = new byte[inLen];
            System.arraycopy(in,inOffset,in_temp,0,inLen);
            in = in_temp;
            inOffset =0;
        }
        switch(getState()) {
            case 1 :
        for(int i=0; i<inLen; i++)
                out[outOffset+i] =
                        operation(in[inOffset+i], true);		// Encryption
        break;
            case 2 :
        for(int i=0; i<inLen; i++)
                out[outOffset+i] =
                        operation(in[inOffset+i], false);// Decryption
        break;
        default:
            throw new CryptoException("CFB: State of Cipher is UNINITIALIZED");
        }
        return inLen;
    }

    /**
     * @param in_byte byte to generate
     * @param encrypt if True, Encryption else decryption
     */
    private byte operation(byte in_byte, boolean encrypt){
        // When the queue is used up, it is encrypted into a new keystream block. If no IV was set,
        // the current queue is saved as ivStart so reset can return to it.
        if(queIndex>=ivLength) {
            queIndex=0;
            if (ivStart == null) {
                ivStart = new byte[ivLength];
                System.arraycopy(ivQueue,0,ivStart,0,ivLength);
            }
            cipher.update(ivQueue,0,ivLength,xorBlock,0);
        }
        // Both directions store the ciphertext byte in the queue, so encryptor and decryptor
        // derive the same next keystream block.
        if (encrypt)
        {
            //if is Encryption
            in_byte ^= xorBlock[queIndex];
            ivQueue[queIndex] = in_byte;
        }
        else
        {//if is Decryption
            ivQueue[queIndex] = in_byte;
            in_byte ^= xorBlock[queIndex];
        }
        queIndex++;
        return in_byte;
    }
    /**
     * Return FeedbackMode
     */
    @Override
    public String getFeedbackMode() {
        return "CFB";
    }

    /**
     * Reset the queue to the Initial Vector
     */
    @Override
    public void reset() {
        System.arraycopy(ivStart,0,ivQueue,0,ivLength);
        // Like init, this forces a new keystream block on the next byte.
        queIndex= ivLength;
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
        // Cloned, so chaining writes into ivQueue never change the IV that reset restores.
        ivStart = iv.clone();
        ivQueue = ivStart.clone();
        queIndex= ivLength;
    }
}
