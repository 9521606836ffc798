// Stand-in for Android Upload Service 3.x ServerResponse: the server's answer to an upload (getBody).
package net.gotev.uploadservice;

/**
 * Body of the server's (2xx) answer.
 */
public class ServerResponse {

    /**
     * Only the body is kept, unlike the library's ServerResponse, which also holds the status code
     * and headers.
     */
    private final byte[] body;

    ServerResponse(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
