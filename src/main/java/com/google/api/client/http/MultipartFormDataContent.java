package com.google.api.client.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data body (RFC 7578), the form upload that google-http-client lacks. Each part
 * is a named form field, optionally a file with a file name; its content type comes from the
 * part's content.
 */
public class MultipartFormDataContent extends AbstractHttpContent {

    private static final String NEWLINE = "\r\n";
    private static final String TWO_DASHES = "--";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final List<MultipartContent.Part> mParts = new ArrayList<MultipartContent.Part>();
    private final List<String> mDispositions = new ArrayList<String>();

    public MultipartFormDataContent() {
        super(new HttpMediaType("multipart/form-data")
                .setParameter("boundary", "__END_OF_PART_" + UUID.randomUUID() + "__"));
    }

    /**
     * Adds the part as the form field name, sent as a file named filename when that is not null.
     */
    public MultipartFormDataContent addPart(MultipartContent.Part part, String name, String filename) {
        StringBuilder disposition = new StringBuilder("form-data; name=\"").append(quote(name)).append('"');
        if (filename != null) {
            disposition.append("; filename=\"").append(quote(filename)).append('"');
        }
        mParts.add(part);
        mDispositions.add(disposition.toString());
        return this;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        String boundary = getMediaType().getParameter("boundary");
        for (int i = 0; i < mParts.size(); i++) {
            HttpContent content = mParts.get(i).getContent();
            StringBuilder head = new StringBuilder()
                .append(TWO_DASHES).append(boundary).append(NEWLINE)
                .append("Content-Disposition: ").append(mDispositions.get(i)).append(NEWLINE);
            if (content != null && content.getType() != null) {
                head.append("Content-Type: ").append(content.getType()).append(NEWLINE);
            }
            head.append(NEWLINE);
            out.write(head.toString().getBytes(UTF_8));
            if (content != null) {
                content.writeTo(out);
            }
            out.write(NEWLINE.getBytes(UTF_8));
        }
        out.write((TWO_DASHES + boundary + TWO_DASHES + NEWLINE).getBytes(UTF_8));
        out.flush();
    }

    @Override
    public boolean retrySupported() {
        for (MultipartContent.Part part : mParts) {
            if (part.getContent() != null && !part.getContent().retrySupported()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Field and file names go in quoted strings: quotes and line breaks are percent-encoded, as
     * browsers do.
     */
    private static String quote(String value) {
        return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }
}
