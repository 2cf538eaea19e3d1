/*
 * Checked exception carrying a message about a phone number judged invalid.
 */
package com.valtenia.ssms.domain;

public class InvalidPhoneNumberException extends Exception
{
    public InvalidPhoneNumberException(String msg)
    {
        super(msg);
    }
}
