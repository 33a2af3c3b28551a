package com.quanezo.awazliq;

/**
 * Callback that a category click uses to send a request for that category.
 */
public interface SendReqInterface {

    /**
     * cat_id is the category id and cat_title is the button's label text.
     */
    public void sendReq(int cat_id, String cat_title);
}
