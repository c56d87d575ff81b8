/*
 * Combines receive and transmit activity into one status that carries a numeric code from 0 to 2.
 */
package net.jalrimex.ptt.core.protocol;

/**
 * Unified radio activity (RX and TX).
 */
public enum PttRadioStatus {
    IDLE(0),
    RECEIVING(1),
    TRANSMITTING(2);

    public final int code;

    PttRadioStatus(int code) {
        this.code = code;
    }

    /**
     * Exactly one active flag selects RECEIVING or TRANSMITTING. Both false or both true give
     * IDLE.
     */
    public static PttRadioStatus from(boolean rxActive, boolean txActive) {
        if (rxActive && !txActive) {
            return RECEIVING;
        }
        if (!rxActive && txActive) {
            return TRANSMITTING;
        }
        return IDLE;
    }
}
