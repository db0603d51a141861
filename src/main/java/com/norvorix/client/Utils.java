package com.norvorix.client;

import java.util.List;

public class Utils {

    /**
     * Joins the strings with the separator between them; an empty list gives "".
     */
    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
