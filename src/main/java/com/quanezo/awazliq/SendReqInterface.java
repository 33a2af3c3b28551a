package com.quanezo.awazliq;

/**
 * Callback that a category click uses to send a request for that category.
 */
public interface SendReqInterface {

    /**
     * ret is the category id and token is the button's label text.
     */
    public void sendReq(int ret, String token);
}
