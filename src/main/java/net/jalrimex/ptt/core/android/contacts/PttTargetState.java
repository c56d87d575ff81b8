package net.jalrimex.ptt.core.android.contacts;

/**
 * Exposes the current PTT target: the selected peer DNI and the group ID.
 */
public interface PttTargetState {

    /**
     * Group identifier of the current target.
     */
    int getTargetTGID();

    /**
     * DNI of the currently selected peer.
     */
    String getTargetPeerDni();
}
