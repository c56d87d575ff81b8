/*
 * Callback that receives the granted flag and reason of one floor request.
 */
package net.jalrimex.ptt.core.android.realtime;

public interface PttFloorRequestListener {
    void onFloorRequestResult(boolean granted, String reason);
}
