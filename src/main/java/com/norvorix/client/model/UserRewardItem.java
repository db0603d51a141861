/*
 * Carries the three texts tied to a reward: a confirmation message, a sharing message and a share
 * button label, each stored and returned unchanged through plain accessors.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class UserRewardItem implements Serializable {

    /**
     * A fixed ID means the runtime does not compute one from the class structure, so compatible
     * field changes still read older serialized data.
     */
    private static final long serialVersionUID = -5218518779713105864L;

    private String confirmation_message;
    private String sharing_message;
    private String share_button_text;

    public String getConfirmation_message() {
        return confirmation_message;
    }

    public void setConfirmation_message(String confirmation_message) {
        this.confirmation_message = confirmation_message;
    }

    public String getSharing_message() {
        return sharing_message;
    }

    public void setSharing_message(String sharing_message) {
        this.sharing_message = sharing_message;
    }

    public String getShare_button_text() {
        return share_button_text;
    }

    public void setShare_button_text(String share_button_text) {
        this.share_button_text = share_button_text;
    }

}
