/*
 * Stand-in for the platform class kd.bos.isv.ISVService, written from this project's callers.
 */
package kd.bos.isv;

/**
 * The environment's ISV. It is environment configuration: the stand-in reads the system property
 * "kd.bos.isv" (the shell may set it); without it no ISV is set up and the id is empty.
 */
public class ISVService {

    public static final String ISV_PROPERTY = "kd.bos.isv";

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty(ISV_PROPERTY, ""));
    }
}
