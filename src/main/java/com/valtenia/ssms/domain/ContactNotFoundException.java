/*
 * Checked exception signalling that a requested contact could not be found.
 */
package com.valtenia.ssms.domain;

public class ContactNotFoundException extends Exception
{
    public ContactNotFoundException(String msg)
    {
        super(msg);
    }
}
