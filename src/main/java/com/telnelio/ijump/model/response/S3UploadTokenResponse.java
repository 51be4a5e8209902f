package com.telnelio.ijump.model.response;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Reply of the upload-token calls: where to put the file (endpoint, bucket, key prefix) and the
 * temporary session credentials to sign the S3 request with.
 */
public class S3UploadTokenResponse extends TelneLioBaseResponse {
    private static final long serialVersionUID = 7311506587617449630L;

    @Key
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = -4432404932771360390L;
        @Key
        public String bucket;
        /**
         * The S3 object key is formed under this prefix, inside bucket, at endpoint.
         */
        @Key("key_prefix")
        public String keyPrefix;
        @Key
        public String endpoint;
        @Key
        public Credentials credentials;
    }

    /**
     * Temporary credentials. The session token must be sent along with the key pair, or S3 rejects
     * the signed request.
     */
    public static class Credentials implements Serializable {
        private static final long serialVersionUID = 4000462581733612203L;
        @Key("access_key_id")
        public String accessKeyId;
        @Key("secret_access_key")
        public String secretAccessKey;
        @Key("session_token")
        public String sessionToken;
    }
}
