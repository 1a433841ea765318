/*
 * A key-value pair whose value becomes "" when null, so value is never null; key is stored as
 * given.
 */
package com.pelleren.samsung.af.bean;

public class InputItem {
    public String key;
    public String value;

    public InputItem(String strKey, String strValue) {
        key = strKey;

        if (strValue != null) {
            value = strValue;
        } else {
            value = "";
        }
    }
}
