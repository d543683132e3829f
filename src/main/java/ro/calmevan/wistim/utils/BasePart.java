/*
 * Base for one multipart form-data part: subclasses hold a field name and MIME type and write
 * their own header and body between boundary lines, using the shared CRLF and double-hyphen
 * tokens.
 */
package ro.calmevan.wistim.utils;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BasePart {

    protected final static String crlf = "\r\n";

    protected final static String twoHyphens = "--";

    protected String name;

    protected String mimeType;

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public abstract void write(OutputStream output, String boundary,String encoding) throws IOException ;

}
