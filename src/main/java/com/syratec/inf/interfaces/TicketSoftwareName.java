/*
 * Holds a single software-name constant; the private constructor prevents instances.
 */
package com.syratec.inf.interfaces;

public class TicketSoftwareName{
    public static final String APP_PORTAL = "AppPortal";
    private TicketSoftwareName(){
    }
}
