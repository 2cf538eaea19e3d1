/*
 * Common view of single contacts and groups: an avatar URI and names.
 */
package com.valtenia.ssms.domain;

import android.net.Uri;

public interface IContact
{
    Uri getAvatar();
    String getName(Contact.Sort sort);
    String getName();
}
