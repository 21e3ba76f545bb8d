/*
 * A checked exception for library failures, such as the one declared by Device.requestConnection;
 * its constructors mirror those of Exception.
 */
package uk.co.galnorio.thermalib;

public class ThermaLibException extends Exception {

    public ThermaLibException() {
    }

    public ThermaLibException(String detailMessage) {
        super(detailMessage);
    }

    public ThermaLibException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ThermaLibException(Throwable throwable) {
        super(throwable);
    }
}
