package com.google.api.client.http;

import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An application/x-www-form-urlencoded body that may repeat a key (e.g. "contacts[][name]" once per
 * contact), which UrlEncodedContent's map cannot hold. The pairs and their encoding come from the
 * given UrlEncodedFormEntity.
 */
public class UrlEncodedContentWithDuplicateKeys extends AbstractHttpContent {

    private final UrlEncodedFormEntity mEntity;

    public UrlEncodedContentWithDuplicateKeys(UrlEncodedFormEntity entity) {
        super(new HttpMediaType(entity.getContentType().getValue()));
        mEntity = entity;
    }

    @Override
    public long getLength() throws IOException {
        return mEntity.getContentLength();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        mEntity.writeTo(out);
        out.flush();
    }
}
