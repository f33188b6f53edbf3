/*
 * Checked error thrown by the XML readers; the constructors take a message, a message with its
 * cause, or a bare cause, and readTiles and dimension use the first two to wrap lower failures.
 */
package com.adobe.ayv.articlemodel.parser;

/**
 * An article, overlays or folio XML file that cannot be read or does not follow its format.
 */
public class ArticleReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public ArticleReaderException(String message) {
        super(message);
    }

    public ArticleReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArticleReaderException(Throwable cause) {
        super(cause);
    }
}
