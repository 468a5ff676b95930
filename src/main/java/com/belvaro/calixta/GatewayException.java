/*
 * Checked exception whose message holds the gateway error text.
 */
package com.belvaro.calixta;

public class GatewayException extends Exception
{
    public GatewayException(String str)
    {
        super(str);
    }
}
