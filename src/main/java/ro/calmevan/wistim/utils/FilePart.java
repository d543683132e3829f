/*
 * Writes one file field of a multipart/form-data body: a part header with the field name, file
 * name and content type, then the raw file bytes, then a CRLF and a boundary line.
 */
package ro.calmevan.wistim.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLConnection;

public class FilePart extends BasePart {

    private File file;

    public FilePart(String name, File file) {
        this.name = name;
        this.file = file;
        // The type is guessed from the file name's extension, for example "scan.png" gives
        // image/png, and the guess is null when the extension is unknown.
        mimeType = URLConnection.guessContentTypeFromName(file.getName());
    }

    public FilePart(String name, File file,String contentType) {
        this.name = name;
        this.mimeType = contentType;
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public void write(OutputStream output,String boundary,String encoding) throws IOException {
        // This autoflushing writer shares the output stream and is flushed before the raw bytes,
        // so the header text comes first.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, encoding),true);
        String fileName = this.file.getName();
        writer.append("--" + boundary).append(crlf);
        writer.append("Content-Disposition: form-data; name=\""+ this.name + "\"; filename=\""	+ fileName + "\"").append(crlf);
        writer.append("Content-Type: " + this.mimeType).append(crlf);
        writer.append(crlf);
        writer.flush();
        FileInputStream inputStream = new FileInputStream(this.file);
        // The file is copied in 4096-byte chunks, so a 10000-byte file takes three reads: 4096,
        // 4096 and 1808.
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
        inputStream.close();
        writer.append(crlf);
        writer.append("--" + boundary).append(crlf);
        // The writer is flushed but not closed, which would close the output; the stream stays
        // open for further parts.
        writer.flush();
    }
}
