/*
 * Contract for a message attachment that can be serialized and can build an Intent for opening it.
 */
package com.valtenia.ssms.domain;

import android.content.Intent;

import java.io.Serializable;

public interface MessageAttachment extends Serializable {

    public Intent buildExternalIntent();

}
