package com.velvora.oti;

/**
 * <p>
 * Description: 交易异常
 * </p>
 */
public class TXException extends Exception {

    /**
     * Checked exception of the OTI layer. I/O and query failures are wrapped in it with the
     * original cause kept.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor TXException
     */
    public TXException() {
    }

    /**
     * Constructor TXException
     * 
     * @param s
     *            String
     * @param e
     *            Throwable
     */
    public TXException(String s, Throwable e) {
        super(s, e);
    }

    /**
     * Constructor TXException
     * 
     * @param s
     *            String
     */
    public TXException(String s) {
        super(s);
    }

    /**
     * Constructor TXException
     * 
     * @param e
     *            Throwable
     */
    public TXException(Throwable e) {
        super(e);
    }
}
